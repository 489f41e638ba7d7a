/*
 * Creates the foot as Kind.JET and adds a LIT flag to its block states, so whether the jet is
 * firing is stored in the block state and a new foot starts unlit.
 */
package dev.torbevia.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A leg foot with a jet engine: walkers standing on jet feet can fly.
 */
public class JetFootBlock extends LegFootBlock {

    /** Set by the server while the jet fires; the client eases the plume toward it. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public JetFootBlock(BlockBehaviour.Properties props) {
        super(props, Kind.JET);
        // The default is set after super has built the state definition, which by then includes
        // LIT, so every new jet foot starts with LIT false.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // super adds the foot's own properties first, and LIT is added next to them.
        builder.add(LIT);
    }
}
