/*
 * Lists what a jet plume's sound or glow needs from a block entity: the nozzle point, the plume
 * strength between ticks, and the level and position that locate it.
 */
package dev.torbevia.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A block entity that sends out a jet plume (a jet foot or an engine in a jet mount), for the
 * exhaust sound and glow.
 */
public interface JetSource {

    /** Where the nozzle is, in the coordinates of the block's own level or plot. */
    Vec3 nozzlePlot();

    /** Plume strength, 0 (out) to 1 (full), interpolated between ticks. */
    float jetPower(float partialTicks);

    /** Block entities supply these two, so a sound can find the plume's level and block. */
    @Nullable Level getLevel();

    /**
     * These match BlockEntity's own getLevel and getBlockPos, so an implementing block entity
     * needs no further code for them.
     */
    BlockPos getBlockPos();
}
