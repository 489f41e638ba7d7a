// Stand-in for Sable: the schematic save/place in progress (sub-level id mappings), if any.
package dev.ryanhcode.sable.api.schematic;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

public class SubLevelSchematicSerializationContext {
    public enum Type { SAVE, PLACE }

    /** Where sub-level {@code id} goes: its new id and the transform from its old frame to its new one. */
    public record Mapping(UUID newUUID, Pose3dc transform) {
    }

    private static SubLevelSchematicSerializationContext current;

    private final Type type;
    private final Map<UUID, Mapping> mappings = new HashMap<>();

    public SubLevelSchematicSerializationContext(Type type, @Nullable Pose3dc placeTransform) {
        this.type = type;
    }

    public static @Nullable SubLevelSchematicSerializationContext getCurrentContext() { return current; }

    /** Glue: makes {@code context} (or none) the one in progress. */
    public static void setCurrentContext(@Nullable SubLevelSchematicSerializationContext context) { current = context; }

    public Type getType() { return type; }

    public @Nullable Mapping getMapping(UUID id) { return mappings.get(id); }

    public void putMapping(UUID id, Mapping mapping) { mappings.put(id, mapping); }

}
