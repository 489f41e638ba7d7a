// Stand-in for Catnip (Create's library): a texture that outlines can use.
package net.createmod.catnip.render;

import net.minecraft.resources.ResourceLocation;

public interface BindableTexture {
    ResourceLocation getLocation();
}
