/*
 * Names the standalone block models for the walker's moving parts under the let_it_walk namespace,
 * reports which of them apply depending on whether ModContent.CREATE is set, and draws any one of
 * them with a caller-supplied pose. Hinge points are read lazily from pivots.json into a shared
 * static map, guarded by the loaded flag. The first pivot() call fills the map, and invalidate()
 * makes the next call read it again. The pose helpers turn a part about the block centre the way a
 * blockstate variant does, before draw renders it.
 */
package dev.torbevia.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

/**
 * Standalone block models for the mod's moving parts, so any of them can be drawn from a
 * BlockEntityRenderer (see {@link #draw}).
 */
public final class ModelParts {

    public static final ModelResourceLocation FOOT_SOLE = part("leg_foot_pad");
    public static final ModelResourceLocation JET_SOLE = part("jet_foot_pad");
    public static final ModelResourceLocation JET_LEFT = part("jet_foot_left");
    public static final ModelResourceLocation JET_RIGHT = part("jet_foot_right");
    public static final ModelResourceLocation JET_STATIC = part("jet_foot_static");
    public static final ModelResourceLocation CLIMB_SOLE = part("spiked_foot_pad");
    public static final ModelResourceLocation CLIMB_STATIC = part("spiked_foot_static");
    public static final ModelResourceLocation LEVER_LEFT  = part("pilot_controls_lever_left");
    public static final ModelResourceLocation LEVER_RIGHT = part("pilot_controls_lever_right");
    public static final ModelResourceLocation CORE_SHAFT = part("walker_core_shaft");
    public static final ModelResourceLocation CORE_HANDLES = part("walker_core_handles");
    /**
     * Four spike models, reached by index 0 to 3.
     */
    public static final ModelResourceLocation[] SPIKE = {
            part("spiked_foot_spike0"), part("spiked_foot_spike1"),
            part("spiked_foot_spike2"), part("spiked_foot_spike3")};
    public static final ModelResourceLocation CLAW_SOLE = part("claw_foot_sole");
    public static final ModelResourceLocation BIG_CLAW_SOLE = part("claw_foot_multi_sole");
    /**
     * Claw models in the order east, west, south, north; CLAW3 below uses the same order.
     */
    public static final ModelResourceLocation[] BIG_CLAW = {
            part("claw_foot_multi_claw_e"), part("claw_foot_multi_claw_w"),
            part("claw_foot_multi_claw_s"), part("claw_foot_multi_claw_n")};
    public static final ModelResourceLocation CLAW3_TOP = part("claw_foot_multi3_top");
    public static final ModelResourceLocation CLAW3_SOLE = part("claw_foot_multi3_sole");
    public static final ModelResourceLocation[] CLAW3 = {
            part("claw_foot_multi3_claw_e"), part("claw_foot_multi3_claw_w"),
            part("claw_foot_multi3_claw_s"), part("claw_foot_multi3_claw_n")};
    /**
     * Finger models in the order z, z2, x, x2.
     */
    public static final ModelResourceLocation[] CLAW = {
            part("claw_foot_finger_z"),  part("claw_foot_finger_z2"),
            part("claw_foot_finger_x"),  part("claw_foot_finger_x2")};

    /** Hinge in model pixels, read from pivots.json. */
    private static final Map<String, Vector3f> PIVOTS = new HashMap<>();
    /**
     * False until the first pivot() call, and again after invalidate(); load() sets it before
     * reading, so a missing or broken file is not read again on each call.
     */
    private static boolean loaded;

    private ModelParts() {}

