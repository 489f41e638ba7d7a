// Stand-in for Create: block entities that add lines to the goggles' overlay.
package com.simibubi.create.content.equipment.goggles;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public interface IHaveGoggleInformation {
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }

    /** One line per non-empty tank: fluid, amount and capacity. True if any line was added. */
    default boolean containedFluidTooltip(List<Component> tooltip, boolean isPlayerSneaking, IFluidHandler handler) {
        if (handler == null) return false;
        boolean any = false;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack fluid = handler.getFluidInTank(i);
            if (fluid.isEmpty()) continue;
            // Plain literal text here; Create's tooltip uses translated labels and formatted
            // amounts.
            tooltip.add(Component.literal("    ").append(fluid.getHoverName()).append(Component.literal(" " + fluid.getAmount()
                    + " / " + handler.getTankCapacity(i) + " mB").withStyle(ChatFormatting.GRAY)));
            any = true;
        }
        return any;
    }
}
