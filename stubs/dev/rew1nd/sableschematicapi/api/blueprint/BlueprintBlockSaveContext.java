// Stand-in for the Sable schematic API: what a block mapper sees while a blueprint is saved.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public record BlueprintBlockSaveContext(Session session, BlockPos pos, BlockState state) {
    /** The save in progress: every sub-level frame being saved. */
    public record Session(List<SubLevelSaveFrame> frames) {
    }
}
