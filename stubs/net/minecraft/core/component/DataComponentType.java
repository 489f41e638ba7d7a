// Stand-in for Minecraft 1.21.1: item data component types (DataComponentType).
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private DataComponentType() {}

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public static final class Builder<T> {
        public DataComponentType<T> build() { return new DataComponentType<>(); }
    }
}
