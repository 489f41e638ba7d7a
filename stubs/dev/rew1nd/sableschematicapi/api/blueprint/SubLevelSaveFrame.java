// Stand-in for the Sable schematic API: one sub-level saved into a blueprint (its id, its index there, its plot box origin).
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public record SubLevelSaveFrame(UUID sourceUuid, int blueprintId, BlockPos blocksOrigin) {
}
