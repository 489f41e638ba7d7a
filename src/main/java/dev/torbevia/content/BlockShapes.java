/*
 * Builds a block's outline VoxelShape from its JSON model at run time. get keys a cache on the
 * model name and the two rotations. On a miss, build reads the element boxes through elements,
 * turns both corners of each box with turn, and joins the results with Shapes.or. The map is a
 * ConcurrentHashMap filled through computeIfAbsent, so each key is built once and the shape is
 * then shared.
 */
package dev.torbevia.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block outlines built from the element boxes of the block models, so an outline follows its model.
 * The models are read through the class loader, which the server has as well as the client.
 */
public final class BlockShapes {

    private BlockShapes() {}

    private static final String MODELS = "assets/let_it_walk/models/block/";

    /** Shapes by model and rotation, built once. */
    private static final Map<String, VoxelShape> CACHE = new ConcurrentHashMap<>();

    /**
     * The outline of {@code let_it_walk:block/<model>} turned like a blockstate variant: first
     * xRot, then yRot, in degrees (multiples of 90; y: north 0, east 90, south 180, west 270).
     * A model that cannot be read, or has no elements, gives a full block.
     */
    public static VoxelShape get(String model, int xRot, int yRot) {
        // The key joins the three values with slashes, for example "pilot_controls/0/90", so every
        // rotation of a model gets its own cached shape.
        return CACHE.computeIfAbsent(model + "/" + xRot + "/" + yRot, k -> build(model, xRot, yRot));
    }

    /** The outline of a model that faces north, turned in y to {@code facing} like its variant. */
    public static VoxelShape get(String model, int xRot, Direction facing) {
        // toYRot gives south 0, west 90, north 180 and east 270, and adding 180 moves that to the
        // variant numbering: east gives 270 + 180 = 450, which mod 360 is 90, and north gives 360,
        // which becomes 0.
        return get(model, xRot, ((int) facing.toYRot() + 180) % 360);
    }

    private static VoxelShape build(String model, int xRot, int yRot) {
        List<AABB> boxes = elements(model);
        if (boxes.isEmpty()) return Shapes.block();
        VoxelShape shape = Shapes.empty();
        for (AABB box : boxes) {
            // A turn can swap which corner is smaller on an axis (a y turn maps x to 1 - z), so
            // each axis below takes the min and the max of the two turned values.
            double[] a = turn(box.minX, box.minY, box.minZ, xRot, yRot);
            double[] b = turn(box.maxX, box.maxY, box.maxZ, xRot, yRot);
            shape = Shapes.or(shape, Shapes.box(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                    Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])));
        }
        return shape;
    }

    /**
     * The model's element boxes in block units. Element rotations are left out: an outline keeps
     * the unturned box. None when the model is missing or cannot be read.
     */
    private static List<AABB> elements(String model) {
        JsonObject json;
        // The path is MODELS plus the name plus ".json", for example
        // assets/let_it_walk/models/block/pilot_controls.json; try-with-resources closes the
        // stream on every exit.
        try (InputStream in = BlockShapes.class.getClassLoader().getResourceAsStream(MODELS + model + ".json")) {
            if (in == null) return List.of();
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
        if (!json.has("elements")) return List.of();
        List<AABB> out = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("elements")) {
            var from = e.getAsJsonObject().getAsJsonArray("from");
            var to = e.getAsJsonObject().getAsJsonArray("to");
            // Model coordinates are in sixteenths of a block, so dividing by 16 gives block units:
            // a from of [4, 0, 4] becomes 0.25, 0, 0.25.
            out.add(new AABB(from.get(0).getAsDouble() / 16, from.get(1).getAsDouble() / 16,
                    from.get(2).getAsDouble() / 16, to.get(0).getAsDouble() / 16,
                    to.get(1).getAsDouble() / 16, to.get(2).getAsDouble() / 16));
        }
        return out;
    }

    /**
     * Turns a point of the block (0..1) about the block centre as a variant rotation does: each
     * quarter turn in x takes the top to the north, each quarter turn in y takes the north to the east.
     */
    private static double[] turn(double x, double y, double z, int xRot, int yRot) {
        // floorMod wraps negative angles: -90 gives -1 quarter turns, taken as 3. Each x turn maps
        // (y, z) to (z, 1 - y), so the top point y 1, z 0.5 moves to y 0.5, z 0, the north face.
        for (int i = Math.floorMod(xRot / 90, 4); i > 0; i--) {
            double t = y;
            y = z;
            z = 1 - t;
        }
        // Each y turn maps (x, z) to (1 - z, x), so the north point x 0.5, z 0 moves to x 1, z
        // 0.5, the east face.
        for (int i = Math.floorMod(yRot / 90, 4); i > 0; i--) {
            double t = x;
            x = 1 - z;
            z = t;
        }
        return new double[] {x, y, z};
    }
}
