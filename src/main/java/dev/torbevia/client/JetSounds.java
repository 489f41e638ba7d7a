/*
 * Plays two looping sounds for each firing jet: a far layer at a volume equal to the power, and a
 * close layer scaled by the listener's distance. tick is called for each jet on every client tick
 * and starts a fresh pair when the jet has power and its pair is missing or either sound has
 * stopped. From then on each Thruster moves itself to the nozzle, sets its own pitch and volume on
 * its own tick, and stops once the jet goes out. The map holds only the latest pair for each
 * source.
 */
package dev.torbevia.client;

import dev.torbevia.ModContent;
import dev.torbevia.content.JetSource;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The thruster roar of a firing jet: a far layer heard across the area and a close layer that
 * swells as you near the nozzle. Both loop and follow the nozzle on its sub-level; each stops
 * itself once the jet is out or gone.
 */
public final class JetSounds {

    private JetSounds() {}

    /** The close layer fades from full at the nozzle to silent at this distance, in blocks. */
    private static final double CLOSE_RANGE = 8.0;

    /** The two layers of each source, weakly held so an unloaded jet falls out on its own. */
    private static final Map<JetSource, Thruster[]> PLAYING = new WeakHashMap<>();

    /** Called every client tick of a jet; starts its loops while it has power and none are running. */
    public static void tick(JetSource src) {
        // Feet call in at power 0 too; a cold jet starts nothing.
        if (src.jetPower(1f) <= 0f) return;
        Thruster[] layers = PLAYING.get(src);
        var sounds = Minecraft.getInstance().getSoundManager();
        // Running loops update themselves, so a live pair needs nothing here.
        if (layers != null && sounds.isActive(layers[0]) && sounds.isActive(layers[1])) return;
        // A fresh pair replaces the map's entry for this source.
        layers = new Thruster[] {
            new Thruster(src, ModContent.JET_THRUSTER.get(), false),
            new Thruster(src, ModContent.JET_THRUSTER_CLOSE.get(), true)};
        PLAYING.put(src, layers);
        sounds.play(layers[0]);
        sounds.play(layers[1]);
    }

    /** Where the nozzle is in the world, carried out of its sub-level when it sits on one. */
    private static Vec3 nozzleWorld(JetSource src, Level level) {
        SubLevel sub = Sable.HELPER.getContaining(level, src.getBlockPos());
        // logicalPose maps the plot position into the world; with no sub-level the plot position
        // is used as the world position.
        return sub != null ? sub.logicalPose().transformPosition(src.nozzlePlot()) : src.nozzlePlot();
    }

    private static final class Thruster extends AbstractTickableSoundInstance {
        /** Weak, so the map's value does not keep its own key alive. */
        private final WeakReference<JetSource> src;
        private final boolean close;

        Thruster(JetSource src, SoundEvent event, boolean close) {
            // In the BLOCKS category, so the block volume setting scales it; each sound gets its
            // own random source.
            super(event, SoundSource.BLOCKS, RandomSource.create());
            this.src = new WeakReference<>(src);
            this.close = close;
            // With looping set, the sound repeats until stop() is called from tick.
            this.looping = true;
            // Near silent until its first tick sets the volume; at zero it would not start.
            this.volume = 0.0001f;
            // Placed before it plays, so it starts at the nozzle rather than at 0, 0, 0.
            place(src, src.getLevel());
        }

        private void place(JetSource src, Level level) {
            Vec3 at = nozzleWorld(src, level);
            x = at.x;
            y = at.y;
            z = at.z;
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            JetSource src = this.src.get();
            Level level = src == null ? null : src.getLevel();
            float power = src == null ? 0f : src.jetPower(1f);
            // Ends with the jet: out of power, removed, or left behind in another level.
            if (level == null || level != mc.level || power <= 0f
                    || src instanceof BlockEntity be && be.isRemoved()) {
                stop();
                return;
            }
            place(src, level);
            // Pitch climbs with thrust: 0.8 idling to 1.2 at full.
            pitch = 0.8f + 0.4f * power;
            // The far layer, and a close layer with no player to measure from, take the power as
            // their volume.
            if (!close || mc.player == null) {
                volume = power;
                return;
            }
            double d = mc.player.getEyePosition().distanceTo(new Vec3(x, y, z));
            // The fall-off is linear: at power 1, a listener 2 blocks away hears 0.75, and at 8
            // blocks or more hears nothing.
            volume = power * (float) Math.max(0, 1 - d / CLOSE_RANGE);
        }
    }
}
