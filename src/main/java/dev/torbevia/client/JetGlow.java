/*
 * Keeps the latest ground-contact point for each jet, written by JetFlame as it probes, and on
 * every unpaused client tick spawns flame and smoke particles at each point. An entry is dropped
 * when its jet has no power, is removed or sits in another level, and the weak map drops jets that
 * are garbage collected. A spot therefore lasts until a probe reports no ground or the jet goes
 * cold.
 */
package dev.torbevia.client;

import dev.torbevia.content.JetSource;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The glow where a plume meets the ground: embers and smoke thrown up at the spot each client tick,
 * more of them the harder the jet fires. {@link JetFlame} reports the spots as it probes.
 */
public final class JetGlow {

    private JetGlow() {}

    /** Where each plume touches the ground, in the world; weakly held, so unloaded jets fall out. */
    private static final Map<JetSource, Vec3> GROUND = new WeakHashMap<>();
    /**
     * One shared random source serves every particle offset and chance.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /** The spot {@code src}'s plume lands on, or null when it reaches no ground. */
    static void ground(JetSource src, @Nullable Vec3 hit) {
        if (hit == null) GROUND.remove(src);
        else GROUND.put(src, hit);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        // Iterates with an explicit iterator so entries can be removed inside the loop.
        for (Iterator<Map.Entry<JetSource, Vec3>> it = GROUND.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<JetSource, Vec3> e = it.next();
            JetSource src = e.getKey();
            Level level = src.getLevel();
            float power = src.jetPower(1f);
            // A jet that went out, was removed or belongs to another level glows no more.
            if (level != mc.level || power <= 0f || src instanceof BlockEntity be && be.isRemoved()) {
                it.remove();
                continue;
            }
            Vec3 at = e.getValue();
            // Up to three embers and one puff of smoke a tick at full power.
            int embers = Math.round(3 * power);
            for (int i = 0; i < embers; i++) {
                level.addParticle(ParticleTypes.FLAME, at.x + spread(), at.y + 0.05, at.z + spread(),
                        spread() * 0.2, 0.02 + 0.04 * RANDOM.nextDouble(), spread() * 0.2);
            }
            // The chance of smoke equals the power, so there is a puff every tick at full power
            // and about every other tick at half.
            if (RANDOM.nextFloat() < power) {
                level.addParticle(ParticleTypes.SMOKE, at.x + spread(), at.y + 0.1, at.z + spread(),
                        spread() * 0.1, 0.05, spread() * 0.1);
            }
        }
    }

    /** A random offset across the landing spot, about half a block either way. */
    private static double spread() {
        return RANDOM.nextDouble() - 0.5;
    }
}
