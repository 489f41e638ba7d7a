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

    /** Shows (or moves) the box kept under this slot. */
    public OutlineParams showAABB(Object slot, AABB box) {
        OutlineParams params = outlines.computeIfAbsent(slot, s -> new OutlineParams());
        params.box = box;
        return params;
    }

    public void remove(Object slot) { outlines.remove(slot); }

    public static class OutlineParams {
        public AABB box;
        public int color = 0xFFFFFF;
        public float lineWidth = 1 / 32f;
        @Nullable public BindableTexture faceTexture;

        public OutlineParams colored(int color) { this.color = color; return this; }

        public OutlineParams lineWidth(float width) { this.lineWidth = width; return this; }

        public OutlineParams withFaceTexture(@Nullable BindableTexture texture) { this.faceTexture = texture; return this; }
    }
}
