// Stand-in for the Sable schematic API: what a block mapper sees while a blueprint is placed.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public record BlueprintBlockPlaceContext(Session session, BlockPos pos, BlockState state) {
    /** The placement in progress: where each saved frame's blocks went and the new id of each saved sub-level. */
    public static class Session {
        private final Map<Integer, BlockPos> origins = new HashMap<>();
        private final Map<UUID, UUID> ids = new HashMap<>();

        public void placed(SubLevelSaveFrame frame, BlockPos origin, UUID newId) {
            origins.put(frame.blueprintId(), origin);
            ids.put(frame.sourceUuid(), newId);
        }

        public @Nullable BlockPos placedBlockOrigin(int blueprintId) { return origins.get(blueprintId); }

        public @Nullable UUID mapSubLevel(UUID source) { return ids.get(source); }
    }

    /** The id of the pasted copy of sub-level {@code source}, or null when it was not pasted. */
    public @Nullable UUID mapSubLevel(UUID source) {
        return source == null ? null : session.mapSubLevel(source);
    }
}
