/*
 * Draws lava for the jets from the core's lavaTank first and then from the fluid handler of the
 * block behind the core. Tanks drain in whole milli-buckets, so burn keeps the unpaid fraction in
 * be.fuelOwed and adds only the whole amounts it drains to be.lavaBurnt. A burn either drains
 * everything it needs or nothing. The neighbour tank is read through the block capability only
 * while its position is loaded.
 */
package dev.torbevia.walker;

import dev.torbevia.content.WalkerCoreBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Lava fuel for the jets: the core's own tank first, then a fluid tank standing right behind the
 * core.
 */
public final class WalkerFuel {
    private WalkerFuel() {}

    /** Where a fuel tank goes: the block directly behind the core. */
    public static BlockPos tankPos(WalkerCoreBlockEntity be) {
        return be.getBlockPos().relative(be.facing().getOpposite());
    }

    public static boolean hasLava(WalkerCoreBlockEntity be) {
        // Either source counts; the amount in either does not matter.
        return be.lavaTank.getFluidAmount() > 0 || lavaIn(tank(be)) > 0;
    }

    /**
     * Burns {@code milliBuckets} of lava. Tanks only hand out whole milli-buckets, so a fraction is
     * owed and paid with a later burn. False when the fuel is not there; nothing is taken then.
     */
    public static boolean burn(WalkerCoreBlockEntity be, double milliBuckets) {
        // A negative request counts as zero, so it never pays down what is owed.
        double owed = be.fuelOwed + Math.max(0.0, milliBuckets);
        // Owed 0.7 plus a burn of 0.6 gives 1.3: one milli-bucket is drained and 0.3 stays owed.
        int whole = (int) Math.floor(owed);
        IFluidHandler tank = tank(be);
        int own = be.lavaTank.getFluidAmount();
        if (whole == 0) {
            // Nothing to drain yet, but an empty walker still has no fuel to owe against.
            if (own <= 0 && lavaIn(tank) <= 0) return false;
            be.fuelOwed = owed;
            return true;
        }
        // Checked against both sources together before draining, so a failing burn takes nothing.
        if (own + lavaIn(tank) < whole) return false;
        // The core's own tank pays first; only the rest is asked of the tank behind.
        int fromCore = Math.min(own, whole);
        if (fromCore > 0) be.lavaTank.drain(fromCore, IFluidHandler.FluidAction.EXECUTE);
        if (whole > fromCore && tank != null) {
            tank.drain(new FluidStack(Fluids.LAVA, whole - fromCore), IFluidHandler.FluidAction.EXECUTE);
        }
        be.fuelOwed = owed - whole;
        // Counts only whole milli-buckets; the owed fraction is not included.
        be.lavaBurnt += whole;
        return true;
    }

    /** The fluid handler of the block behind the core, seen from the core's side; null if none. */
    @Nullable
    private static IFluidHandler tank(WalkerCoreBlockEntity be) {
        Level level = be.getLevel();
        BlockPos at = tankPos(be);
        // An unloaded tank is never loaded just to be read.
        if (level == null || !level.isLoaded(at)) return null;
        // be.facing() is the tank's side that touches the core, since the tank sits one step
        // opposite the facing.
        return level.getCapability(Capabilities.FluidHandler.BLOCK, at, be.facing());
    }

    private static int lavaIn(@Nullable IFluidHandler tank) {
        if (tank == null) return 0;
        // A simulated drain of the largest possible amount reports how much lava is available
        // without taking any.
        return tank.drain(new FluidStack(Fluids.LAVA, Integer.MAX_VALUE), IFluidHandler.FluidAction.SIMULATE).getAmount();
    }
}
