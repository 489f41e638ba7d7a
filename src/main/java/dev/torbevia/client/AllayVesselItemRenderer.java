/*
 * Draws a held or inventoried vessel item. It first draws the vessel block and its lid model.
 * Then, when the stack's block-entity data has an "Allay" entry and a level is loaded, it draws an
 * allay scaled into the vessel and tinted by the stored power. One renderer is made lazily through
 * the NeoForge item extension. One allay entity is shared by every held vessel and made again when
 * the client level changes. The allay itself is drawn by AllayVesselRenderer.drawAllay, so held
 * and placed vessels share one look.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torbevia.ModContent;
import dev.torbevia.content.AllayVesselBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the same allay-and-glow vessel when you are holding one as when it is standing on the rig: the vessel block with the
 * allay drifting inside it, tinted by how much power is left in it.
 */
public final class AllayVesselItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Made on the first getCustomRenderer call, not at registration; the constructor reads the
     * render dispatcher and entity models from the running client.
     */
    private static AllayVesselItemRenderer instance;

    private AllayVesselItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * Hands the vessel's renderer to NeoForge, made once on first use.
     */
    public static IClientItemExtensions extensions() {
        return new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (instance == null) {
                    instance = new AllayVesselItemRenderer();
                }
                return instance;
            }
        };
    }

    /** The allay drawn inside held vessels, remade when the level changes. */
    private static Allay shown;

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack ps, MultiBufferSource buffers,
            int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        // The vessel block.
        mc.getBlockRenderer().renderSingleBlock(
                ModContent.ALLAY_VESSEL.get().defaultBlockState(),
                ps, buffers, light, overlay, ModelData.EMPTY, null);
        ModelParts.draw(ps, buffers, light, overlay, CordRenderer.VESSEL_LID);
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // tag is null only when the stack carries no block-entity data.
        CompoundTag tag = data == null ? null : data.copyTag();
        // With no stored allay or no loaded level, only the empty vessel and lid are drawn.
        if (tag == null || !tag.contains("Allay") || mc.level == null) {
            return;
        }
        // The cached allay is tied to the level it was made in, so a world or dimension change
        // makes a fresh one.
        if (shown == null || shown.level() != mc.level) {
            shown = EntityType.ALLAY.create(mc.level);
        }
        // If create gives null, the allay is skipped this frame and tried again on the next.
        if (shown == null) {
            return;
        }
        // Wrapping the game time keeps the float small enough that the partial tick still counts:
        // game time 250037 with partial tick 0.4 gives 50037.4.
        float time = mc.level.getGameTime() % 100_000L + mc.getTimer().getGameTimeDeltaPartialTick(false);
        shown.tickCount = (int) time;
        // A stored Power of half MAX_POWER gives 0.5; a missing "Power" key reads as 0, so the
        // allay is drawn as a grey husk.
        float power = Math.max(0f, Math.min(1f, tag.getInt("Power") / (float) AllayVesselBlockEntity.MAX_POWER));
        ps.pushPose();
        // Unlike the placed vessel, no up-and-down bob is added here.
        ps.translate(0.5, 0.3, 0.5);
        ps.scale(0.75f, 0.75f, 0.75f);
        // In the GUI the allay holds a fixed 200° turn so the icon stays still; elsewhere it spins
        // 1.5° per tick.
        ps.mulPose(Axis.YP.rotationDegrees(context == ItemDisplayContext.GUI ? 200f : -(time * 1.5f) % 360f));
        AllayVesselRenderer.drawAllay(shown, time, mc.getTimer().getGameTimeDeltaPartialTick(false), power, light, ps, buffers);
        ps.popPose();
    }
}
