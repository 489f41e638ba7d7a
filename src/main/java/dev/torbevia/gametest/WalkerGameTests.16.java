package dev.torbevia.gametest;

import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.KineticWalkerCoreBlockEntity;
import dev.torbevia.content.SimpleFacingBlock;
import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.LegRuntime;
import dev.torbevia.walker.TerrainProbe;
import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * In-world game tests for walkers.
 */
@GameTestHolder("let_it_walk")
@PrefixGameTestTemplate(false)
public final class WalkerGameTests {

    // ------------------------------------------------------------ helpers

    /** Mean horizontal distance of the grounded feet from {@code centre}. */
    private static double footSpread(WalkerCoreBlockEntity core, Vec3 centre) {
        double sum = 0.0;
        int n = 0;
        for (LegRuntime leg : core.legs) {
            if (!leg.grounded) {
                continue;
            }
            sum += Math.hypot(leg.anchor.x - centre.x, leg.anchor.z - centre.z);
            n++;
        }
        // With no grounded legs this returns 0, so a result of 0 can also mean that nothing is
        // planted.
        return n == 0 ? 0.0 : sum / n;
    }

    /** Number of walking legs that are grounded and in stance. */
    private static int planted(WalkerCoreBlockEntity core) {
        int n = 0;
        for (LegRuntime leg : core.walking()) {
            if (leg.grounded && leg.state == LegRuntime.State.STANCE) {
                n++;
            }
        }
        return n;
    }

    /** Forces (or releases) the chunks around the pad and along the walking direction. */
    private static void forceChunks(ServerLevel level, BlockPos pad, boolean force) {
        // Block coordinates become chunk coordinates by shifting right 4, which floors negatives
        // too: x = -45 gives chunk -3. The range is ±40 blocks on X and -40 to +130 blocks on Z.
        for (int cx = (pad.getX() - 40) >> 4; cx <= (pad.getX() + 40) >> 4; cx++) {
            for (int cz = (pad.getZ() - 40) >> 4; cz <= (pad.getZ() + 130) >> 4; cz++) {
                level.setChunkForced(cx, cz, force);
            }
        }
    }

    /** The first sub-level near the pad that carries a walker core, if any. */
    @Nullable
    private static SubLevel find(GameTestHelper h, BlockPos pad) {
        // Returns the first match in iteration order, even if more than one sub-level carries a
        // core.
        BoundingBox3d box = new BoundingBox3d(pad.getX() - 30, pad.getY() - 4, pad.getZ() - 30, pad.getX() + 30,
                pad.getY() + 40, pad.getZ() + 140);
        for (SubLevel s : Sable.HELPER.getAllIntersecting(h.getLevel(), box)) {
            if (WalkerTracker.coreOf(s) != null) {
                return s;
            }
        }
        return null;
    }

    /** Kicks the creative motor in front of the core if it has a speed set but is not turning. */
    private static void startMotor(ServerLevel level, WalkerCoreBlockEntity core) {
        if (level.getBlockEntity(core.getBlockPos()
                .relative(core.getBlockState().getValue(SimpleFacingBlock.FACING))) instanceof CreativeMotorBlockEntity motor
                && (motor.getSpeed() == 0.0F && motor.generatedSpeed.getValue() != 0)) {
            motor.updateGeneratedRotation();
        }
    }

    private static WalkerCoreBlockEntity hubOf(WalkerCoreBlockEntity core) {
        return core instanceof AllayVesselBlockEntity v && v.bigCordHub() != null ? v.bigCordHub() : core;
    }

    @Nullable
    private static WalkerCoreBlockEntity core(ServerLevel level, SubLevel sub) {
        BlockPos pos = WalkerTracker.coreOf(sub);
        return pos != null ? WalkerCoreBlockEntity.at(level, pos) : null;
    }

    private static KineticWalkerCoreBlockEntity kinetic(ServerLevel level, WalkerCoreBlockEntity core) {
        // Throws ClassCastException if the block entity at the core's position is not kinetic.
        return (KineticWalkerCoreBlockEntity) level.getBlockEntity(core.getBlockPos());
    }

    private static Vec3 position(SubLevel sub) {
        Vector3d p = sub.logicalPose().position();
        return new Vec3(p.x(), p.y(), p.z());
    }

    /** Heading of the sub-level's local +X axis around the vertical. */
    private static double yaw(SubLevel sub) {
        Vector3d x = sub.logicalPose().orientation().transform(new Vector3d(1.0, 0.0, 0.0));
        // Positive when local +X turns from world +X toward -Z. An axis mapped to (0, 0, -1) gives
        // atan2(1, 0) = pi/2.
        return Math.atan2(-x.z, x.x);
    }

    private static double heightAboveGround(ServerLevel level, SubLevel sub) {
        Vec3 c = position(sub);
        TerrainProbe.Ground g = TerrainProbe.down(level, c, 40.0, sub);
        // Returns 0 when no ground is found within 40 blocks below the centre.
        return g == null ? 0.0 : c.y - g.point().y;
    }

    /** Pitch of the {@code forward} axis below horizontal, in radians. */
    private static double noseDown(SubLevel sub, Direction forward) {
        Vector3d f = sub.logicalPose().orientation()
                .transform(new Vector3d(forward.getStepX(), 0.0, forward.getStepZ()));
        // Clamped because rounding can push the component just past ±1, where asin returns NaN.
        return Math.asin(Math.max(-1.0, Math.min(1.0, -f.y)));
    }

    /** Angle between the sub-level's up axis and world up, in radians. */
    private static double lean(SubLevel sub) {
        Vector3d up = sub.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0));
        // Same clamp as noseDown; acos of a value just over 1 would return NaN.
        return Math.acos(Math.max(-1.0, Math.min(1.0, up.y)));
    }

    /** Wraps an angle into [-pi, pi]. */
    private static double wrap(double a) {
        // Loops rather than a single step, so any multiple of 2*pi is removed: 3.5*pi becomes
        // 1.5*pi, then -0.5*pi.
        while (a > Math.PI) {
            a -= 2 * Math.PI;
        }
        while (a < -Math.PI) {
            a += 2 * Math.PI;
        }
        return a;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
