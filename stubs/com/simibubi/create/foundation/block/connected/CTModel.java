// Stand-in for Create: a baked model wrapped with a connected-texture behaviour (quads passed through).
package com.simibubi.create.foundation.block.connected;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CTModel implements BakedModel {
    protected final BakedModel original;

    public CTModel(BakedModel original, ConnectedTextureBehaviour behaviour) {
        this.original = original;
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        // Create rewrites quads with connected sprites; here the behaviour is ignored and quads
        // pass through.
        return original.getQuads(state, side, random);
    }
}
