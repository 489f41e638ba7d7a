package dev.torbevia.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A board whose cord ports gather walker controls from desks and plungers and pass them on to a connector.
 */
public class ControlBoardBlock extends SimpleFacingBlock implements EntityBlock {
    public ControlBoardBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Nullable public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ControlBoardBlockEntity(pos, state);
    }

    // Breaking the board cuts every cord attached to it.
    @Override public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Cords are cut only on the server, and the breaking player is passed along with the block
        // entity.
        if (!level.isClientSide) CordLinks.cutAll(level.getBlockEntity(pos), player);
        return super.playerWillDestroy(level, pos, state, player);
    }
}
