/*
 * Overrides Slot.isHighlightable from its first instruction. It returns false when
 * TabSections.banner accepts the slot's item, and otherwise lets the normal check run.
 */
package dev.torbevia.mixin.client;

import dev.torbevia.content.TabSections;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Slots holding a section banner get no slot highlight. */
@Mixin(value = Slot.class, remap = false)
public abstract class TabSectionSlotMixin {

    @Inject(method = "isHighlightable", at = @At("HEAD"), cancellable = true)
    private void walkers$sectionHighlight(CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is not a Slot at compile time.
        if (TabSections.banner(((Slot) (Object) this).getItem())) cir.setReturnValue(false);
    }
}
