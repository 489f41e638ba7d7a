/*
 * Places leg joints, claw feet and jet mount plates through the same use path a player takes, or
 * by setting block states directly. It then checks facing, locks, part shapes and attachments
 * through block states, block entities and the player's chat messages. Sneak-use with an empty
 * hand is the shared toggle: it locks or frees a joint base and pops a plate's attachment. standUp
 * resets both sneak and game mode after each test, because one test switches to creative and GAME
 * is shared by the whole class.
 */
package dev.torbevia.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.demo.DemoWalkers;
import dev.torbevia.demo.StandaloneWalkers;
import dev.torbevia.walker.LegRuntime;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Leg joints, feet and jet mount plates. */
class JointAndFootTest {
    static final StandIn GAME = Sandbox.game();

    @AfterEach
    void standUp() {
        GAME.player.setShiftKeyDown(false);
        GAME.player.setGameMode(GameType.SURVIVAL);
    }

    private static String lastMessage() {
        // Throws when no message exists; every caller uses it only after an action expected to
        // speak.
        return GAME.player.messages.get(GAME.player.messages.size() - 1).getString();
    }

    /**
     * Sneak is released straight after the use, so the next plain use in the same test is not read
     * as a sneak.
     */
    private static void sneakUse(ItemStack stack, BlockPos pos) {
        GAME.player.setShiftKeyDown(true);
        Sandbox.use(GAME.player, stack, pos, Direction.UP);
        GAME.player.setShiftKeyDown(false);
    }

    @Test
    void aPlacedJointFacesTheClickedFaceAndSneakUseLocksItsBase() {
        BlockPos floor = Sandbox.spot().below();
        Sandbox.use(GAME.player, new ItemStack(ModContent.LEG_JOINT_ITEM.get()), floor, Direction.UP);
        BlockPos joint = floor.above();
        assertEquals(Direction.UP, GAME.level.getBlockState(joint).getValue(LegJointBlock.FACING));
        LegJointBlockEntity be = (LegJointBlockEntity) GAME.level.getBlockEntity(joint);
        sneakUse(ItemStack.EMPTY, joint);
        // With the joint facing up, the base locks on the opposite face, down.
        assertEquals(Direction.DOWN, be.locked());
        assertEquals("Base fastened on the bottom", lastMessage());
        sneakUse(ItemStack.EMPTY, joint);
        assertNull(be.locked());
        assertEquals("Base loose", lastMessage());
    }

    @Test
    void aFreeJointTurnsTowardABlockPlacedBesideItUnlessLockedOrLeading() {
        BlockPos joint = Sandbox.spot();
        GAME.level.setBlock(joint, ModContent.LEG_JOINT.get().defaultBlockState().setValue(LegJointBlock.FACING, Direction.UP), 3);
        LegJointBlockEntity be = (LegJointBlockEntity) GAME.level.getBlockEntity(joint);
        // Using soul sand on the joint's east face puts a block east of it, and that neighbour
        // turns the joint east.
        Sandbox.use(GAME.player, new ItemStack(Items.SOUL_SAND), joint, Direction.EAST);
        assertEquals(Direction.EAST, GAME.level.getBlockState(joint).getValue(LegJointBlock.FACING));
        // the east block now leads from it, so a block to the west does not turn it back
        Sandbox.use(GAME.player, new ItemStack(Items.SOUL_SAND), joint, Direction.WEST);
        assertEquals(Direction.EAST, GAME.level.getBlockState(joint).getValue(LegJointBlock.FACING));
        // The east block is removed, but the facing stays east, so the swivel's lock is taken
        // relative to east.
        GAME.level.removeBlock(joint.east(), false);
        be.setJointMode(JointMode.SWIVEL);
        sneakUse(ItemStack.EMPTY, joint);
        assertEquals(Direction.WEST, be.locked(), "a swivel locks on the side behind its facing");
        Sandbox.use(GAME.player, new ItemStack(Items.SOUL_SAND), joint, Direction.NORTH);
        // A locked joint ignores the new north block and keeps facing east.
        assertEquals(Direction.EAST, GAME.level.getBlockState(joint).getValue(LegJointBlock.FACING));
    }

