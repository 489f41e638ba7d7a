package dev.torbevia.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;

/**
 * The section-tab animation: a 162x18 banner of nine cycling frames drawn at a slot, its animation looping from the
 * moment the cursor lands on it.
 */
public final class TabSectionClient {

    private TabSectionClient() {}

    /** Nine cycling frames, 18 px each, 162 px wide. */
    public static final ResourceLocation BANNER =
        ResourceLocation.fromNamespaceAndPath("let_it_walk", "textures/gui/tab_section.png");

    private static final int WIDTH = 162;
    private static final int HEIGHT = 18;
    private static final int FRAMES = 9;

    /** One loop of the frames, in millis. */
    private static final int LOOP_MILLIS = 1000;

    /** When the cursor landed on each banner, by id. */
    private static final Map<String, Long> HOVERED = new HashMap<>();

    /** Draws a banner at its slot's padding, the frame chosen by the time it has been hovered. */
    public static void draw(GuiGraphics g, Slot slot, String id, int left, int top) {
        Minecraft mc = Minecraft.getInstance();
        // The banner starts one pixel above and left of the slot, around its border.
        int x = slot.x - 1;
        int y = slot.y - 1;
        // The mouse in the GUI's own coordinates, at any scale level.
        double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth() - left;
        double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight() - top;
        boolean over = mx >= x && mx < x + WIDTH && my >= y && my < y + HEIGHT;
        int frame = 0;
        if (over) {
            // The first hovered frame stores the start time; later frames measure from it.
            long since = Util.getMillis() - HOVERED.computeIfAbsent(id, k -> Util.getMillis());
            // 500 ms in gives 500·9/1000 = 4; the frame is always 0 to 8.
            frame = (int) (since % LOOP_MILLIS * FRAMES / LOOP_MILLIS);
        } else {
            HOVERED.remove(id); // restart on the next hover
        }
        // The texture is 162x162, nine 18-px frames stacked down; frame n starts at v = 18n.
        g.blit(BANNER, x, y, 0, frame * HEIGHT, WIDTH, HEIGHT, 162, 162);
    }
}
