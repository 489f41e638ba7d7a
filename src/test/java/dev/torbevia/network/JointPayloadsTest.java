/*
 * Tests the server side of the positioner payloads by sending each one through
 * PacketDistributor.sendToServer, as a client would, and then reading back the joint or jet mount
 * block entity it should have changed. Each test places a block at a fresh Sandbox spot and then
 * calls hold. hold clears the player's inventory, puts a positioner in the main hand and stands
 * the player beside the target, so the tool and reach checks pass unless a test moves the player
 * or swaps the tool afterwards. Chat replies are read from the end of player.messages through
 * last.
 */
package dev.torbevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.JointMode;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.LimbMode;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.BuiltLeg;
import dev.torbevia.walker.BuiltLegAssembler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The positioner payloads, sent as the client sends them, and the claims they refuse. */
class JointPayloadsTest {
    /**
     * One game is shared through Sandbox, and player is taken from it when the test instance is
     * built, so every test drives that same player.
     */
    private final StandIn game = Sandbox.game();
    private final ServerPlayer player = game.player;

    @Test
    void jetMountAimTurnsTheAttachedEngine() {
        BlockPos pos = Sandbox.spot();
        game.level.setBlock(pos, ModContent.JET_MOUNT.get().defaultBlockState(), 3);
        // Using a jet foot on the top face of a freshly placed mount gives it the JET attachment,
        // and the aim payload needs an attachment to act on.
        Sandbox.use(player, new ItemStack(ModContent.JET_FOOT_ITEM.get()), pos, Direction.UP);
        JetMountBlockEntity mount = (JetMountBlockEntity) game.level.getBlockEntity(pos);
        assertEquals(JetMountBlockEntity.Attachment.JET, mount.attachment());
        hold(ModContent.LEG_POSITIONER.get(), pos);
        // Aim steps of 2 and -1 come back as yaw 30 and pitch -15, so one step is worth 15 degrees
        // on both axes.
        PacketDistributor.sendToServer(new JetMountAimPayload(pos, 2, -1));
        assertEquals(30, mount.yaw());
        assertEquals(-15, mount.pitch());
    }

    @Test
    void jointPoseNudgesTheRestAngle() {
        LegJointBlockEntity joint = joint(ModContent.LEG_HINGE.get());
        hold(ModContent.LEG_POSITIONER.get(), joint.getBlockPos());
        // A fresh joint starts at rest offset 0, and a nudge of -10 is inside the per-packet cap
        // tested below, so the offset lands exactly on -10.
        PacketDistributor.sendToServer(new JointPosePayload(joint.getBlockPos(), -10));
        assertEquals(-10, joint.restOffset());
    }

    @Test
    void jointStillTogglesAnArmJoint() {
        LegJointBlockEntity joint = joint(ModContent.LEG_HINGE.get());
        // The joint must be switched to arm mode first, because the refusal test shows that a
        // leg-mode joint ignores the still toggle.
        joint.setLimbMode(LimbMode.ARM);
        hold(ModContent.LIMB_POSITIONER.get(), joint.getBlockPos());
        PacketDistributor.sendToServer(new JointStillPayload(joint.getBlockPos()));
        assertTrue(joint.still());
        assertEquals("This arm holds still", last());
        // A second identical payload clears still again, so the payload flips the flag rather than
        // setting it.
        PacketDistributor.sendToServer(new JointStillPayload(joint.getBlockPos()));
        assertFalse(joint.still());
    }

    @Test
    void jointModeStepsTheLimbModeOrTheModalJointMode() {
        LegJointBlockEntity hinge = joint(ModContent.LEG_HINGE.get());
        hold(ModContent.LIMB_POSITIONER.get(), hinge.getBlockPos());
        // On a hinge, stepping 1 from the default limb mode LEG gives ARM, and the reply names the
        // new mode.
        PacketDistributor.sendToServer(new JointModePayload(hinge.getBlockPos(), 1));
        assertEquals(LimbMode.ARM, hinge.limbMode());
        assertEquals("Limb mode: Arm", last());

        LegJointBlockEntity modal = joint(ModContent.LEG_JOINT.get());
        hold(ModContent.LIMB_POSITIONER.get(), modal.getBlockPos());
        // A LEG_JOINT block answers the same payload by stepping its JointMode instead of its limb
        // mode; here a step of -3 from its default lands on SWIVEL.
        PacketDistributor.sendToServer(new JointModePayload(modal.getBlockPos(), -3));
        assertEquals(JointMode.SWIVEL, modal.jointMode());
        assertEquals("Joint mode: Swivel", last());
    }

