package dev.torbevia.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.torbevia.TorbeVia;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.ConnectorBlockEntity;

import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.AllayModel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the allay vessel: the cord parts, the allay floating inside, and glowing glass walls whose colour fades with the
 * power left in it.
 */
public class AllayVesselRenderer extends CordRenderer {

    /**
     * Keyed weakly on the block entity, so an allay is dropped once nothing else holds its vessel.
     */
    private static final Map<AllayVesselBlockEntity, Allay> SHOWN = new WeakHashMap<>();

    /** The allay's own skin. */
    private static final ResourceLocation COLOUR =
            ResourceLocation.withDefaultNamespace("textures/entity/allay/allay.png");
    /** A grey, dimmed copy of the skin, made at runtime and drawn under the coloured one as the power fades. */
    private static final ResourceLocation GREY = ResourceLocation.fromNamespaceAndPath("let_it_walk", "dynamic/allay_spent");
    /**
     * Set only when the grey skin registers. A failed attempt leaves it false, so the next frame
     * tries again and logs again.
     */
    private static boolean greyMade;

    /** The inner bounds of the glass walls. Floors and lids are left out; only the four walls glow. */
    private static final double GLASS_MIN = 0.0625;
    private static final double GLASS_MAX = 0.9375;
    private static final double GLASS_BOTTOM = 0.125;
    private static final double GLASS_TOP = 0.8125;

    @Override
    public void render(ConnectorBlockEntity be, float partialTick, PoseStack ps, MultiBufferSource buffers,
            int light, int overlay) {
        super.render(be, partialTick, ps, buffers, light, overlay);
        if (!(be instanceof AllayVesselBlockEntity vessel) || !vessel.hasAllay() || be.getLevel() == null) {
            return;
        }
        drawSpectral(vessel, ps, buffers, partialTick);
        Allay allay = SHOWN.computeIfAbsent(vessel, v -> EntityType.ALLAY.create(be.getLevel()));
        if (allay == null) {
            return;
        }
        float time = be.getLevel().getGameTime() % 100_000L + partialTick;
        allay.tickCount = (int) time;
        float power = Math.max(0f, Math.min(1f, vessel.power() / (float) AllayVesselBlockEntity.MAX_POWER));
        ps.pushPose();
        // Bobs 0.04 blocks either way, one cycle about every 63 ticks.
        ps.translate(0.5, 0.30 + 0.04 * Math.sin(time * 0.1), 0.5);
        ps.scale(0.75f, 0.75f, 0.75f);
        ps.mulPose(Axis.YP.rotationDegrees(-(time * 1.5f) % 360f));
        drawAllay(allay, time, partialTick, power, light, ps, buffers);
        ps.popPose();
        drawGlass(ps, buffers, time, power);
    }

    /** Every colour drifts up the walls as a repeating gradient, greyed and dimmed by how much power is left, faint in the
     * middle of each wall and thicker towards its edges. */
    private static void drawGlass(PoseStack ps, MultiBufferSource buffers, float time, float power) {
        VertexConsumer vc = buffers.getBuffer(CordRenderer.SPECTRAL);
        PoseStack.Pose pose = ps.last();
        int across = 7;
        int up = 11;
        double out = 0.003; // far enough out that it does not fight the glass itself for the pixel
        // Each row holds fixed x, fixed z, direction along x, direction along z, then a fifth slot
        // that is zero for the two walls running along x. The first two walls sit at fixed z, the
        // last two at fixed x, each pushed 0.003 outward.
        double[][] walls = {
                {GLASS_MIN, GLASS_MIN - out, 1, 0, 0, -1},
                {GLASS_MAX, GLASS_MAX + out, -1, 0, 0, 1},
                {GLASS_MIN - out, GLASS_MAX, 0, -1, -1, 0},
                {GLASS_MAX + out, GLASS_MIN, 0, 1, 1, 0},
        };
        for (double[] w : walls) {
            // Each wall is a 7 by 11 grid so colour and alpha can vary across it: 308 quads in
            // all.
            for (int i = 0; i < across; i++) {
                for (int j = 0; j < up; j++) {
                    Vec3[] q = new Vec3[4];
                    float[][] c = new float[4][];
                    for (int k = 0; k < 4; k++) {
                        // Corners go (i,j), (i+1,j), (i+1,j+1), (i,j+1), round the cell in order
                        // as a quad needs.
                        int a = i + (k == 1 || k == 2 ? 1 : 0);
                        int b = j + (k >= 2 ? 1 : 0);
                        double s = a / (double) across;
                        double t = b / (double) up;
                        double along = (GLASS_MAX - GLASS_MIN) * s;
                        double x, z;
                        if (w[4] == 0) {
                            x = w[2] > 0 ? GLASS_MIN + along : GLASS_MAX - along;
                            z = w[1];
                        } else {
                            x = w[0];
                            z = w[3] > 0 ? GLASS_MIN + along : GLASS_MAX - along;
                        }
                        q[k] = new Vec3(x, GLASS_BOTTOM + (GLASS_TOP - GLASS_BOTTOM) * t, z);
                        c[k] = glassColour(s, t, time, power);
                    }
                    for (int k = 0; k < 4; k++) {
                        glow(vc, pose, q[k], c[k]);
                    }
                }
            }
        }
    }

