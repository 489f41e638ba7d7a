/*
 * Covers the limb and leg positioner tools from the client. Both players hold the same item and
 * face a target. A render frame lets the client find the pivot or joint under the view ray, and
 * click, scroll and tick events then start and end drags. The resulting payloads change the
 * server's leg joint and jet mount block entities. Every assertion reads the server side, so each
 * one shows a payload was sent and applied. putAway releases use, clears held keys and ticks once,
 * so no drag or ctrl state carries into the next test.
 */
package dev.torbevia.client;

import static dev.torbevia.client.ClientView.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.core.JointChain;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.BuiltLeg;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The positioners' client side sends the pose and aim payloads, and the server's blocks change. */
class PositionerClientTest {
    static final StandIn game = Sandbox.client();

    @AfterEach
    void putAway() {
        MC.options.keyUse.setDown(false);
        // HELD is a static set of pressed key codes; the ctrl added by the scroll test would
        // otherwise stay down.
        InputConstants.HELD.clear();
        ClientView.tick();
    }

    /** The same item in the main hand of both players. */
    static void hold(ItemStack stack) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The client gets its own copy, so each side's stack can change without showing on the
        // other.
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    /** Both players stand with their eyes at {@code eye}, looking at {@code target}. */
    static void look(Vec3 eye, Vec3 target) {
        // stand takes the feet position, so the eye height is subtracted: the player's own once it
        // exists, 1.62 before.
        ClientView.stand(game, eye.subtract(0, MC.player == null ? 1.62 : MC.player.getEyeHeight(), 0));
        Vec3 d = target.subtract(eye).normalize();
        for (var p : List.of(MC.player, game.player)) {
            // Yaw is atan2(−dx, dz) and pitch is asin(−dy), in degrees. Looking toward −x, d =
            // (−1,0,0), gives yaw 90; a target below gives a positive pitch.
            p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
            p.setXRot((float) Math.toDegrees(Math.asin(-d.y)));
        }
    }

    static boolean click(InputEvent.InteractionKeyMappingTriggered e) {
        NeoForge.EVENT_BUS.post(e);
        // Cancelled means a positioner handler took the click, so the game would not use or attack
        // with it.
        return e.isCanceled();
    }

