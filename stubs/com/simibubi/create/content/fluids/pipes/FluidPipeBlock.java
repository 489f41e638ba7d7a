// Stand-in for Create: the fluid pipe, open on the sides whose PipeBlock property is true.
package com.simibubi.create.content.fluids.pipes;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class FluidPipeBlock extends Block {
    /**
     * No block entity and no fluid transfer here, unlike Create's pipe.
     */
    public FluidPipeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(PipeBlock.NORTH, PipeBlock.EAST, PipeBlock.SOUTH, PipeBlock.WEST, PipeBlock.UP, PipeBlock.DOWN);
    }
}
