// Stand-in for Create: keeps connected-texture entries by their textures.
package com.simibubi.create.foundation.block.connected;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Entries here only hold the locations; Create's also resolve atlas sprites.
 */
public final class CTSpriteShifter {
    public static final Map<String, CTSpriteShiftEntry> ENTRIES = new HashMap<>();

    private CTSpriteShifter() {}

    public static CTSpriteShiftEntry getCT(CTType type, ResourceLocation blockTexture, ResourceLocation connectedTexture) {
        return ENTRIES.computeIfAbsent(type + ":" + blockTexture + "->" + connectedTexture,
                k -> new CTSpriteShiftEntry(type, blockTexture, connectedTexture));
    }
}
