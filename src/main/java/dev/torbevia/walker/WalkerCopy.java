/*
 * Rewrites the saved tags of a walker's core, joints and cord-carrying blocks while a Sable
 * schematic is written or placed. schematicCore and schematicJoint act only under a current
 * context of the requested type. schematicCore hands remapCore two functions built from that
 * context: one gives a body's new id and the other the shift of its plot. remapLeg applies both,
 * joint by joint and segment by segment. placedIds swaps cord, path, anchor and spirit ids for
 * fresh random ones, sharing one map per paste so every block names the same new id for the same
 * old one.
 */
package dev.torbevia.walker;

import dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps a copied walker its own. A core names its leg bodies by id and places its joints in
 * those bodies' plots; a copy's bodies have other ids and other plots, so the names and places
 * are rewritten as the copy is saved and placed. Cords and anchors get fresh ids on a paste, so
 * the copy's cords do not join the original's.
 */
public final class WalkerCopy {
    /** The fresh ids of one paste, shared by every block it places so both ends of a cord agree. */
    private static final Map<Object, Map<UUID, UUID>> PLACED_IDS = new WeakHashMap<>();

    private WalkerCopy() {}

    /** The core's tag while a schematic of {@code type} is being written or placed; otherwise nothing. */
    public static void schematicCore(CompoundTag coreTag, SubLevelSchematicSerializationContext.Type type) {
        var ctx = SubLevelSchematicSerializationContext.getCurrentContext();
        // Outside a schematic, or under one of the other type, the tag is left as it is.
        if (ctx == null || ctx.getType() != type) return;
        remapCore(coreTag, id -> shift(ctx, id), id -> mapped(ctx, id));
        // A placed schematic is a copy, not the walker it was saved from.
        if (type == SubLevelSchematicSerializationContext.Type.PLACE) freshCopy(coreTag);
    }

    /** A joint's tag under a schematic: its child body is renamed like the core's bodies. */
    public static void schematicJoint(CompoundTag jointTag, SubLevelSchematicSerializationContext.Type type) {
        var ctx = SubLevelSchematicSerializationContext.getCurrentContext();
        if (ctx == null || ctx.getType() != type || !jointTag.hasUUID("child")) return;
        UUID child = mapped(ctx, jointTag.getUUID("child"));
        // A child body the schematic did not carry is removed from the joint rather than left
        // naming the original's body.
        if (child != null) jointTag.putUUID("child", child);
        else jointTag.remove("child");
    }

    /** While a paste is placed: cord, path, anchor and spirit ids become the paste's own. */
    public static void placedIds(CompoundTag tag) {
        var ctx = SubLevelSchematicSerializationContext.getCurrentContext();
        if (ctx == null || ctx.getType() != SubLevelSchematicSerializationContext.Type.PLACE) return;
        // The map is keyed by the context object in a WeakHashMap, so one paste shares one map and
        // the entry can go once the context is no longer held.
        Map<UUID, UUID> fresh = PLACED_IDS.computeIfAbsent(ctx, k -> new HashMap<>());
        // Loops over a copy of the keys because the tag is written to inside the loop.
        for (String key : tag.getAllKeys().toArray(new String[0])) {
            // numbered matches names such as "cord0" or "cord12"; an id is replaced only where the
            // key really holds a UUID.
            if ((key.equals("anchor") || key.equals("spirit") || numbered(key, "cord")) && tag.hasUUID(key)) {
                // computeIfAbsent gives the same old id the same fresh id for the rest of the
                // paste, so both ends of a cord still agree.
                tag.putUUID(key, fresh.computeIfAbsent(tag.getUUID(key), k -> UUID.randomUUID()));
            } else if (numbered(key, "path")) {
                ListTag path = tag.getList(key, Tag.TAG_INT_ARRAY);
                ListTag out = new ListTag();
                for (Tag node : path) {
                    out.add(NbtUtils.createUUID(fresh.computeIfAbsent(NbtUtils.loadUUID(node), k -> UUID.randomUUID())));
                }
                // An absent or empty path reads as an empty list and is left untouched.
                if (!path.isEmpty()) tag.put(key, out);
            }
        }
    }

