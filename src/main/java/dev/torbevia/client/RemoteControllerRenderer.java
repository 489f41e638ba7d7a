/*
 * Draws the remote from a body model and four button models, each button sunk by an eased depth
 * taken from a drive-key word. Drawing in hand and drawing on a panel both go through draw, which
 * keeps one Buttons record for each string key in SHOWN, so each key eases on its own clock. wrap
 * marks the item's baked model as drawn in code, so the game calls renderByItem. In first person
 * the key word comes from PilotInput.remoteKeys; on a panel the caller supplies it.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * The Remote Pilot Controller, drawn from its parts with its four drive buttons pressed by the keys
 * held: in hand, and as a module on a dashpanel.
 */
public class RemoteControllerRenderer extends BlockEntityWithoutLevelRenderer {

    static final ModelResourceLocation BODY = ModelParts.part("remote_pilot_controller_body");
    /** Forward, back, left and right: in the order of the key bits 1, 2, 4 and 8. */
    static final ModelResourceLocation[] BUTTONS = {
            ModelParts.part("remote_pilot_controller_button_forward"),
            ModelParts.part("remote_pilot_controller_button_back"),
            ModelParts.part("remote_pilot_controller_button_left"),
            ModelParts.part("remote_pilot_controller_button_right")};

    /** The item's own model, which {@link #wrap} marks as drawn in code. */
    private static final ModelResourceLocation ITEM = ModelResourceLocation.inventory(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "remote_pilot_controller"));

    /** How far a held button sinks, in blocks (half a pixel). */
    private static final float PRESS = 0.5f / 16f;
    /** A panel module is ten pixels wide; the item model sixteen. */
    private static final float PANEL_SCALE = 10f / 16f;

    /** Each drawn controller's eased button depths, 0 to 1, by its key. */
    private static final Map<String, Buttons> SHOWN = new HashMap<>();

    /**
     * Easing state for one key: press[i] belongs to BUTTONS[i], and lastFrameNanos is zero until
     * its first draw.
     */
    private static final class Buttons {
        final float[] press = new float[4];
        long lastFrameNanos;
    }

    public RemoteControllerRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /** The part models, registered for baking. */
    public static Iterable<ModelResourceLocation> parts() {
        return List.of(BODY, BUTTONS[0], BUTTONS[1], BUTTONS[2], BUTTONS[3]);
    }

    /**
     * Keeps the item JSON an ordinary model (for its display transforms and particle) while the item
     * is drawn by this renderer.
     */
    public static void wrap(ModelEvent.ModifyBakingResult event) {
        BakedModel base = event.getModels().get(ITEM);
        // A model that is missing or already drawn in code is left alone, so the wrapper is never
        // applied twice.
        if (base == null || base.isCustomRenderer()) return;
        // The wrapper passes everything else to the base model and changes only isCustomRenderer.
        event.getModels().put(ITEM, new BakedModelWrapper<>(base) {
            @Override public boolean isCustomRenderer() { return true; }
        });
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack ps, MultiBufferSource buffers,
                             int light, int overlay) {
        // Only the remote in this player's own view shows the keys they are piloting with.
        int keys = context.firstPerson() ? PilotInput.remoteKeys() : -1;
        // Every first-person remote shares the "hand" entry and every other remote the "other"
        // entry. A -1 word, given when not piloting or outside first person, is clamped to 0, so
        // no button is shown pressed.
        draw(context.firstPerson() ? "hand" : "other", Math.max(0, keys), ps, buffers, light, overlay);
    }

    /**
     * The controller as a panel module. {@code key} tells the modules apart; {@code keys} holds the
     * drive bits to show pressed.
     */
    public static void drawOnPanel(String key, int keys, PoseStack ps, MultiBufferSource buffers, int light,
                                   int overlay) {
        ps.pushPose();
        // A uniform scale of 10/16 fits the sixteen-pixel model into a ten-pixel module; the pose
        // is popped afterwards, so the scale does not leak to the caller.
        ps.scale(PANEL_SCALE, PANEL_SCALE, PANEL_SCALE);
        draw(key, keys, ps, buffers, light, overlay);
        ps.popPose();
    }

    private static void draw(String key, int keys, PoseStack ps, MultiBufferSource buffers, int light, int overlay) {
        // An entry is made the first time a key is drawn and is never removed.
        Buttons shown = SHOWN.computeIfAbsent(key, k -> new Buttons());
        long now = System.nanoTime();
        // On a key's first draw dt is 1 second, so its buttons jump straight to their targets; the
        // cap of 0.25 seconds limits the step after a pause.
        float dt = shown.lastFrameNanos == 0 ? 1f : Math.min(0.25f, (now - shown.lastFrameNanos) / 1e9f);
        shown.lastFrameNanos = now;
        // A press takes about a twentieth of a second.
        float ease = 1f - (float) Math.exp(-40f * dt);
        ModelParts.draw(ps, buffers, light, overlay, BODY);
        for (int i = 0; i < BUTTONS.length; i++) {
            // Button i is pressed when bit 1 << i is set; bits above the lowest four are ignored.
            float target = (keys & (1 << i)) != 0 ? 1f : 0f;
            shown.press[i] += (target - shown.press[i]) * ease;
            ps.pushPose();
            // Sinks along the model's -Y axis by PRESS times the eased depth, so a half-pressed
            // button sits a quarter pixel down.
            ps.translate(0, -PRESS * shown.press[i], 0);
            ModelParts.draw(ps, buffers, light, overlay, BUTTONS[i]);
            ps.popPose();
        }
    }
}
