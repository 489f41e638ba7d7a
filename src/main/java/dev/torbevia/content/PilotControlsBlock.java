/*
 * The Pilot Controls block. It creates a PilotControlsBlockEntity and takes its outline from the
 * pilot_controls model through BlockShapes, turned to FACING. Empty-hand use depends on sneaking:
 * a sneak opens the frequency menu on the server, and a plain click starts piloting on the client
 * through the clientStartPiloting hook. This keeps the block itself free of client-only code.
 */
package dev.torbevia.content;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Pilot Controls: right-click to pilot the linked walker from here, sneak-right-click to set the
 * redstone frequencies that its use, attack, drop and inventory keys drive.
 */
public class PilotControlsBlock extends SimpleFacingBlock implements EntityBlock {

    /**
     * Client hook, wired by the client so the block stays in common code: starts piloting from the
     * controls at the given position. A no-op until wired (and on a dedicated server).
     */
    public static Consumer<BlockPos> clientStartPiloting = p -> {};

    public PilotControlsBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PilotControlsBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With xRot 0 and the block's FACING, the outline turns like a north-facing variant, and
        // each facing's shape is built once and shared through the cache.
        return BlockShapes.get("pilot_controls", 0, state.getValue(FACING));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Without a PilotControlsBlockEntity at the position the click passes on to normal
        // handling.
        if (!(level.getBlockEntity(pos) instanceof PilotControlsBlockEntity be)) return InteractionResult.PASS;
        if (player.isShiftKeyDown()) {
            // The menu is opened on the server; the position goes to the client's menu in the buffer.
            if (player instanceof ServerPlayer sp) sp.openMenu(be, pos);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // Piloting runs on the client, which sends the held keys for this position to the server.
        if (level.isClientSide) clientStartPiloting.accept(pos);
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server, so a plain click
        // stops here on both sides while only the client starts piloting.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
