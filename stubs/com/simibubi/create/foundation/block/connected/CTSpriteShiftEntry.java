// Stand-in for Create: a connected-texture entry (plain sprite, connected sheet and layout).
package com.simibubi.create.foundation.block.connected;

import net.minecraft.resources.ResourceLocation;

public record CTSpriteShiftEntry(CTType type, ResourceLocation original, ResourceLocation target) {
}