    /**
     * Re-homes a core's legs in copied bodies: every body id goes through {@code mapSubLevel} (a leg
     * with a body that did not come along is dropped) and every plot point moves by the shift of
     * its body's plot. Rest points are relative to the core and need no change.
     */
    public static void remapCore(CompoundTag coreTag, Function<UUID, Vec3> shiftOf,
                                 Function<UUID, UUID> mapSubLevel) {
        ListTag legs = coreTag.getList("legs", Tag.TAG_COMPOUND);
        ListTag kept = new ListTag();
        for (Tag element : legs) {
            CompoundTag leg = (CompoundTag) element;
            // A leg is kept only when every body it names was carried into the copy.
            if (remapLeg(leg.getCompound("built"), shiftOf, mapSubLevel)) kept.add(leg);
        }
        // A core saved with no legs entry does not gain an empty one.
        if (coreTag.contains("legs")) coreTag.put("legs", kept);
    }

    /** A pasted core is a new walker: it drops the original's identity and what it was doing. */
    public static void freshCopy(CompoundTag coreTag) {
        coreTag.remove("walkerId");
        coreTag.remove("latchedInput");
        // Its feet stood where the original stands; the copy finds its own ground.
        for (Tag element : coreTag.getList("legs", Tag.TAG_COMPOUND)) {
            CompoundTag leg = (CompoundTag) element;
            leg.putBoolean("grounded", false);
            leg.putBoolean("swing", false);
        }
    }

    /** Rewrites one leg in the {@link BuiltLeg#save} layout; false when one of its bodies is gone. */
    private static boolean remapLeg(CompoundTag built, Function<UUID, Vec3> shiftOf, Function<UUID, UUID> map) {
        ListTag joints = built.getList("joints", Tag.TAG_COMPOUND);
        ListTag segments = built.getList("segments", Tag.TAG_COMPOUND);
        // A leg with no joints is kept unchanged, segments included.
        if (joints.isEmpty()) return true;
        UUID last = null;
        for (int i = 0; i < joints.size(); i++) {
            CompoundTag j = joints.getCompound(i);
            UUID parent = j.getUUID("parent"), child = j.getUUID("child");
            UUID newParent = map.apply(parent), newChild = map.apply(child);
            // A single missing body drops the whole leg.
            if (newParent == null || newChild == null) return false;
            // Each joint point lies in its own body's plot, so "p" moves with the parent and "c"
            // with the child.
            move(j, "p", shiftOf(shiftOf, parent));
            move(j, "c", shiftOf(shiftOf, child));
            j.putUUID("parent", newParent);
            j.putUUID("child", newChild);
        }
        for (int k = 0; k < segments.size(); k++) {
            CompoundTag s = segments.getCompound(k);
            UUID id = s.getUUID("id");
            UUID newId = map.apply(id);
            if (newId == null) return false;
            // A hull point is the segment's plot point plus its offset plus the core corner. The
            // corner moved with the hull, so only the segment's own shift is taken back out.
            move(s, "o", shiftOf(shiftOf, id).scale(-1));
            s.putUUID("id", newId);
            last = id;
        }
        // The foot plot lies in the last segment's body; last keeps the old id because the shift
        // function is keyed by old ids.
        if (last != null) move(built, "footPlot", shiftOf(shiftOf, last));
        return true;
    }

    /** A body whose shift is unknown did not move. */
    private static Vec3 shiftOf(Function<UUID, Vec3> shiftOf, UUID id) {
        Vec3 s = shiftOf.apply(id);
        return s != null ? s : Vec3.ZERO;
    }

    private static void move(CompoundTag tag, String key, Vec3 by) {
        LegRuntime.putVec(tag, key, LegRuntime.getVec(tag, key).add(by));
    }

    private static boolean numbered(String key, String prefix) {
        // The prefix alone, or followed by any non-digit, does not count: "cord" and "cords" fail,
        // while "cord3" passes.
        if (!key.startsWith(prefix) || key.length() == prefix.length()) return false;
        for (int i = prefix.length(); i < key.length(); i++) if (!Character.isDigit(key.charAt(i))) return false;
        return true;
    }

    @Nullable
    private static UUID mapped(SubLevelSchematicSerializationContext ctx, UUID id) {
        var mapping = ctx.getMapping(id);
        return mapping == null ? null : mapping.newUUID();
    }

    /** How far the schematic moves a body's plot: where its transform takes the plot origin. */
    @Nullable
    private static Vec3 shift(SubLevelSchematicSerializationContext ctx, UUID id) {
        var mapping = ctx.getMapping(id);
        // The transform applied to the origin gives its translation, which is how far every point
        // of the plot moves.
        return mapping == null ? null : mapping.transform().transformPosition(Vec3.ZERO);
    }
}