    public static List<ModelResourceLocation> all() {
        // Without Create only the claw parts are registered.
        return ModContent.CREATE
                ? List.of(CLAW_SOLE, CLAW[0], CLAW[1], CLAW[2], CLAW[3],
                        BIG_CLAW_SOLE, BIG_CLAW[0], BIG_CLAW[1], BIG_CLAW[2], BIG_CLAW[3],
                        CLAW3_TOP, CLAW3_SOLE, CLAW3[0], CLAW3[1], CLAW3[2], CLAW3[3],
                        SPIKE[0], SPIKE[1], SPIKE[2], SPIKE[3], FOOT_SOLE, JET_SOLE, JET_LEFT, JET_RIGHT, JET_STATIC,
                        CLIMB_SOLE, CLIMB_STATIC, LEVER_LEFT, LEVER_RIGHT, CORE_SHAFT, CORE_HANDLES)
                : List.of(CLAW_SOLE, CLAW[0], CLAW[1], CLAW[2], CLAW[3],
                        BIG_CLAW_SOLE, BIG_CLAW[0], BIG_CLAW[1], BIG_CLAW[2], BIG_CLAW[3],
                        CLAW3_TOP, CLAW3_SOLE, CLAW3[0], CLAW3[1], CLAW3[2], CLAW3[3]);
    }

    static ModelResourceLocation part(String name) {
        // Every id has the form let_it_walk:block/<name>, and pivot() relies on that block/ prefix
        // to find the pivots.json key.
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/" + name));
    }

    /** Hinge in block units, for rotating a part about it. Reads pivots.json from the resources. */
    public static org.joml.Vector3f pivot(ModelResourceLocation part) {
        if (!loaded) load();
        // For example, part("jet_foot_left") has path block/jet_foot_left, which gives the key
        // jet_foot_left.
        String name = part.id().getPath().substring("block/".length());
        // A part missing from the file hinges at (8, 8, 8) pixels, the block centre. The stored
        // vector is copied because div changes it in place; for example, [8, 2, 4] becomes (0.5,
        // 0.125, 0.25).
        return new org.joml.Vector3f(PIVOTS.getOrDefault(name, new org.joml.Vector3f(8, 8, 8))).div(16f);
    }

    /** Forget the read pivots so the next call re-reads them. */
    public static void invalidate() {
        loaded = false;
    }

    private static void load() {
        loaded = true;
        // Clearing drops keys that a re-read file no longer has.
        PIVOTS.clear();
        Optional<Resource> res =
                Minecraft.getInstance().getResourceManager()
                        .getResource(ResourceLocation.fromNamespaceAndPath("let_it_walk", "pivots.json"));
        // With no file the map stays empty, so every part hinges at the block centre.
        if (res.isEmpty()) return;
        try (Reader reader = res.get().openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonArray a = e.getValue().getAsJsonArray();
                // Each value must be an array of at least three numbers, and extra numbers are
                // ignored. A bad entry stops the loop, but entries already stored are kept.
                PIVOTS.put(e.getKey(), new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()));
            }
        } catch (Exception ex) {
            TorbeVia.LOGGER.warn("Could not read model pivots", ex);
        }
    }

    /**
     * Turns a model about the block centre by a Y rotation in degrees, the way a blockstate variant
     * rotation would.
     */
    public static void turnLikeVariant(PoseStack ps, int yDegrees) {
        // Translating to the centre, rotating and translating back turns the model about (0.5,
        // 0.5, 0.5) instead of the block corner.
        ps.translate(0.5, 0.5, 0.5);
        // The angle is negated so that a given value turns the same way as a variant with that y
        // rotation.
        ps.mulPose(Axis.YP.rotationDegrees(-yDegrees));
        ps.translate(-0.5, -0.5, -0.5);
    }

    /**
     * North, up and down all give 0; for example, EAST gives 90 for turnLikeVariant.
     */
    public static int variantY(Direction facing) {
        switch (facing) {
            case EAST:
                return 90;
            case SOUTH:
                return 180;
            case WEST:
                return 270;
            default:
                return 0;
        }
    }

    public static void draw(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
                            ModelResourceLocation location) {
        Minecraft mc = Minecraft.getInstance();
        // The model is looked up by location, so the part must be known to the model manager for
        // the lookup to find it.
        BakedModel model = mc.getModelManager().getModel(location);
        RenderType type = Sheets.cutoutBlockSheet();
        // Drawn untinted (1, 1, 1) with no block state and empty model data, into the cutout block
        // sheet buffer.
        mc.getBlockRenderer().getModelRenderer().renderModel(poseStack.last(),
                buffers.getBuffer(type), null, model, 1f, 1f, 1f, light, overlay, ModelData.EMPTY, type);
    }
}
