// Stand-in for Minecraft 1.21.1: a fluid type, named "empty", "water" or "lava" (Fluid).
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final String name;
    private final FluidState defaultState;

    public Fluid(String name) {
        this.name = name;
        this.defaultState = new FluidState(this, !name.equals("empty"), name.equals("empty") ? 0 : 8);
    }

    public String name() { return name; }
    public FluidState defaultFluidState() { return defaultState; }

    /** The block this fluid state stands for: water or lava at its level, or air. */
    protected BlockState createLegacyBlock(FluidState state) {
        if (this == Fluids.WATER || this == Fluids.LAVA) {
            // Minecraft also adds 8 for a falling fluid and caps the amount at 8; this stub does
            // neither.
            int level = state.isSource() ? 0 : 8 - state.getAmount();
            return (this == Fluids.WATER ? Blocks.WATER : Blocks.LAVA).defaultBlockState().setValue(LiquidBlock.LEVEL, level);
        }
        return Blocks.AIR.defaultBlockState();
    }

    @Override public String toString() { return "Fluid{" + name + "}"; }
}
