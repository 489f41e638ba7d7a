// Stand-in for Catnip (Create's library): the outlines shown in the world, kept by slot; draws nothing.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.render.BindableTexture;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();

    public final Map<Object, OutlineParams> outlines = new HashMap<>();

    public static Outliner getInstance() { return INSTANCE; }

    /** Shows the outline kept under this slot. */
    public OutlineParams showAABB(Object slot, AABB box) {
        return outlines.computeIfAbsent(slot, s -> new OutlineParams());
    }

    public static class OutlineParams {
        /**
         * These ignore their argument, unlike Catnip, where they set colour, line width and face
         * texture.
         */
        public OutlineParams colored(int color) { return this; }

        public OutlineParams lineWidth(float width) { return this; }

        public OutlineParams withFaceTexture(@Nullable BindableTexture texture) { return this; }
    }
}
