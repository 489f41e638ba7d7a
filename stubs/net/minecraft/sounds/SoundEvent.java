// Stand-in for Minecraft 1.21.1: a sound id (SoundEvent).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id); }
    /**
     * The range is dropped, unlike Minecraft.
     */
    public static SoundEvent createFixedRangeEvent(ResourceLocation id, float range) { return new SoundEvent(id); }

    public ResourceLocation getLocation() { return location; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
