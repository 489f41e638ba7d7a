// Stand-in for Minecraft 1.21.1: a sound id with its hearing range (SoundEvent).
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) { this.location = location; this.fixedRange = fixedRange; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id, Optional.empty()); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation id, float range) { return new SoundEvent(id, Optional.of(range)); }

    public ResourceLocation getLocation() { return location; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
