// Stand-in for NeoForge: a single tank of one fluid that really fills and drains (FluidTank).
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
    protected Predicate<FluidStack> validator;
    protected FluidStack fluid = FluidStack.EMPTY;
    protected int capacity;

    public FluidTank(int capacity) { this(capacity, e -> true); }

    public FluidTank(int capacity, Predicate<FluidStack> validator) {
        this.capacity = capacity;
        this.validator = validator;
    }

    public int getFluidAmount() { return fluid.getAmount(); }

    public boolean isFluidValid(FluidStack stack) { return validator.test(stack); }

    public int getSpace() { return Math.max(0, capacity - fluid.getAmount()); }

    @Override
    public int getTanks() { return 1; }

    @Override
    public FluidStack getFluidInTank(int tank) { return fluid; }

    @Override
    public int getTankCapacity(int tank) { return capacity; }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) { return isFluidValid(stack); }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(resource)) return 0;
        if (!fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, resource)) return 0;
        int filled = Math.min(getSpace(), resource.getAmount());
        if (filled > 0 && action.execute()) {
            if (fluid.isEmpty()) fluid = resource.copyWithAmount(filled);
            else fluid.grow(filled);
            onContentsChanged();
        }
        return filled;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, fluid)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int drained = Math.min(maxDrain, fluid.getAmount());
        if (drained <= 0) return FluidStack.EMPTY;
        FluidStack out = fluid.copyWithAmount(drained);
        if (action.execute()) {
            // The tank's stack is replaced here rather than shrunk in place as in NeoForge, so a
            // stack taken earlier from getFluidInTank keeps its old amount.
            fluid = drained == fluid.getAmount() ? FluidStack.EMPTY : fluid.copyWithAmount(fluid.getAmount() - drained);
            onContentsChanged();
        }
        return out;
    }

    protected void onContentsChanged() {}

    /** Saves the fluid as its registry id and amount under "Fluid"; an empty tank writes nothing. */
    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag tag) {
        if (!fluid.isEmpty()) {
            // Only id and amount are saved here; NeoForge's FluidStack.save also writes data
            // components.
            CompoundTag f = new CompoundTag();
            f.putString("id", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());
            f.putInt("amount", fluid.getAmount());
            tag.put("Fluid", f);
        }
        return tag;
    }

    public FluidTank readFromNBT(HolderLookup.Provider registries, CompoundTag tag) {
        CompoundTag f = tag.getCompound("Fluid");
        fluid = tag.contains("Fluid")
                ? new FluidStack(BuiltInRegistries.FLUID.get(ResourceLocation.parse(f.getString("id"))), f.getInt("amount"))
                : FluidStack.EMPTY;
        return this;
    }
}
