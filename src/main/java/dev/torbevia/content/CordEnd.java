/*
 * Defines the contract for block entities whose ports can hold cord ends, and the per-port state
 * they keep. An implementer exposes its ports, their rotation, labels and a `Ports` instance.
 * `Ports` keeps parallel arrays indexed by port number. Every setter ignores out-of-range ports
 * and otherwise runs the owner's `changed` callback. `setCord` also re-registers the id array with
 * `CordLinks`. `save` and `load` write one NBT key per field per port, suffixed with the port
 * index.
 */
package dev.torbevia.content;

import dev.torbevia.walker.WalkerCopy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public interface CordEnd {
    /** client-side block entities with cord ends, held weakly */
    Set<BlockEntity> CLIENT_LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    /** the ports cords can attach to */
    CordLinks.Port[] cordPorts();

    /** rotation applied to the ports */
    Quaternionf portTurn();

    /** builds a marker port from a rounded position and an offset */
    static CordLinks.Port port(Quaternionf turn, double fx, double fy, double fz, int ox, int oz) {
        // Each float coordinate is rounded to the nearest integer (0.6 becomes 1, 0.4 becomes 0)
        // and packed with the offsets into six ints, with the middle offset fixed at 0.
        return CordLinks.markerPort(turn, new int[]{(int) Math.round(fx), (int) Math.round(fy), (int) Math.round(fz), ox, 0, oz});
    }

    /** display name of a port */
    Component portLabel(int port);

    /** the owner's cord bookkeeping */
    Ports cords();

    /** per-port cord ids, paths, slack, colour and link flags */
    final class Ports {
        private final BlockEntity owner;
        private final UUID[] ids;
        /**
         * Each entry is immutable: either `List.of()` or a `List.copyOf` copy.
         */
        private final List<List<UUID>> paths = new ArrayList<>();
        private final float[] slack;
        private final int[] colour;
        private final boolean[] links;
        /**
         * Run after every successful mutation so the owner can react, for example by saving or
         * syncing.
         */
        private final Runnable changed;

        public Ports(BlockEntity owner, int count, Runnable changed) {
            this.owner = owner;
            this.ids = new UUID[count];
            this.slack = new float[count];
            this.colour = new int[count];
            this.links = new boolean[count];
            this.changed = changed;
            // -1 in `colour` is the unset value; `save` leaves it out and `load` falls back to it.
            Arrays.fill(slack, CordLinks.DEFAULT_SLACK);
            Arrays.fill(colour, -1);
            // `paths` must start with one entry per port, because later writes use `List.set`,
            // which needs an existing element at that index.
            for (int i = 0; i < count; i++) {
                paths.add(List.of());
            }
        }

        public int count() {
            return ids.length;
        }

        public @Nullable UUID cord(int port) {
            // An out-of-range port reads as empty, the same as a port with no cord.
            return port >= 0 && port < ids.length ? ids[port] : null;
        }

        public List<UUID> path(int port) {
            return port >= 0 && port < paths.size() ? paths.get(port) : List.of();
        }

        public float slack(int port) {
            return port >= 0 && port < slack.length ? slack[port] : CordLinks.DEFAULT_SLACK;
        }

        /**
         * An out-of-range port is ignored silently and does not run the callback; the same holds
         * for the other setters.
         */
        public void setSlack(int port, float value) {
            if (port >= 0 && port < slack.length) {
                slack[port] = value;
                changed.run();
            }
        }

        public int colour(int port) {
            return port >= 0 && port < colour.length ? colour[port] : -1;
        }

        public void setColour(int port, int value) {
            if (port >= 0 && port < colour.length) {
                colour[port] = value;
                changed.run();
            }
        }

        public boolean linked(int port) {
            return port >= 0 && port < links.length && links[port];
        }

        public void setLinked(int port, boolean value) {
            if (port >= 0 && port < links.length) {
                links[port] = value;
                changed.run();
            }
        }

        /** set or clear a port's cord id, keep the bookkeeping that goes with it, register, tell listeners */
        public void setCord(int port, @Nullable UUID id, List<UUID> path) {
            // Clearing the id also drops the path and resets slack and colour, so a later cord
            // starts from the defaults. `List.copyOf` keeps later changes to the caller's list out
            // of this state, and it rejects null elements.
            if (port >= 0 && port < ids.length) {
                ids[port] = id;
                paths.set(port, id == null ? List.of() : List.copyOf(path));
                if (id == null) {
                    slack[port] = CordLinks.DEFAULT_SLACK;
                    colour[port] = -1;
                }
                // Registration runs on clears too, so `CordLinks` gets the updated id array after
                // every change.
                register();
                changed.run();
            }
        }

        public void register() {
            CordLinks.register(owner, ids);
        }

        public void save(CompoundTag tag) {
            for (int i = 0; i < ids.length; i++) {
                // The link flag is saved for every port, cord or not. Path, slack and colour are
                // saved only for ports that hold a cord, and only when they differ from their
                // defaults.
                if (links[i]) {
                    tag.putBoolean("link" + i, true);
                }
                if (ids[i] != null) {
                    tag.putUUID("cord" + i, ids[i]);
                    if (!paths.get(i).isEmpty()) {
                        ListTag list = new ListTag();
                        for (UUID uuid : paths.get(i)) {
                            list.add(NbtUtils.createUUID(uuid));
                        }
                        tag.put("path" + i, list);
                    }
                    if (slack[i] != CordLinks.DEFAULT_SLACK) {
                        tag.putFloat("slack" + i, slack[i]);
                    }
                    if (colour[i] != -1) {
                        tag.putInt("colour" + i, colour[i]);
                    }
                }
            }
        }

        public void load(CompoundTag tag) {
            // Called on the raw tag before any port field is read, so the reads below see any
            // change it makes to the tag.
            WalkerCopy.placedIds(tag);
            for (int i = 0; i < ids.length; i++) {
                // Every port is overwritten and missing keys fall back to defaults, so no state
                // from before the load survives. `getList` returns an empty list when the key is
                // absent.
                ids[i] = tag.hasUUID("cord" + i) ? tag.getUUID("cord" + i) : null;
                List<UUID> path = new ArrayList<>();
                for (Tag t : tag.getList("path" + i, Tag.TAG_INT_ARRAY)) {
                    path.add(NbtUtils.loadUUID(t));
                }
                paths.set(i, List.copyOf(path));
                // Only slack is clamped on load; colour is taken as stored.
                slack[i] = tag.contains("slack" + i) ? CordLinks.clampSlack(tag.getFloat("slack" + i)) : CordLinks.DEFAULT_SLACK;
                colour[i] = tag.contains("colour" + i) ? tag.getInt("colour" + i) : -1;
                links[i] = tag.getBoolean("link" + i);
            }
            // Registration happens once all ports are filled in.
            register();
        }
    }
}