    @Test
    void limbPoseSetsEveryJointOfTheLeg() {
        WalkerCoreBlockEntity core = spider();
        BuiltLeg leg = core.legs.get(1).built;
        List<Integer> degrees = new ArrayList<>();
        // Joint k asks for 10k - 20 degrees, so the first three joints get -20, -10 and 0. Every
        // joint gets a different angle, so a mix-up between two joints fails the check.
        for (int k = 0; k < leg.joints.size(); k++) degrees.add(10 * k - 20);
        // hold is given the player's own block, so the player stays near where spider put them,
        // shifted only by hold's offset, and within reach of the core.
        hold(ModContent.LIMB_POSITIONER.get(), game.player.blockPosition());
        // Leg index 1 selects core.legs.get(1), the same leg whose joints are counted above.
        PacketDistributor.sendToServer(new LimbPosePayload(core.getBlockPos(), 1, degrees));
        for (int k = 0; k < leg.joints.size(); k++) {
            // Each joint's block entity is found at the block that contains the joint's
            // parentPlot.
            LegJointBlockEntity joint = (LegJointBlockEntity) game.level.getBlockEntity(BlockPos.containing(leg.joints.get(k).parentPlot));
            // When the leg reports sharesBody(k), the angle is stored in the joint's second rest
            // offset; otherwise it goes to the first.
            assertEquals(10 * k - 20, leg.sharesBody(k) ? joint.restOffset2() : joint.restOffset(), "joint " + k);
        }
    }

    @Test
    void positionerClaimsWithoutTheToolOutOfReachOrOnTheWrongBlockAreRefused() {
        LegJointBlockEntity joint = joint(ModContent.LEG_HINGE.get());
        BlockPos pos = joint.getBlockPos();
        // With the limb positioner in hand, the pose payload is refused and the offset stays 0.
        hold(ModContent.LIMB_POSITIONER.get(), pos);
        PacketDistributor.sendToServer(new JointPosePayload(pos, 10));
        assertEquals(0, joint.restOffset());
        hold(ModContent.LEG_POSITIONER.get(), pos);
        // The correct tool, held 11.5 blocks east of the block, is out of reach, so both the pose
        // payload and the mode payload below are ignored.
        player.setPos(pos.getX() + 11.5, pos.getY(), pos.getZ() + 0.5);
        PacketDistributor.sendToServer(new JointPosePayload(pos, 10));
        assertEquals(0, joint.restOffset());
        PacketDistributor.sendToServer(new JointModePayload(pos, 1));
        assertEquals(LimbMode.LEG, joint.limbMode());
        // a leg joint is no arm: nothing to still
        hold(ModContent.LIMB_POSITIONER.get(), pos);
        PacketDistributor.sendToServer(new JointStillPayload(pos));
        assertFalse(joint.still());
        // a jet mount with nothing attached has nothing to aim
        BlockPos bare = Sandbox.spot();
        game.level.setBlock(bare, ModContent.JET_MOUNT.get().defaultBlockState(), 3);
        hold(ModContent.LEG_POSITIONER.get(), bare);
        PacketDistributor.sendToServer(new JetMountAimPayload(bare, 2, 2));
        // The mount is looked up only after the payload is sent, and its angles are still the
        // zeroes of a freshly placed mount.
        JetMountBlockEntity mount = (JetMountBlockEntity) game.level.getBlockEntity(bare);
        assertEquals(0, mount.yaw());
        assertEquals(0, mount.pitch());
    }

