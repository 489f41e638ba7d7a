/*
 * Decides which block states may belong to a walker. canCarry accepts any state that is neither
 * air nor a liquid block. canAssembleState also refuses the listed natural ground, so terrain is
 * excluded only when blocks are first lifted from the world.
 */
package dev.torbevia.walker;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which blocks a walker is made of. Assembly itself is {@link BuiltLegAssembler#assemble}.
 */
public final class WalkerAssembler {
    /**
     * Natural ground. Feet stand on it, so a body flooding out from the core must stop there or it
     * would take the landscape along.
     */
    private static final Block[] TERRAIN = {
            Blocks.STONE, Blocks.DEEPSLATE, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.SAND, Blocks.GRAVEL,
            Blocks.BEDROCK};

    private WalkerAssembler() {}

    /** A block in the world that assembly may lift into a walker: anything solid but the ground. */
    public static boolean canAssembleState(BlockState state) {
        if (!canCarry(state)) return false;
        // state.is compares the block alone, so every state of a listed block is refused.
        for (Block ground : TERRAIN) if (state.is(ground)) return false;
        return true;
    }

    /**
     * A block already carried by a walker's body. Anything but air and fluid: ground put on a
     * walker rides along like any other block.
     */
    public static boolean canCarry(BlockState state) {
        // Only states whose block is a LiquidBlock count as fluid, so other blocks pass whatever
        // they hold.
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock);
    }
}
