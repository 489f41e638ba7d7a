// Stand-in for Minecraft 1.21.1: a registered kind of entity with its size and factory (EntityType).
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    public static final EntityType<Allay> ALLAY = register("allay", new EntityType<>(Allay::new, 0.35F, 0.6F, true));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(ItemEntity::new, 0.25F, 0.25F, true));
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, 0.6F, 1.8F, false));

    @Nullable private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final boolean serialize;

    public EntityType(@Nullable EntityFactory<T> factory, float width, float height, boolean serialize) {
        this.factory = factory; this.width = width; this.height = height; this.serialize = serialize;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    @Nullable public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public boolean canSerialize() { return serialize; }
    public String getDescriptionId() {
        ResourceLocation id = getKey(this);
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }
    public static Optional<EntityType<?>> byString(String id) {
        // Uses parse where Minecraft uses tryParse, so a malformed id is not turned into an empty
        // Optional here.
        return id.isEmpty() ? Optional.empty() : Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)));
    }
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).<Entity>map(t -> t.create(level)).map(e -> { e.load(tag); return e; });
    }
    // Riders are not modelled, so only the entity itself is loaded.
    @Nullable public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        return create(tag, level).map(onLoaded).orElse(null);
    }

    @Override public String toString() { return String.valueOf(getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
