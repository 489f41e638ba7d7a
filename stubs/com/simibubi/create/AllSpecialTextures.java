// Stand-in for Create: special textures for outlines.
package com.simibubi.create;

import net.createmod.catnip.render.BindableTexture;
import net.minecraft.resources.ResourceLocation;

public enum AllSpecialTextures implements BindableTexture {
    /**
     * One entry here; Create's enum lists many more textures.
     */
    SELECTION("selection.png");

    private final ResourceLocation location;

    AllSpecialTextures(String file) {
        location = ResourceLocation.fromNamespaceAndPath("create", "textures/special/" + file);
    }

    @Override
    public ResourceLocation getLocation() { return location; }
}
