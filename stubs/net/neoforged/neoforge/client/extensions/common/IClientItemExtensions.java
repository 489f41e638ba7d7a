// Stand-in for NeoForge 21.1: client-side item hooks (IClientItemExtensions).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

import org.jetbrains.annotations.Nullable;

public interface IClientItemExtensions {
    /** Null here: items without an override are drawn from their model. */
    @Nullable
    default BlockEntityWithoutLevelRenderer getCustomRenderer() { return null; }
}
