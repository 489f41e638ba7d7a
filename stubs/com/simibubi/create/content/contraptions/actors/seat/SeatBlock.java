// Stand-in for Create: a seat of one colour.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;

public class SeatBlock extends Block {
    public SeatBlock(Properties properties, DyeColor color) {
        // The colour is not kept here, unlike Create's seat.
        super(properties);
    }
}
