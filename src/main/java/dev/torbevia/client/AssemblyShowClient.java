package dev.torbevia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.torbevia.walker.WalkerAssemblyShow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of the assembly show: highlights the parts of an assembled frame one after another, drawn as a tinted shell
 * over the blocks already standing where they are.
 */
public final class AssemblyShowClient {

    /**
     * The tick counter is a one-slot array so it can be bumped inside an otherwise fixed record.
     */
    private record Show(List<Set<BlockPos>> parts, int[] ticks) {}

    private static final List<Show> SHOWS = new ArrayList<>();

    private AssemblyShowClient() {}

    /** Parts in assembly order. */
    public static void show(List<List<BlockPos>> parts) {
        List<Set<BlockPos>> sets = new ArrayList<>();
        for (List<BlockPos> part : parts) {
            // Sets collapse duplicate positions and turn the neighbour checks in faces into direct
            // lookups.
            sets.add(new HashSet<>(part));
        }
        SHOWS.add(new Show(sets, new int[] {0}));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (SHOWS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the level drops every show.
            SHOWS.clear();
            return;
        }
        // While paused, shows keep their counter.
        if (mc.isPaused()) {
            return;
        }
        Iterator<Show> it = SHOWS.iterator();
        while (it.hasNext()) {
            // With the post-increment, a show is removed on the tick its counter was already 1, so
            // it lasts two client ticks.
            if (it.next().ticks[0]++ >= 1) {
                it.remove();
            }
        }
    }

    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || SHOWS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        PoseStack ps = Overlay.begin(event, false);
        mc.renderBuffers().bufferSource();
        VertexConsumer vc = Overlay.SHELL_BUFFERS.getBuffer(Overlay.SHELL);
        for (Show show : SHOWS) {
            int n = show.parts.size();
            for (int i = 0; i < n; i++) {
                // Stops at the first part not yet due, which relies on start times not falling as
                // i grows.
                if (WalkerAssemblyShow.startOf(i, n) > show.ticks[0]) {
                    break;
                }
                faces(vc, ps.last(), show.parts.get(i));
            }
        }
        Overlay.SHELL_BUFFERS.endBatch();
    }

    /** Every face of the part that does not touch another of its blocks, drawn a whisker proud so it never fights the
     * surface it lies on. */
    private static void faces(VertexConsumer vc, PoseStack.Pose p, Set<BlockPos> blocks) {
        for (BlockPos b : blocks) {
            for (Direction face : Direction.values()) {
                if (blocks.contains(b.relative(face))) {
                    continue;
                }
                Vec3 n = Vec3.atLowerCornerOf(face.getNormal());
                // 0.502 is half a block plus 0.002, so the shell sits just outside the face.
                Vec3 c = Vec3.atCenterOf(b).add(n.scale(0.502));
                Vec3 u = face.getAxis() == Direction.Axis.Y
                        ? new Vec3(0.502, 0, 0) : new Vec3(0, 0.502, 0);
                // v is n cross u, so u and v span the face. u lies along x for up and down faces
                // and along y otherwise, so it is never parallel to n. For the up face, v is (0,
                // 0, -0.502).
                Vec3 v = new Vec3(n.y * u.z - n.z * u.y, n.z * u.x - n.x * u.z, n.x * u.y - n.y * u.x);
                Overlay.face(vc, p, c.add(u).add(v), c.add(u).subtract(v), c.subtract(u).subtract(v), c.subtract(u).add(v),
                        n, Overlay.SOFT);
            }
        }
    }

    /** The edges of the part's outer surface, each drawn once, a whisker proud like the faces. */
    private static void outline(VertexConsumer vc, PoseStack.Pose p, Set<BlockPos> blocks) {
        for (BlockPos b : blocks) {
            for (Direction face : Direction.values()) {
                if (blocks.contains(b.relative(face))) {
                    continue;
                }
                for (Direction side : Direction.values()) {
                    if (side.getAxis() == face.getAxis()) {
                        continue;
                    }
                    BlockPos next = b.relative(side);
                    // A neighbour in the part with nothing in front of it carries this face on flat: no edge between them.
                    if (blocks.contains(next) && !blocks.contains(next.relative(face))) {
                        continue;
                    }
                    // Two free faces meeting share their seam, drawn once for the pair.
                    if (!blocks.contains(next) && face.ordinal() > side.ordinal()) {
                        continue;
                    }
                    edge(vc, p, b, face, side);
                }
            }
        }
    }

    private static void edge(VertexConsumer vc, PoseStack.Pose p, BlockPos b, Direction face, Direction side) {
        Direction.Axis along = third(face.getAxis(), side.getAxis());
        Vec3 c = Vec3.atCenterOf(b)
                .add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.502))
                .add(Vec3.atLowerCornerOf(side.getNormal()).scale(0.502));
        // Half-length 0.502 along the axis neither face nor side lies on, matching the shell's
        // overhang.
        Vec3 d = new Vec3(along == Direction.Axis.X ? 0.502 : 0, along == Direction.Axis.Y ? 0.502 : 0,
                along == Direction.Axis.Z ? 0.502 : 0);
        Overlay.line(vc, p, c.subtract(d), c.add(d), Overlay.DIM);
    }

    private static Direction.Axis third(Direction.Axis a, Direction.Axis b) {
        for (Direction.Axis x : Direction.Axis.values()) {
            if (x != a && x != b) {
                return x;
            }
        }
        return Direction.Axis.Y;
    }
}
