package dev.torbevia.demo;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;

import dev.torbevia.ModContent;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.walker.BuiltLegAssembler;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Instant-build demo walkers for creative testing. Each type places a jointed rig of
 * Klaxium casing with a walker core, seat and pilot controls, plus a Create creative
 * motor driving the core.
 */
public final class DemoWalkers {
    /** Speed (RPM) of the bundled demo motors. */
    public static final int DEMO_RPM = 128;

    public enum Type {
        BUILT_SPIDER,       // three-pair jointed arachnid
        BUILT_JET_SPIDER,   // the spider on jet feet, with a lava tank
        BUILT_CLIMB_SPIDER, // the spider on climbing feet
        BUILT_ATAT,         // high quadruped: joint columns, armoured body, glass cockpit, chin
        BUILT_TENTACLE,     // quadruped with many-jointed legs
        BUILT_BIPED,        // long-legged two-legged walker
        BUILT_GIANT,        // tall biped with a long-legged stance, armoured pod and arms
        BUILT_GIANT_WIDE,   // the Giant with a wide stance
        BUILT_GIANT_SWIVEL, // the Giant whose hips are leg-swivels
        BUILT_LONG_LEGS;    // quadruped with long multi-jointed legs

        /**
         * Locale.ROOT keeps the lowercase id the same whatever the server's default locale is.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private DemoWalkers() {
    }

    /** Overworld: surface at the chunk's motion-blocking (leaf-ignoring) top. */
    public static Component build(ServerLevel level, BlockPos at, Direction facing, Type type) {
        // The shown groundY comes from the MOTION_BLOCKING_NO_LEAVES heightmap, so leaves are
        // ignored and the rig can stand under a tree canopy.
        level.getChunkAt(at); // load the chunk so the heightmap is available
        return build(level, at, facing, type,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ()));
    }

    /** Any dimension/height: build immediately above {@code groundY}. */
    public static Component build(ServerLevel level, BlockPos at, Direction facing, Type type, int groundY) {
        return BuiltLegAssembler.assemble(level, place(level, at, facing, type, groundY));
    }