    static float[] glassColour(double s, double t, float time, float power) {
        double phase = t - time * 0.02;
        // A raised cosine of the wrapped phase goes 0 to 1 and back once per unit of height. It
        // drifts up 0.02 per tick, so a band passes any point every 50 ticks.
        float f = (float) (0.5 - 0.5 * Math.cos((phase - Math.floor(phase)) * 2 * Math.PI));
        float[] c = spectral(f);
        float grey = 0.3f * c[0] + 0.59f * c[1] + 0.11f * c[2];
        // The colour kept follows power^1.6, so it fades fast at first: at power 0.5 about a third
        // of the colour is left.
        float keep = (float) Math.pow(power, 1.6);
        // Brightness falls from 1 at full power to 0.45 when empty.
        float dim = 0.45f + 0.55f * power;
        // This is 0 in the middle of the wall and 1 on any border. Alpha runs from 0.06 in the
        // middle to 0.56 at the border, and is about 0.12 halfway out.
        double edge = Math.max(Math.abs(s - 0.5), Math.abs(t - 0.5)) * 2;
        float alpha = (float) (0.06 + 0.5 * Math.pow(edge, 3));
        return new float[] {
                (grey + (c[0] - grey) * keep) * dim,
                (grey + (c[1] - grey) * keep) * dim,
                (grey + (c[2] - grey) * keep) * dim,
                alpha,
        };
    }

    /** The allay itself: drawn as a grey husk with its colours fading in by power, or by the ordinary entity renderer when
     * the model can't be used. */
    static void drawAllay(Allay allay, float time, float partialTick, float power, int light, PoseStack ps,
            MultiBufferSource buffers) {
        if (!drawModel(allay, time, partialTick, power, light, ps, buffers)) {
            Minecraft.getInstance().getEntityRenderDispatcher().render(allay, 0, 0, 0, 0, partialTick, ps, buffers,
                    power > 0 ? LightTexture.FULL_BRIGHT : light);
        }
    }

    /** Draws the grey skin lit by the power left, then the coloured skin over it at full bright with alpha by power.
     * Returns false when the allay's renderer or model isn't the expected kind or the grey skin can't be made. */
    private static boolean drawModel(Allay allay, float time, float partialTick, float power, int light,
            PoseStack ps, MultiBufferSource buffers) {
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(allay)
                instanceof LivingEntityRenderer<?, ?> living) || !(living.getModel() instanceof AllayModel model) || !grey()) {
            return false;
        }
        model.prepareMobModel(allay, 0, 0, partialTick);
        model.setupAnim(allay, 0, 0, time, 0, 0);
        ps.pushPose();
        // Flips the model's y-down space upright and drops it by 1.501, as the living-entity
        // renderer does, so the model stands where the entity would.
        ps.scale(-1, -1, 1);
        ps.translate(0, -1.501, 0);
        // Block light is raised to at least power times 15, while sky light is kept. At power 0.5
        // the block level is at least 8.
        int dim = LightTexture.pack(Math.max(LightTexture.block(light), Math.round(power * 15)), LightTexture.sky(light));
        model.renderToBuffer(ps, buffers.getBuffer(RenderType.entityTranslucent(GREY)), dim, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // Below 1% power only the grey husk is drawn.
        if (power > 0.01f) {
            // The coloured skin's opacity follows power^1.6, the same curve as the glass colour.
            // Power 0.5 gives alpha 84 of 255.
            int alpha = Math.round(255 * (float) Math.pow(power, 1.6));
            model.renderToBuffer(ps, buffers.getBuffer(RenderType.entityTranslucent(COLOUR)), LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY, (alpha << 24) | 0xFFFFFF);
        }
        ps.popPose();
        return true;
    }

    /** The skin cut to grey, dimmed so it is clearly a husk. */
    private static boolean grey() {
        if (greyMade) {
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        try (InputStream in = mc.getResourceManager().open(COLOUR)) {
            NativeImage img = NativeImage.read(in);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    int abgr = img.getPixelRGBA(x, y);
                    int a = (abgr >>> 24) & 0xFF;
                    int b = (abgr >> 16) & 0xFF;
                    int g = (abgr >> 8) & 0xFF;
                    int r = abgr & 0xFF;
                    // The luma weights sum to 1, then the result is dimmed to 62%, so a white
                    // pixel becomes 158. The same value fills all three colour channels, so
                    // channel order does not matter here. Alpha is kept, so clear parts stay
                    // clear.
                    int v = Math.round((0.3f * r + 0.59f * g + 0.11f * b) * 0.62f);
                    img.setPixelRGBA(x, y, (a << 24) | (v << 16) | (v << 8) | v);
                }
            }
            mc.getTextureManager().register(GREY, new DynamicTexture(img));
            greyMade = true;
            return true;
        } catch (Exception e) {
            TorbeVia.LOGGER.warn("Could not make the spent allay's texture", e);
            return false;
        }
    }
}
