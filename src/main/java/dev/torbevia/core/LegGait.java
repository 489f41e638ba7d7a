package dev.torbevia.core;

/**
 * Gait parameters of one leg, derived once from its rest geometry.
 *
 * @param planar      the leg has no swivel and steps only in its own plane
 * @param reach       horizontal distance from the hip to the rest foot
 * @param standHeight how far below the hip the foot stands
 * @param stride      the stride length the leg aims for
 * @param stepHeight  how high a swinging foot lifts
 * @param speed       base foot speed, grown with the leg's size
 */
public record LegGait(boolean planar, double reach, double standHeight, double stride, double stepHeight,
                      double speed) {
}