    @Test
    void oneSwingPerPacketIsCapped() {
        LegJointBlockEntity joint = joint(ModContent.LEG_HINGE.get());
        hold(ModContent.LEG_POSITIONER.get(), joint.getBlockPos());
        // A request of 40 degrees stops at 15 after one packet.
        PacketDistributor.sendToServer(new JointPosePayload(joint.getBlockPos(), 40));
        assertEquals(15, joint.restOffset());

        BlockPos pos = Sandbox.spot();
        game.level.setBlock(pos, ModContent.JET_MOUNT.get().defaultBlockState(), 3);
        // A climbing foot is attached here instead of a jet, and the aim below still takes effect,
        // so any attachment allows aiming.
        Sandbox.use(player, new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get()), pos, Direction.UP);
        hold(ModContent.LEG_POSITIONER.get(), pos);
        // Steps of 20 and -20 at 15 degrees each would give 300 and -300. The result of 180 and
        // -90 shows that yaw and pitch are bounded.
        PacketDistributor.sendToServer(new JetMountAimPayload(pos, 20, -20));
        JetMountBlockEntity mount = (JetMountBlockEntity) game.level.getBlockEntity(pos);
        assertEquals(180, mount.yaw());
        assertEquals(-90, mount.pitch());
    }

    @Test
    void limbPoseWithAWrongCountOrTooManyAnglesChangesNothing() {
        WalkerCoreBlockEntity core = spider();
        BuiltLeg leg = core.legs.get(0).built;
        hold(ModContent.LIMB_POSITIONER.get(), game.player.blockPosition());
        // This list has one angle more than leg 0 has joints.
        List<Integer> wrong = new ArrayList<>(Collections.nCopies(leg.joints.size() + 1, 30));
        PacketDistributor.sendToServer(new LimbPosePayload(core.getBlockPos(), 0, wrong));
        // Dropping one angle makes the count match, but the index core.legs.size() is one past the
        // last leg, so this payload is refused too.
        PacketDistributor.sendToServer(new LimbPosePayload(core.getBlockPos(), core.legs.size(), wrong.subList(1, wrong.size())));
        // 33 angles make the send throw, unlike the two payloads above, which are simply ignored.
        assertThrows(RuntimeException.class, () -> PacketDistributor.sendToServer(
                new LimbPosePayload(core.getBlockPos(), 0, Collections.nCopies(33, 30))));
        // Afterwards both rest offsets of every joint in leg 0 are still 0, so neither refused
        // payload changed anything.
        for (BuiltLeg.Joint j : leg.joints) {
            LegJointBlockEntity joint = (LegJointBlockEntity) game.level.getBlockEntity(BlockPos.containing(j.parentPlot));
            assertEquals(0, joint.restOffset());
            assertEquals(0, joint.restOffset2());
        }
    }

    /** A joint block on the floor at a fresh spot. */
    private LegJointBlockEntity joint(Block block) {
        BlockPos pos = Sandbox.spot();
        // Flag 3 notifies neighbours and clients, as a normal placement does.
        game.level.setBlock(pos, block.defaultBlockState(), 3);
        // The cast holds only for blocks whose block entity is a LegJointBlockEntity, such as the
        // hinge and joint blocks passed above.
        return (LegJointBlockEntity) game.level.getBlockEntity(pos);
    }

    /** The standalone spider, assembled and ticked once, with the player beside it. */
    private WalkerCoreBlockEntity spider() {
        BlockPos spot = Sandbox.spot();
        BlockPos at = StandaloneWalkers.placeSpider(game.level, spot, Direction.NORTH, false);
        // The walker id is read before assembly, because assembling lifts the core off this
        // position; the core is found again by id through linked.
        UUID id = WalkerCoreBlockEntity.at(game.level, at).walkerId();
        BuiltLegAssembler.assemble(game.level, at);
        // One tick runs between assembly and the lookup of the core.
        game.tick();
        // The player is placed 10 blocks south of the spot, close enough for the limb pose
        // payloads to be accepted.
        player.setPos(spot.getX() + 0.5, spot.getY(), spot.getZ() + 10.5);
        WalkerCoreBlockEntity core = WalkerCoreBlockEntity.linked(game.server, id);
        assertNotNull(core);
        assertFalse(core.legs.isEmpty());
        return core;
    }

    /** Empties the player's hands and puts the item in the main hand, the player two blocks from pos. */
    private void hold(ItemLike item, BlockPos pos) {
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // The player stands at the block's x centre and 1.5 blocks toward north of its z edge,
        // well inside reach. Tests that need a refusal move the player after this call.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
    }

    private String last() {
        // This throws if no message has been sent yet, so callers use it only after a payload that
        // replies.
        return player.messages.get(player.messages.size() - 1).getString();
    }
}
