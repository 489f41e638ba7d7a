/*
 * Handles the Leg Positioner on the client when it is held in either hand. A tick handler
 * refreshes the aiming flag, shows an aim prompt when no joint is targeted, and otherwise outlines
 * the joint and puts its readout on the action bar. A scroll handler sends a JointPosePayload with
 * a signed step and tells PositionerRenderer which way the wheel turned. Both handlers find the
 * target through holding() and aimedJoint(). aimingAtJoint() reports the flag from the latest
 * tick.
 */
package dev.torbevia.client;

import com.simibubi.create.AllSpecialTextures;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.network.JointPosePayload;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Leg Positioner's client side: while it is in hand, the aimed joint gets an outline
 * and an angle readout, and the scroll wheel sends pose steps to the server.
 */
public final class LegPositionerClient {
    private LegPositionerClient() {}

    /**
     * The same key object is passed to the Outliner on every tick, so each call updates one
     * outline instead of adding another.
     */
    private static final Object OUTLINE = new Object();
    public static final int OUTLINE_COLOUR = 0xA7A7A7;
    public static final int TEXT_COLOUR = 0x878A8D;

    /** set each client tick: whether the held positioner is aimed at a joint */
    private static boolean aiming;

    static boolean holding(Minecraft mc) {
        return mc.player != null && (mc.player.getMainHandItem().is(ModContent.LEG_POSITIONER.get())
                || mc.player.getOffhandItem().is(ModContent.LEG_POSITIONER.get()));
    }

    /** The leg joint under the crosshair, if any. */
    private static @Nullable BlockPos aimedJoint(Minecraft mc) {
        // Returns null when there is no level or no hit, or when the hit is not a block; a block
        // hit counts only if that block is a LegJointBlock.
        if (mc.level == null || mc.hitResult == null || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return null;
        return mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof LegJointBlock
                ? hit.getBlockPos() : null;
    }

    public static boolean aimingAtJoint() {
        return aiming;
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // The flag is cleared first, so every early return leaves it false until a joint is aimed
        // at.
        aiming = false;
        if (!holding(mc) || mc.player == null || mc.level == null) return;

        BlockPos pos = aimedJoint(mc);
        aiming = pos != null;
        if (pos == null) {
            // The aim prompt is refreshed on the action bar only on game ticks divisible by 10.
            if (mc.level.getGameTime() % 10 == 0) mc.player.displayClientMessage(
                    Component.translatable("let_it_walk.positioner.aim").withStyle(ChatFormatting.GRAY), true);
            return;
        }

        Outliner.getInstance().showAABB(OUTLINE, new AABB(pos))
                .colored(OUTLINE_COLOUR)
                .lineWidth(1f / 16f)
                .withFaceTexture(AllSpecialTextures.SELECTION);

        if (mc.level.getBlockEntity(pos) instanceof LegJointBlockEntity joint) {
            // Only positive angles get an explicit plus sign: 5 shows as "+5", -5 keeps its own
            // minus sign, and 0 shows as "0".
            int angle = joint.restOffset();
            MutableComponent line = Component.empty()
                    .append(mc.level.getBlockState(pos).getBlock().getName().copy().withColor(TEXT_COLOUR))
                    .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("let_it_walk.positioner.angle", (angle > 0 ? "+" : "") + angle)
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable("let_it_walk.positioner.keys")
                            .withStyle(ChatFormatting.GRAY));
            // The swing status is shown only for joints in an arm: red when the joint is still,
            // green otherwise.
            if (joint.inArm()) line.append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.translatable(joint.still() ? "let_it_walk.positioner.swing_off"
                                    : "let_it_walk.positioner.swing_on")
                            .withStyle(joint.still() ? ChatFormatting.RED : ChatFormatting.GREEN));
            mc.player.displayClientMessage(line, true);
        }
    }

    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // The scroll is ignored while any screen is open, when the positioner is not held, or when
        // there is no vertical scroll.
        if (mc.screen != null || !holding(mc) || event.getScrollDeltaY() == 0) return;
        BlockPos pos = aimedJoint(mc);
        if (pos == null) return;
        // five degrees per notch, one with ctrl held
        int step = Screen.hasControlDown() ? 1 : 5;
        // The sign follows the wheel direction: scrolling up sends +5, or +1 with ctrl held, and
        // scrolling down sends -5 or -1.
        PacketDistributor.sendToServer(new JointPosePayload(pos, event.getScrollDeltaY() > 0 ? step : -step));
        PositionerRenderer.wheel(event.getScrollDeltaY() > 0);
        event.setCanceled(true); // keep the hotbar from scrolling
    }
}