    @Test
    void aPositionerTogglesTheSwingOfArmJointsOnly() {
        BlockPos joint = Sandbox.spot();
        GAME.level.setBlock(joint, ModContent.LEG_JOINT.get().defaultBlockState(), 3);
        LegJointBlockEntity be = (LegJointBlockEntity) GAME.level.getBlockEntity(joint);
        ItemStack positioner = new ItemStack(ModContent.LIMB_POSITIONER.get());
        int told = GAME.player.messages.size();
        Sandbox.use(GAME.player, positioner, joint, Direction.UP);
        assertFalse(be.still());
        // For a plain leg joint, the positioner changes nothing and sends no message.
        assertEquals(told, GAME.player.messages.size(), "a leg joint takes no swing toggle");
        be.setInArm(true);
        Sandbox.use(GAME.player, positioner, joint, Direction.UP);
        assertTrue(be.still());
        assertEquals("This arm holds still", lastMessage());
        Sandbox.use(GAME.player, positioner, joint, Direction.UP);
        assertFalse(be.still());
        assertEquals("This arm swings as the walker walks", lastMessage());
    }

    @Test
    void theJetSpidersLegsStandOnJetsAndALegSavedWithoutItsFootKindReadsItOffTheFoot() {
        BlockPos at = Sandbox.spot();
        DemoWalkers.build(GAME.level, at, Direction.SOUTH, DemoWalkers.Type.BUILT_JET_SPIDER, at.getY());
        WalkerCoreBlockEntity core = Rigs.brainNear(at);
        assertEquals(6, core.legs.size());
        // All six legs of the built jet spider record a JET foot.
        for (LegRuntime leg : core.legs) assertEquals(LegFootBlock.Kind.JET, leg.built.footKind);
        CompoundTag saved = core.legs.get(0).save();
        // Removing footKind from the saved built tag gives a leg saved without its foot kind; load
        // must mark the kind unknown rather than guess it.
        saved.getCompound("built").remove("footKind");
        LegRuntime old = LegRuntime.load(saved);
        assertFalse(old.built.footKindKnown);
        // The loaded leg replaces the live one so the core's ticks act on it; three ticks are
        // enough for it to read the kind from the foot.
        core.legs.set(0, old);
        Sandbox.ticks(GAME, 3);
        assertTrue(old.built.footKindKnown);
        assertEquals(LegFootBlock.Kind.JET, old.built.footKind);
    }

    private static ClawFootBlock.Part part(BlockPos pos) {
        return GAME.level.getBlockState(pos).getValue(ClawFootBlock.PART);
    }

    @Test
    void clawFeetLaidSideBySideFuseIntoABigFoot() {
        BlockPos corner = Sandbox.spot();
        for (int i = 0; i < 4; i++) {
            // Index i maps to x = i % 2 and z = i / 2, giving (0,0), (1,0), (0,1), (1,1). Each
            // click on the top of the block below places a foot at corner level, so the parts read
            // NW, NE, SW, SE.
            Sandbox.use(GAME.player, new ItemStack(ModContent.CLAW_FOOT_ITEM.get()), corner.offset(i % 2, -1, i / 2), Direction.UP);
        }
        assertEquals(List.of(ClawFootBlock.Part.NW, ClawFootBlock.Part.NE, ClawFootBlock.Part.SW, ClawFootBlock.Part.SE),
                List.of(part(corner), part(corner.east()), part(corner.south()), part(corner.south().east())));
    }

    @Test
    void aLegStandingOnAFusedClawPadIsAsWideAsThePad() {
        BlockPos spot = Rigs.clickedSpider(StandaloneWalkers.Core.CONNECTOR, false);
        LegRuntime leg = Rigs.brainNear(spot).walking().get(0);
        BlockPos foot = leg.built.footBlockPlot();
        // Adding feet east, south and south-east of the leg's foot block makes that block the NW
        // corner of a 2x2.
        for (BlockPos p : List.of(foot.east(), foot.south(), foot.south().east()))
            GAME.level.setBlock(p, ModContent.CLAW_FOOT.get().defaultBlockState(), 3);
        assertEquals(ClawFootBlock.Part.NW, part(foot));
        Sandbox.ticks(GAME, 40);
        // A half-width of 1.0 is half of the two-block pad.
        assertEquals(1.0, leg.footHalf(GAME.level), "the ground is probed under the whole 2x2 pad");
    }

    @Test
    void nineClawFeetMakeAThreeByThreeThatRegroupsWhenOneBreaks() {
        BlockPos corner = Sandbox.spot();
        for (int i = 0; i < 9; i++) {
            GAME.level.setBlock(corner.offset(i % 3, 0, i / 3), ModContent.CLAW_FOOT.get().defaultBlockState(), 3);
        }
        assertEquals(ClawFootBlock.Part.X3_NW, part(corner));
        assertEquals(ClawFootBlock.Part.X3_C, part(corner.offset(1, 0, 1)));
        assertEquals(ClawFootBlock.Part.X3_SE, part(corner.offset(2, 0, 2)));
        BlockPos broken = corner.offset(2, 0, 2);
        GAME.level.getBlockState(broken).onDestroyedByPlayer(GAME.level, broken, GAME.player, true, GAME.level.getFluidState(broken));
        int grouped = 0;
        // Indexes 0 to 7 cover every cell of the 3x3 except offset (2, 0, 2), which was broken.
        for (int i = 0; i < 8; i++) {
            ClawFootBlock.Part p = part(corner.offset(i % 3, 0, i / 3));
            assertTrue(p.size < 3, p.name());
            if (p.size == 2) grouped++;
        }
        // No cell keeps a 3x3 part, and exactly four cells belong to the one new 2x2.
        assertEquals(4, grouped, "the eight left regroup into one 2x2 and four single feet");
    }

