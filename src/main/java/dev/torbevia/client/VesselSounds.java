/*
 * Checks run cheapest first (null sound, config flag, the two allay ambient sound ids, current
 * level) before scanning loaded cores, and the first vessel close enough cancels the sound.
 */
package dev.torbevia.client;

import dev.torbevia.WalkersClientConfig;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.WalkerCoreBlockEntity;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Mutes the allay's ambient sounds when they play at a loaded Allay Vessel, if the client config asks for it.
 */
public final class VesselSounds {

    private VesselSounds() {}

    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) return;
        if (!WalkersClientConfig.muteVesselAllay()) return;
        ResourceLocation id = sound.getLocation();
        if (!id.equals(SoundEvents.ALLAY_AMBIENT_WITH_ITEM.getLocation())
            && !id.equals(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM.getLocation())) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The sound's position, judged against each loaded vessel's centre.
        Vec3 at = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        // Loops over a snapshot copy, so changes to the shared loaded set during the scan cannot
        // disturb the loop.
        for (WalkerCoreBlockEntity core : new ArrayList<>(WalkerCoreBlockEntity.CLIENT_LOADED)) {
            // The 2.25 bound is a squared distance, i.e. within 1.5 blocks: a sound 1.2 blocks off
            // gives 1.44 and is muted, one 1.6 off gives 2.56 and plays.
            if (core instanceof AllayVesselBlockEntity vessel && vessel.getLevel() == mc.level && !vessel.isRemoved()
                && vessel.worldCentre().distanceToSqr(at) < 2.25D) {
                // A null sound stops it from playing.
                event.setSound(null);
                return;
            }
        }
    }
}