    /**
     * The markers are picked during the after-level render, so a frame must come after each look
     * for a click to find a pivot.
     */
    static void frame() {
        Camera camera = new Camera();
        camera.setPosition(MC.player.getEyePosition());
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, camera, new DeltaTracker(0f), new Matrix4f()));
    }

    /** Where the markers place a pivot (1 the knee, 2 the ankle) of a leg at rest. */
    static Vec3 pivot(WalkerCoreBlockEntity core, ClientSubLevel sub, int leg, int i) {
        BuiltLeg b = core.legs.get(leg).built;
        // The chain is posed at its rest offsets, and row i of the forward result holds that
        // pivot's offset from the core block. It is placed in the plot at the core's corner and
        // then moved into world space by the client sub-level's logical pose.
        double[] p = new JointChain(b.restPivots, b.restAxes, b.restFoot, Math.toRadians(90)).forward(b.restOffsets, null)[i];
        return sub.logicalPose().transformPosition(Vec3.atLowerCornerOf(core.getBlockPos()).add(p[0], p[1], p[2]));
    }

    static int offset(WalkerCoreBlockEntity core, int leg, int joint) {
        // The joint's parentPlot locates its leg joint block on the server, whose rest offset is
        // returned.
        var at = BlockPos.containing(core.legs.get(leg).built.joints.get(joint).parentPlot);
        return ((LegJointBlockEntity) game.level.getBlockEntity(at)).restOffset();
    }

    @Test
    void draggingAnAnkleSendsTheLimbsPoseAndAPasteMirrorsItOntoTheOppositeLeg() {
        BlockPos spot = Sandbox.spot();
        StandaloneWalkers.buildSpider(game.level, spot, Direction.NORTH);
        WalkerCoreBlockEntity core = ClientView.core(game, spot);
        ClientView.stand(game, Vec3.atBottomCenterOf(spot));
        // The sub-level holding the core is copied to the client, with its pose, so the markers
        // appear where the legs are.
        ClientSubLevel sub = ClientView.copy(game, Sable.HELPER.getContaining(game.level, core.getBlockPos()));
        hold(new ItemStack(ModContent.LIMB_POSITIONER.get()));

        Vec3 ankle = pivot(core, sub, 0, 2), eye = ankle.add(3, 1.5, 0);
        look(eye, ankle);
        frame();
        MC.options.keyUse.setDown(true);
        // Use is held as well as posted, because the drag continues only while the key stays down.
        assertTrue(click(new InputEvent.InteractionKeyMappingTriggered(MC.options.keyUse, InteractionHand.MAIN_HAND)), "the click on a pivot is taken");
        // the view swings: the ankle follows the ray, and the pose goes out on release
        look(eye, ankle.add(0, 0, 1.2));
        // The frame after the swing drags the ankle along the new ray. Releasing use and ticking
        // sends the leg's pose.
        frame();
        MC.options.keyUse.setDown(false);
        ClientView.tick();
        int hip = offset(core, 0, 0);
        // Only leg 0's hip changed; leg 1 still reads 0.
        assertNotEquals(0, hip, "the hip swivels the ankle sideways");
        assertEquals(0, offset(core, 1, 0));

        // left click (on the knee, which the hip turns in place) copies leg 0's pose; a right click on
        // the opposite leg pastes it mirrored
        Vec3 knee = pivot(core, sub, 0, 1);
        look(knee.add(3, 1.5, 0), knee);
        frame();
        // Attack on a pivot copies that leg's pose.
        assertTrue(click(new InputEvent.InteractionKeyMappingTriggered(MC.options.keyAttack, InteractionHand.MAIN_HAND)));
        Vec3 other = pivot(core, sub, 1, 2);
        // The opposite leg is viewed from the west side. The pasted pose mirrors it: hip negated,
        // knee equal.
        look(other.add(-3, 1.5, 0), other);
        frame();
        click(new InputEvent.InteractionKeyMappingTriggered(MC.options.keyUse, InteractionHand.MAIN_HAND));
        assertEquals(-hip, offset(core, 1, 0));
        assertEquals(offset(core, 0, 1), offset(core, 1, 1));
    }

    @Test
    void scrollingOnAJointStepsItsRestAngle() {
        BlockPos spot = Sandbox.spot();
        game.level.setBlock(spot, ModContent.LEG_JOINT.get().defaultBlockState().setValue(LegJointBlock.FACING, Direction.DOWN), 3);
        LegJointBlockEntity joint = (LegJointBlockEntity) game.level.getBlockEntity(spot);
        look(Vec3.atCenterOf(spot.south(3)), Vec3.atCenterOf(spot));
        // look has created the players, so the copy into MC.level can run.
        ClientView.copy(game, spot, 0);
        ClientView.aim(spot, Direction.SOUTH);
        hold(new ItemStack(ModContent.LEG_POSITIONER.get()));
        // One tick updates what the positioner reads as aimed at, which the scroll handler then
        // uses.
        ClientView.tick();
        assertTrue(LegPositionerClient.aimingAtJoint());

        var up = new InputEvent.MouseScrollingEvent(1);
        NeoForge.EVENT_BUS.post(up);
        assertTrue(up.isCanceled(), "the hotbar does not scroll");
        // Scrolling up 1 with nothing else held gives a rest offset of 5.
        assertEquals(5, joint.restOffset());
        InputConstants.HELD.add(InputConstants.KEY_LCONTROL);
        // With ctrl held, a scroll of −2 takes the offset from 5 to 4.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(-2));
        assertEquals(4, joint.restOffset(), "one degree with ctrl");

        // out of the server's 10-block reach nothing changes
        look(Vec3.atCenterOf(spot.south(11)), Vec3.atCenterOf(spot));
        NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(1));
        // Out of the server's reach the offset stays at 4.
        assertEquals(4, joint.restOffset());
    }

    @Test
    void draggingWithTheLegPositionerOnAJetMountSwingsTheEngine() {
        BlockPos spot = Sandbox.spot();
        game.level.setBlock(spot, ModContent.JET_MOUNT.get().defaultBlockState(), 3);
        JetMountBlockEntity mount = (JetMountBlockEntity) game.level.getBlockEntity(spot);
        mount.setAttachment(JetMountBlockEntity.Attachment.JET);
        look(Vec3.atCenterOf(spot.south(3)), Vec3.atCenterOf(spot));
        ClientView.copy(game, spot, 0);
        ClientView.aim(spot, Direction.SOUTH);
        hold(new ItemStack(ModContent.LEG_POSITIONER.get()));
        MC.mouseHandler.setPos(100, 100);
        MC.options.keyUse.setDown(true);
        // Holding use over the mount grabs it; the click is cancelled instead of using the block.
        assertTrue(click(new InputEvent.InteractionKeyMappingTriggered(MC.options.keyUse, InteractionHand.MAIN_HAND)), "the mount is grabbed, not used");

        MC.mouseHandler.setPos(190, 55); // right 90 px, up 45 px: two steps right, one up
        ClientView.tick();
        // Steps are 40 px each. 90 px right is two steps with 10 left over and gives yaw −30; 45
        // px up is one step and gives pitch 15. Each step is 15 degrees, and moving right lowers
        // the yaw.
        assertEquals(-30, mount.yaw());
        assertEquals(15, mount.pitch());
        MC.mouseHandler.setPos(220, 55); // 30 px more, with the 10 left over: a third step
        ClientView.tick();
        assertEquals(-45, mount.yaw());

        MC.options.keyUse.setDown(false);
        // After release, one tick drops the grab, so the large move to 400,400 changes nothing.
        ClientView.tick();
        MC.mouseHandler.setPos(400, 400);
        ClientView.tick();
        assertEquals(-45, mount.yaw(), "let go");
        assertEquals(15, mount.pitch());
    }
}
