/*
 * Sends each cord and link payload as the client would, and checks the server's effect on a
 * connector and a leg joint. Both ends must change together, items must be spent or refunded, and
 * the player must be told what happened. placePair, corded and linked build a fresh pair into the
 * hub and joint fields. hold resets the inventory, the hand item and the player's position before
 * each claim, since the handlers check the held item, reach and game mode. The refusal tests send
 * several bad claims in a row, then check that nothing changed: message count, default slack and
 * colour, and item counts.
 */
package dev.torbevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.content.CordAnchorItem;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.SimpleFacingBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The cord payloads, sent as the client sends them, and the claims they refuse. */
class CordPayloadsTest {
    private final StandIn game = Sandbox.game();
    private final ServerPlayer player = game.player;
    /**
     * Filled by placePair, which each test reaches through corded or linked before it uses these
     * fields.
     */
    private BlockEntity hub, joint;

    @Test
    void anchorSpinTurnsTheHeldAnchor() {
        // Only the held stack matters for a spin, so the position is arbitrary.
        hold(ModContent.CORD_ANCHOR_ITEM.get(), 1, BlockPos.ZERO);
        PacketDistributor.sendToServer(new AnchorSpinPayload());
        assertEquals(1, CordAnchorItem.spin(player.getMainHandItem()));
        // the main hand wins; with none there, the off hand's anchor turns
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModContent.CORD_ANCHOR_ITEM.get()));
        PacketDistributor.sendToServer(new AnchorSpinPayload());
        assertEquals(2, CordAnchorItem.spin(player.getMainHandItem()));
        assertEquals(0, CordAnchorItem.spin(player.getOffhandItem()));
        // Once the main hand holds a cord instead, the same packet turns the off-hand anchor, from
        // 0 to 1.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModContent.CORD.get()));
        PacketDistributor.sendToServer(new AnchorSpinPayload());
        assertEquals(1, CordAnchorItem.spin(player.getOffhandItem()));
    }

    @Test
    void cordLengthLengthensBothEndsAndShowsTheSlack() {
        corded();
        hold(ModContent.CORD.get(), 1, hub.getBlockPos());
        // Holding a cord lets the length packet change port 0. Both ends must show the same new
        // slack, and the player is sent the percentage the test expects for this request.
        PacketDistributor.sendToServer(new CordLengthPayload(hub.getBlockPos(), 0, 2));
        assertEquals(0.30f, CordLinks.slack(hub, 0), 1e-6);
        assertEquals(0.30f, CordLinks.slack(joint, 0), 1e-6);
        assertEquals("Cord length 24%", last());
    }

    @Test
    void cordDyeColoursBothEndsAndSpendsOneDye() {
        corded();
        hold(DyeItem.byColor(DyeColor.RED), 2, hub.getBlockPos());
        // The packet names the joint's end, yet the hub's end changes too, and only one of the two
        // dyes is used.
        PacketDistributor.sendToServer(new CordDyePayload(joint.getBlockPos(), 0));
        assertEquals(0xB02E26, CordLinks.colour(hub, 0));
        assertEquals(0xB02E26, CordLinks.colour(joint, 0));
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void cordCutCutsBothEndsAndRefundsACord() {
        corded();
        hold(ModContent.CORD.get(), 1, hub.getBlockPos());
        // Cutting from the hub clears both ports, and the refunded cord joins the one already
        // held, giving 2.
        PacketDistributor.sendToServer(new CordCutPayload(hub.getBlockPos(), 0));
        assertNull(CordLinks.cord(hub, 0));
        assertNull(CordLinks.cord(joint, 0));
        assertEquals(2, count(ModContent.CORD.get()));
    }

    @Test
    void linkJoinsPartsAndRemovesAmethystLinks() {
        linked();
        hold(ModContent.AMETHYST_KAMMERTON.get(), 1, hub.getBlockPos());
        // With a Kammerton in hand, the first packet ties the two linked ports with one shared
        // cord id. The identical packet sent again removes that link.
        PacketDistributor.sendToServer(new LinkPayload(false, hub.getBlockPos(), 0, joint.getBlockPos(), 0));
        UUID cord = CordLinks.cord(hub, 0);
        assertNotNull(cord);
        assertEquals(cord, CordLinks.cord(joint, 0));
        assertEquals("Linked", last());
        PacketDistributor.sendToServer(new LinkPayload(false, hub.getBlockPos(), 0, joint.getBlockPos(), 0));
        assertNull(CordLinks.cord(hub, 0));
        assertNull(CordLinks.cord(joint, 0));
        assertEquals("Link removed", last());
        // The true flag, with BlockPos.ZERO as the unused second point, takes the Amethyst Link
        // off the joint's port and returns it to the emptied inventory.
        PacketDistributor.sendToServer(new LinkPayload(true, joint.getBlockPos(), 0, BlockPos.ZERO, 0));
        assertFalse(CordLinks.linked(joint, 0));
        assertEquals(1, count(ModContent.AMETHYST_LINK.get()));
    }

    @Test
    void cordClaimsWithoutTheItemOutOfReachOrAsSpectatorAreRefused() {
        corded();
        BlockPos at = hub.getBlockPos();
        UUID cord = CordLinks.cord(hub, 0);
        hold(ModContent.CORD_ANCHOR_ITEM.get(), 1, at);
        // Counting messages now lets the end of this block prove that none of the refused claims
        // told the player anything.
        int told = player.messages.size();
        // A held anchor is the wrong item for all three of these packets.
        PacketDistributor.sendToServer(new CordLengthPayload(at, 0, 3));
        PacketDistributor.sendToServer(new CordCutPayload(at, 0));
        PacketDistributor.sendToServer(new CordDyePayload(at, 0));
        assertEquals(CordLinks.DEFAULT_SLACK, CordLinks.slack(joint, 0));
        // The colour stays at -1, as it was before any dye.
        assertEquals(-1, CordLinks.colour(joint, 0));

        hold(ModContent.CORD.get(), 1, at);
        // Standing 25.5 blocks east puts the player out of reach, so length and cut are both
        // refused.
        player.setPos(at.getX() + 25.5, at.getY(), at.getZ() + 0.5);
        PacketDistributor.sendToServer(new CordLengthPayload(at, 0, 3));
        PacketDistributor.sendToServer(new CordCutPayload(at, 0));
        assertEquals(CordLinks.DEFAULT_SLACK, CordLinks.slack(joint, 0));
        // This hold puts the player back beside the hub before the spectator attempt.
        hold(ModContent.CORD.get(), 1, at);
        player.setGameMode(GameType.SPECTATOR);
        PacketDistributor.sendToServer(new CordCutPayload(at, 0));
        player.setGameMode(GameType.SURVIVAL);
        // a port with no cord has no length to show
        PacketDistributor.sendToServer(new CordLengthPayload(at, 5, 3));
        assertEquals(cord, CordLinks.cord(joint, 0));
        assertEquals(told, player.messages.size());
        // Only the held cord remains, because no refused cut refunded one.
        assertEquals(1, count(ModContent.CORD.get()));

        // re-dyeing to the same colour spends no dye
        hold(DyeItem.byColor(DyeColor.RED), 2, at);
        // Two packets, but only the first spends a dye, so the 2 held become 1.
        PacketDistributor.sendToServer(new CordDyePayload(at, 0));
        PacketDistributor.sendToServer(new CordDyePayload(at, 0));
        assertEquals(1, player.getMainHandItem().getCount());
    }

    @Test
    void linkClaimsTheToolDoesNotAllowAreRefused() {
        linked();
        BlockPos a = hub.getBlockPos(), b = joint.getBlockPos();
        // an Amethyst Link alone only removes
        hold(ModContent.AMETHYST_LINK.get(), 1, a);
        // Holding only the Link, the packet removes the existing link but cannot create one, so
        // port 0 ends with no cord.
        PacketDistributor.sendToServer(new LinkPayload(false, a, 0, b, 0));
        assertNull(CordLinks.cord(hub, 0));
        hold(ModContent.AMETHYST_KAMMERTON.get(), 1, a);
        // a port without a link, and a point joined to itself
        CordLinks.setLinked(joint, 1, true);
        // The hub's port 1 has no link, and the next packet joins the joint to itself, so neither
        // packet ties anything.
        PacketDistributor.sendToServer(new LinkPayload(false, a, 1, b, 0));
        PacketDistributor.sendToServer(new LinkPayload(false, b, 0, b, 1));
        assertNull(CordLinks.cord(hub, 1));
        assertNull(CordLinks.cord(joint, 1));
        // two connectors never tie
        BlockPos c = a.east();
        // A second connector beside the hub, with port 0 linked, serves as the target.
        game.level.setBlock(c, ModContent.CONNECTOR_BLOCK.get().defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH), 3);
        CordLinks.setLinked(game.level.getBlockEntity(c), 0, true);
        PacketDistributor.sendToServer(new LinkPayload(false, a, 0, c, 0));
        assertNull(CordLinks.cord(hub, 0));
        assertEquals("These ports cannot be linked", last());
        // With an Amethyst Link in hand, the true flag takes the hub's link off and returns it,
        // which with the one held makes 2.
        hold(ModContent.AMETHYST_LINK.get(), 1, a);
        PacketDistributor.sendToServer(new LinkPayload(true, a, 0, BlockPos.ZERO, 0));
        assertFalse(CordLinks.linked(hub, 0));
        assertEquals(2, count(ModContent.AMETHYST_LINK.get()));
    }

    /** A connector and a leg joint two blocks apart, at a fresh spot. */
    private void placePair() {
        // The connector faces north and the joint sits two blocks east, so the two blocks do not
        // touch.
        BlockPos at = Sandbox.spot();
        game.level.setBlock(at, ModContent.CONNECTOR_BLOCK.get().defaultBlockState().setValue(SimpleFacingBlock.FACING, Direction.NORTH), 3);
        game.level.setBlock(at.east(2), ModContent.LEG_JOINT.get().defaultBlockState(), 3);
        hub = game.level.getBlockEntity(at);
        joint = game.level.getBlockEntity(at.east(2));
    }

    /** The pair tied by a cord, as the demo walkers tie them. */
    private void corded() {
        placePair();
        // Ties port 0 to port 0 directly, with no items or packets involved.
        CordLinks.connect(hub, 0, joint, 0);
    }

    /** The pair each holding an Amethyst Link on port 0. */
    private void linked() {
        placePair();
        CordLinks.setLinked(hub, 0, true);
        CordLinks.setLinked(joint, 0, true);
    }

    /** Empties the player's inventory, then puts n of the item in the main hand, the player two blocks from pos. */
    private void hold(ItemLike item, int n, BlockPos pos) {
        // Clearing first keeps the item counts and the hand check free of items left from earlier
        // steps.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, n));
        // Puts the player half a block into the column and 1.5 blocks north of the block's near
        // face, close enough for the reach checks.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() - 1.5);
    }

    /**
     * Adds up every stack of the item across all slots, so refunds that land outside the hand are
     * counted too.
     */
    private int count(Item item) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * The newest chat message sent to the player, as plain text.
     */
    private String last() {
        return player.messages.get(player.messages.size() - 1).getString();
    }
}
