// Stand-in for Minecraft 1.21.1: the sounds playing on this client; plays nothing aloud (SoundManager).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    /** Glue: the sounds started and not yet stopped. */
    public final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) { if (!playing.contains(sound)) playing.add(sound); }

    /**
     * Nothing removes sounds here, so stopped ones are caught by their flag.
     */
    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) && !(sound instanceof TickableSoundInstance t && t.isStopped());
    }
}
