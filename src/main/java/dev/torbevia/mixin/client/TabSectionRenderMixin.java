/*
 * Replaces how tab section entries are drawn in container screens. Any slot whose stack
 * TabSections recognises skips the usual item render. Those entries that carry an id hand off to
 * TabSectionClient.draw with the screen's left and top position.
 */
package dev.torbevia.mixin.client;

import dev.torbevia.client.TabSectionClient;
import dev.torbevia.content.TabSections;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Section entries draw no item: the first banner cell draws the whole banner in their place. */
@Mixin(value = AbstractContainerScreen.class, remap = false)
public abstract class TabSectionRenderMixin {

    /**
     * Shadowed from the screen so the banner drawing gets the screen's on-screen origin.
     */
    @Shadow protected int leftPos;
    @Shadow protected int topPos;

    /**
     * Cancelled for every section entry, so pads and the other cells stay blank under the banner.
     * Other slots draw as usual.
     */
    @Inject(method = "renderSlot", at = @At("HEAD"), cancellable = true)
    private void walkers$sectionBanner(GuiGraphics g, Slot slot, CallbackInfo ci) {
        ItemStack stack = slot.getItem();
        if (!TabSections.is(stack)) return;
        String id = TabSections.id(stack);
        if (id != null) TabSectionClient.draw(g, slot, id, leftPos, topPos);
        // An entry with no id is still cancelled, so it stays blank instead of showing its stack.
        ci.cancel();
    }
}
