/*
 * Hooks the start of the creative screen's slot-click handler and cancels the whole call when the
 * clicked slot holds an item TabSections.is accepts. Any click type on such an entry is dropped
 * before vanilla logic runs; null slots pass through.
 */
package dev.torbevia.mixin.client;

import dev.torbevia.content.TabSections;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Clicking a section entry in the creative screen does nothing.
 */
@Mixin(value = CreativeModeInventoryScreen.class, remap = false)
public abstract class TabSectionCreativeMixin {

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void walkers$sectionClick(@Nullable Slot slot, int slotId, int button,
                                      ClickType type, CallbackInfo ci) {
        // A null slot is checked first so that clicks outside any slot still reach the original
        // handler.
        if (slot != null && TabSections.is(slot.getItem())) ci.cancel();
    }
}