    /**
     * Places a demo walker (rig + core + creative motor) without assembling it.
     * Returns the core pos.
     */
    public static BlockPos place(ServerLevel level, BlockPos at, Direction facing, Type type, int groundY) {
        // Only the x and z of at are used; its own Y is replaced by groundY.
        Builder b = new Builder(level, new BlockPos(at.getX(), groundY, at.getZ()), facing);
        BlockState klaxium = ModContent.KLAXIUM_CASING.get().defaultBlockState();
        BlockState glass = Blocks.GLASS.defaultBlockState();
        switch (type) {
            case BUILT_SPIDER, BUILT_JET_SPIDER, BUILT_CLIMB_SPIDER -> {
                // base = groundY + 6, so the feet at u = -6 sit exactly at groundY.
                b.lift(6); // leg tips touch grade
                // clear() widens the box by one cell on every side and skips cells below ground,
                // so this empties r -8..8, f -6..6, from groundY up to u = 4.
                b.clear(-7, 7, -6, 3, -5, 5); // airspace: undergrowth cannot block the legs
                b.box(-2, 2, 0, 0, -4, 4, klaxium); // hull
                // Three leg pairs along the hull, at f = -3, 0 and 3; the hull spans f -4..4.
                for (int f : new int[]{-3, 0, 3}) {
                    for (int side : new int[]{1, -1}) {
                        Direction outward = side > 0 ? b.right : b.right.getOpposite();
                        b.joint(2 * side, -1, f, true, Direction.DOWN); // swivel: the hip
                        b.joint(2 * side, -2, f, false, outward); // hinge: the knee
                        // Thigh cells at r = ±3..±5, between the knee at ±2 and the ankle at ±6.
                        for (int k = 3; k <= 5; k++) b.log(k * side, -2, f, outward.getAxis());
                        b.joint(6 * side, -2, f, false, Direction.DOWN); // hinge: the ankle
                        for (int u = -3; u >= -5; u--) b.log(6 * side, u, f, Direction.Axis.Y);
                        // Foot block depends on the spider variant.
                        b.set(6 * side, -6, f,
                                (type == Type.BUILT_JET_SPIDER ? ModContent.JET_FOOT.get()
                                        : type == Type.BUILT_CLIMB_SPIDER ? ModContent.CLIMBING_FOOT.get()
                                        : ModContent.LEG_FOOT.get()).defaultBlockState());
                    }
                }
                // core() also puts the motor at f = -1, so the seat at f = 0 is the next free cell
                // in front of it.
                b.core(0, 1, -2);
                b.seat(0, 1, 0);
                b.controls(0, 1, 1);
                // Behind the core at f = -3, so the tank does not take the motor's cell.
                if (type == Type.BUILT_JET_SPIDER) b.lavaTank(0, 1, -3); // lava fuel
            }
            case BUILT_ATAT -> {
                b.lift(12);
                // Lower bound u = -12 plus the one-cell margin reaches below ground, but clear()
                // never removes cells under groundY.
                b.clear(-3, 3, -12, 4, -4, 6); // airspace: undergrowth cannot block the legs
                b.box(-2, 2, 0, 2, -3, 3, klaxium); // broad armoured body
                b.box(-1, 1, 1, 2, 4, 5, klaxium); // chin
                // Placed after the chin box, so glass replaces the chin's top front row (u = 2, f
                // = 5).
                b.box(-1, 1, 2, 2, 5, 5, glass); // cockpit
                for (int f : new int[]{-2, 2}) {
                    for (int r : new int[]{-2, 2}) {
                        b.joint(r, -1, f, false, Direction.DOWN); // hip
                        for (int u = -2; u >= -5; u--) b.set(r, u, f, klaxium); // column
                        b.joint(r, -6, f, false, Direction.DOWN); // hinge: knee
                        for (int u = -7; u >= -10; u--) b.set(r, u, f, klaxium);
                        b.set(r, -11, f, ModContent.LEG_FOOT.get().defaultBlockState());
                    }
                }
                b.box(-2, -2, 3, 3, -3, 3, klaxium); // side spurs
                b.box(2, 2, 3, 3, -3, 3, klaxium);
                // The body fills u 0..2, so the core, motor (f = -1), seat and controls sit on top
                // at u = 3.
                b.core(0, 3, -2);
                b.seat(0, 3, 1);
                b.controls(0, 3, 2);
            }
            case BUILT_TENTACLE -> {
                b.lift(9);
                b.clear(-3, 3, -9, 3, -3, 3); // airspace: undergrowth cannot block the legs
                b.box(-2, 2, 0, 0, -2, 2, klaxium);
                for (int f : new int[]{-2, 2}) {
                    for (int r : new int[]{-2, 2}) {
                        // Joints at u -1, -3, -5, -7 and shanks at -2, -4, -6, -8; the foot at u =
                        // -9 then meets groundY after lift(9).
                        for (int k = 0; k < 4; k++) { // hinge, then shank, every two cells
                            b.joint(r, -1 - 2 * k, f, false, Direction.DOWN);
                            b.log(r, -2 - 2 * k, f, Direction.Axis.Y);
                        }
                        b.set(r, -9, f, ModContent.LEG_FOOT.get().defaultBlockState());
                    }
                }
                b.core(0, 1, -2);
                b.seat(0, 1, 0);
                b.controls(0, 1, 1);
            }
            case BUILT_BIPED -> {
                b.lift(12);
                b.clear(-3, 3, -12, 4, -3, 3); // airspace: undergrowth cannot block the legs
                b.box(-2, 2, 0, 2, -1, 1, klaxium); // hip girdle
                for (int r : new int[]{-2, 2}) {
                    b.joint(r, -1, 0, false, Direction.DOWN);
                    for (int u = -2; u >= -5; u--) b.set(r, u, 0, klaxium);
                    b.joint(r, -6, 0, false, Direction.DOWN);
                    for (int u = -7; u >= -10; u--) b.set(r, u, 0, klaxium);
                    b.set(r, -11, 0, ModContent.LEG_FOOT.get().defaultBlockState());
                }
                b.core(0, 3, -1);
                // Offset to r = -1 because the motor from core() takes (0, 3, 0).
                b.seat(-1, 3, 0);
                b.controls(0, 3, 1);
            }
            case BUILT_GIANT -> {
                // Leg: hip u -1, thigh -2..-11, knee -12, shank -13..-21, foot -22, which is
                // groundY after lift(22).
                b.lift(22);
                b.clear(-6, 6, -23, 12, -3, 3); // airspace: trees cannot block the tall rig
                b.box(-3, 3, 0, 4, -2, 2, klaxium); // armoured pod
                b.box(-2, 2, 5, 10, -1, 1, klaxium); // upper body
                for (int r : new int[]{-2, 2}) {
                    b.joint(r, -1, 0, false, Direction.DOWN); // hip
                    for (int u = -2; u >= -11; u--) b.set(r, u, 0, klaxium); // thigh
                    b.joint(r, -12, 0, false, Direction.DOWN); // knee
                    for (int u = -13; u >= -21; u--) b.set(r, u, 0, klaxium); // long shank
                    b.set(r, -22, 0, ModContent.LEG_FOOT.get().defaultBlockState());
                }
                for (int side : new int[]{1, -1}) { // arms
                    Direction outward = side > 0 ? b.right : b.right.getOpposite();
                    // The shoulder hinge is right next to the upper body's edge (r = ±2) and
                    // points outward.
                    b.joint(3 * side, 9, 0, false, outward);
                    b.set(4 * side, 9, 0, klaxium);
                    // The arm column runs u 9..1 at r = ±5, then the elbow hinge at u = 0 points
                    // down into the forearm.
                    for (int u = 9; u >= 1; u--) b.set(5 * side, u, 0, klaxium);
                    b.joint(5 * side, 0, 0, false, Direction.DOWN);
                    for (int u = -1; u >= -5; u--) b.set(5 * side, u, 0, klaxium);
                }
                // The upper body reaches u = 10, so the core sits on top at u = 11; the seat moves
                // to r = -1 because the motor takes (0, 11, 0).
                b.core(0, 11, -1);
                b.seat(-1, 11, 0);
                b.controls(0, 11, 1);
            }
            case BUILT_GIANT_WIDE, BUILT_GIANT_SWIVEL -> {
                boolean swivelHips = type == Type.BUILT_GIANT_SWIVEL;
                // One higher than BUILT_GIANT so the foot at u = -23 meets groundY.
                b.lift(23);
                b.clear(-7, 7, -24, 12, -3, 3); // airspace: trees cannot block the tall rig
                b.box(-3, 3, 0, 4, -2, 2, klaxium);
                b.box(-2, 2, 5, 10, -1, 1, klaxium);
                for (int side : new int[]{1, -1}) {
                    int x = 2 * side; // hip socket two blocks out
                    int foot;
                    int u = -1;
                    // Post-decrement: with swivel hips the swivel is at u = -1 and the hinge at u
                    // = -2; without them the hinge is at u = -1.
                    if (swivelHips) b.joint(x, u--, 0, true, Direction.DOWN); // swivel hip socket
                    b.joint(x, u, 0, false, Direction.DOWN); // hinge hip + thigh
                    if (swivelHips) {
                        // The thigh starts one below the hinge and always ends at u = -12, so the
                        // knee at -13 lines up in both variants.
                        for (u--; u >= -12; u--) b.set(x, u, 0, klaxium);
                        foot = x;
                    } else {
                        for (u--; u >= -6; u--) b.set(x, u, 0, klaxium);
                        // This cell links the inner column at r = ±2 to the outer column at r =
                        // ±4; both include u = -6, so the three cells form one continuous run.
                        b.set(3 * side, -6, 0, klaxium); // one-block crossover to plant four blocks out
                        for (u = -6; u >= -12; u--) b.set(4 * side, u, 0, klaxium);
                        foot = 4 * side;
                    }
                    b.joint(foot, -13, 0, false, Direction.DOWN); // knee
                    for (u = -14; u >= -22; u--) b.set(foot, u, 0, klaxium); // shank
                    b.set(foot, -23, 0, ModContent.LEG_FOOT.get().defaultBlockState());
                }
                b.core(0, 11, -1);
                b.seat(-1, 11, 0);
                b.controls(0, 11, 1);
            }
            case BUILT_LONG_LEGS -> {
                // Each leg uses five groups of joint plus two casing cells: u -1..-15, and the
                // foot lands at u = -16 = groundY.
                b.lift(16);
                b.clear(-4, 4, -16, 4, -4, 4); // airspace: undergrowth cannot block the legs
                b.box(-3, 3, 0, 2, -3, 3, klaxium);
                for (int f : new int[]{-3, 3}) {
                    for (int r : new int[]{-3, 3}) {
                        int u = -1;
                        for (int k = 0; k < 5; k++) { // hinge, shank, shank...
                            b.joint(r, u--, f, false, Direction.DOWN);
                            for (int c = 0; c < 2; c++) b.set(r, u--, f, klaxium);
                        }
                        b.set(r, u, f, ModContent.LEG_FOOT.get().defaultBlockState());
                    }
                }
                b.core(0, 3, -1);
                b.seat(-1, 3, 0);
                b.controls(0, 3, 1);
            }
        }
        // The motor is one cell ahead of the core (see core()). Every case must call core(), or
        // corePos stays null and this line throws.
        if (level.getBlockEntity(b.corePos.relative(facing)) instanceof CreativeMotorBlockEntity motor) {
            motor.generatedSpeed.setValue(DEMO_RPM);
        }
        return b.corePos;
    }

