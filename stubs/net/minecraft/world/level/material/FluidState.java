// Stand-in for Minecraft 1.21.1: a fluid with its amount, source or flowing (FluidState).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final boolean source;
    private final int amount;

    public FluidState(Fluid type, boolean source, int amount) { this.type = type; this.source = source; this.amount = amount; }

    public boolean isSource() { return source; }
    public int getAmount() { return amount; }
    public boolean isEmpty() { return type == Fluids.EMPTY; }
    /** A fluid tag matches the fluid of the same name (minecraft:water, minecraft:lava). */
    public boolean is(TagKey<Fluid> tag) { return !isEmpty() && tag.location().getPath().equals(type.name()); }
    public float getOwnHeight() { return amount / 9.0F; }
    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    @Override public String toString() { return type.name() + (source ? "[source]" : "[amount=" + amount + "]"); }
}
