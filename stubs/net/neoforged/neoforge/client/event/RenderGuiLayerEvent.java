// Stand-in for NeoForge 21.1: one named HUD layer being drawn (RenderGuiLayerEvent).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiLayerEvent extends Event {
    private final GuiGraphics guiGraphics;
    private final ResourceLocation name;

    /**
     * partialTick is dropped here; NeoForge returns it from getPartialTick.
     */
    protected RenderGuiLayerEvent(GuiGraphics guiGraphics, DeltaTracker partialTick, ResourceLocation name) {
        this.guiGraphics = guiGraphics;
        this.name = name;
    }

    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public ResourceLocation getName() { return name; }

    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphics guiGraphics, DeltaTracker partialTick, ResourceLocation name) { super(guiGraphics, partialTick, name); }
    }
}