    @Test
    void aJetFootSitsInAPlateAndSneakUsePopsItBack() {
        BlockPos wall = Sandbox.spot();
        GAME.level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        Sandbox.use(GAME.player, new ItemStack(ModContent.JET_MOUNT_ITEM.get()), wall, Direction.NORTH);
        BlockPos plate = wall.relative(Direction.NORTH);
        // Clicking the stone's north face puts the plate north of it, facing north.
        assertEquals(Direction.NORTH, GAME.level.getBlockState(plate).getValue(JetMountBlock.FACING));
        JetMountBlockEntity mount = (JetMountBlockEntity) GAME.level.getBlockEntity(plate);
        ItemStack jet = new ItemStack(ModContent.JET_FOOT_ITEM.get());
        Sandbox.use(GAME.player, jet, plate, Direction.NORTH);
        assertEquals(JetMountBlockEntity.Attachment.JET, mount.attachment());
        // Fitting the jet consumes the one-item stack.
        assertTrue(jet.isEmpty());
        sneakUse(ItemStack.EMPTY, plate);
        assertEquals(JetMountBlockEntity.Attachment.NONE, mount.attachment());
        assertTrue(GAME.player.getInventory().contains(new ItemStack(ModContent.JET_FOOT_ITEM.get())));
        assertEquals("Attachment removed", lastMessage());
    }

    @Test
    void platesJoinInRunsOfThreeAFullPlateRefusesAndBreakingDropsTheAttachmentOutsideCreative() {
        BlockPos start = Sandbox.spot();
        for (int i = 0; i < 4; i++) {
            Sandbox.use(GAME.player, new ItemStack(ModContent.JET_MOUNT_ITEM.get()), start.offset(i, -1, 0), Direction.UP);
        }
        List<JetMountBlock.Shape> run = new java.util.ArrayList<>();
        // Plate i sits at start.east(i), since each was placed on the top of the block below it.
        for (int i = 0; i < 4; i++) run.add(GAME.level.getBlockState(start.east(i)).getValue(JetMountBlock.SHAPE));
        // Four plates in a row: the first three form a run and the fourth stands alone.
        assertEquals(List.of(JetMountBlock.Shape.LEFT, JetMountBlock.Shape.MIDDLE, JetMountBlock.Shape.RIGHT, JetMountBlock.Shape.SINGLE), run);
        Sandbox.use(GAME.player, new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get()), start, Direction.UP);
        Sandbox.use(GAME.player, new ItemStack(ModContent.JET_FOOT_ITEM.get()), start, Direction.UP);
        // A plate that already holds a climbing foot refuses the jet, so its attachment stays
        // SPIKE.
        assertEquals(JetMountBlockEntity.Attachment.SPIKE, ((JetMountBlockEntity) GAME.level.getBlockEntity(start)).attachment());
        breakAs(start);
        assertEquals(1, dropsOf(start, ModContent.CLIMBING_FOOT_ITEM.get().asItem()));
        Sandbox.use(GAME.player, new ItemStack(ModContent.CLIMBING_FOOT_ITEM.get()), start.east(), Direction.UP);
        GAME.player.setGameMode(GameType.CREATIVE);
        breakAs(start.east());
        assertEquals(0, dropsOf(start.east(), ModContent.CLIMBING_FOOT_ITEM.get().asItem()));
        // With the first two plates gone, the third plate starts the remaining run.
        assertEquals(JetMountBlock.Shape.LEFT, GAME.level.getBlockState(start.east(2)).getValue(JetMountBlock.SHAPE));
    }

    private static void breakAs(BlockPos pos) {
        // Breaks through the player path with willHarvest true, so the attachment drop depends on
        // the player's game mode: one drop in survival, none in creative.
        GAME.level.getBlockState(pos).onDestroyedByPlayer(GAME.level, pos, GAME.player, true, GAME.level.getFluidState(pos));
    }

    private static int dropsOf(BlockPos pos, net.minecraft.world.item.Item item) {
        // Counts only item entities inside the block's own cube that hold the given item.
        return GAME.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos), e -> e.getItem().is(item)).size();
    }
}