    /** Ground-relative build cursor: r = right offset, u = above base, f = forward. */
    private static final class Builder {
        final ServerLevel level;
        final BlockPos ground;
        final Direction facing;
        final Direction right;
        BlockPos base;
        BlockPos corePos;

        Builder(ServerLevel level, BlockPos ground, Direction facing) {
            this.level = level;
            this.ground = ground;
            this.facing = facing;
            // getClockWise works only for horizontal directions, so facing must be horizontal.
            this.right = facing.getClockWise();
            this.base = ground;
        }

        /**
         * Sets the height from ground rather than adding to it, so a second call replaces the
         * first.
         */
        void lift(int up) {
            this.base = ground.above(up);
        }

        BlockPos at(int r, int u, int f) {
            return base.relative(right, r).above(u).relative(facing, f);
        }

        void set(int r, int u, int f, BlockState state) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(at(r, u, f), state, Block.UPDATE_ALL);
        }

        /**
         * Both bounds on each axis are inclusive.
         */
        void box(int r0, int r1, int u0, int u1, int f0, int f1, BlockState state) {
            for (int r = r0; r <= r1; r++)
                for (int u = u0; u <= u1; u++)
                    for (int f = f0; f <= f1; f++) set(r, u, f, state);
        }

        /** Airspace ONLY: carves cells around the rig, never the ground it stands on. */
        void clear(int r0, int r1, int u0, int u1, int f0, int f1) {
            for (int r = r0 - 1; r <= r1 + 1; r++)
                for (int u = u0 - 1; u <= u1 + 1; u++)
                    for (int f = f0 - 1; f <= f1 + 1; f++) {
                        BlockPos p = at(r, u, f);
                        // Keeps the terrain at and below groundY even though the box widened by
                        // one reaches further down.
                        if (p.getY() >= ground.getY()) {
                            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        }
                    }
        }

