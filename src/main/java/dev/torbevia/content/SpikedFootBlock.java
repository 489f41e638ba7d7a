/*
 * A leg foot of the climbing kind that adds a single boolean, ARMED, on top of the properties its
 * parent defines.
 */
package dev.torbevia.content;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * The climbing foot: a leg foot with spikes that dig into walls.
 */
public class SpikedFootBlock extends LegFootBlock {

    /** Set by the server while the spikes dig in; the client extends them while it is set. */
    public static final BooleanProperty ARMED = BooleanProperty.create("armed");

    public SpikedFootBlock(BlockBehaviour.Properties props) {
        super(props, Kind.CLIMB);
        // defaultBlockState() already holds the parent's default values, so only ARMED is set
        // here. Starting again from stateDefinition.any() would not keep them.
        registerDefaultState(defaultBlockState().setValue(ARMED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // super comes first so the parent's properties are registered along with ARMED. Leaving it
        // out would drop them from every state.
        super.createBlockStateDefinition(builder);
        builder.add(ARMED);
    }
}
