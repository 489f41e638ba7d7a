package dev.torbevia.client;

import com.simibubi.create.AllSpecialTextures;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Outlines the mount plate under the crosshair while the player holds a foot or the leg positioner
 * and the plate can take that use.
 */
public final class MountOutlineClient {

    /** One outline slot; only the plate under the crosshair ever shows. */
    private static final Object OUTLINE = new Object();

    private MountOutlineClient() {}

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is outlined without a player and level, or while a screen is open.
        if (mc.player == null || mc.level == null || mc.screen != null) return;

        boolean foot = mc.player.isHolding(ModContent.JET_FOOT_ITEM.get())
                || mc.player.isHolding(ModContent.CLIMBING_FOOT_ITEM.get());
        boolean positioner = mc.player.isHolding(ModContent.LEG_POSITIONER.get());
        if (!foot && !positioner) return;
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;

        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof JetMountBlock)) return;
        if (!(mc.level.getBlockEntity(hit.getBlockPos()) instanceof JetMountBlockEntity mount)) return;

        // A foot goes on an empty plate, the positioner works on a plate that has something attached.
        boolean empty = mount.attachment() == JetMountBlockEntity.Attachment.NONE;
        // If a foot and the positioner are both held, the positioner's rule applies and the plate
        // must be occupied.
        if (positioner ? empty : !empty) return;

        // The block's own shape, moved to its position.
        AABB plate = state.getShape(mc.level, hit.getBlockPos())
                .bounds().move(hit.getBlockPos());
        // The same key every tick, so looking at another plate moves the one box rather than
        // adding a second.
        Outliner.getInstance()
                .showAABB(OUTLINE, plate)
                .colored(0xA7A7A7)
                .lineWidth(1 / 16f)
                .withFaceTexture(AllSpecialTextures.SELECTION);
    }
}