        /** A leg joint (swivel or hinge) facing {@code towardsChild}. */
        void joint(int r, int u, int f, boolean swivel, Direction towardsChild) {
            var block = swivel ? ModContent.LEG_SWIVEL.get() : ModContent.LEG_HINGE.get();
            set(r, u, f, block.defaultBlockState()
                    .setValue(LegJointBlock.FACING, towardsChild));
        }

        /** A structural shank of Klaxium casing; the axis is not used. */
        void log(int r, int u, int f, Direction.Axis axis) {
            set(r, u, f, ModContent.KLAXIUM_CASING.get().defaultBlockState());
        }

        void core(int r, int u, int f) {
            set(r, u, f, ModContent.WALKER_CORE.get().defaultBlockState()
                    .setValue(SimpleFacingBlock.FACING, facing));
            // The motor goes at f + 1 with its FACING reversed, so it points back at the core.
            this.corePos = at(r, u, f);
            set(r, u, f + 1, AllBlocks.CREATIVE_MOTOR.get().defaultBlockState()
                    .setValue(DirectionalKineticBlock.FACING, facing.getOpposite()));
        }

        /** A Create fluid tank filled with 8 buckets of lava. */
        void lavaTank(int r, int u, int f) {
            set(r, u, f, AllBlocks.FLUID_TANK.get().defaultBlockState());
            // The block entity exists only after the setBlock above. The tank is filled only when
            // a fluid handler is found; any part of the 8,000 mB it does not accept is dropped.
            IFluidHandler tank = level.getCapability(Capabilities.FluidHandler.BLOCK, at(r, u, f), null);
            if (tank != null) {
                tank.fill(new FluidStack(Fluids.LAVA, 8_000), IFluidHandler.FluidAction.EXECUTE);
            }
        }

        void seat(int r, int u, int f) {
            set(r, u, f, AllBlocks.SEATS.get(DyeColor.RED).getDefaultState());
        }

        void controls(int r, int u, int f) {
            set(r, u, f, ModContent.PILOT_CONTROLS.get().defaultBlockState()
                    .setValue(SimpleFacingBlock.FACING, facing));
        }
    }
}
