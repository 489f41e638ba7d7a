// Stand-in for Minecraft 1.21.1: a sink for vertices (VertexConsumer).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int r, int g, int b, int a);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int colour, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(colour).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(new Vector3f(x, y, z));
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    default VertexConsumer setColor(int argb) {
        return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF);
    }

    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 0xFFFF, overlay >>> 16); }

    default VertexConsumer setLight(int light) { return setUv2(light & 0xFFFF, light >>> 16); }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(new Vector3f(x, y, z)).normalize();
        return setNormal(n.x, n.y, n.z);
    }

    /** Writes the quad's four corners through the pose, tinted by r, g, b and a. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light,
                             int overlay, boolean readExistingColor) {
        // Ignores readExistingColor and writes UV 0,0 at every corner. The real method takes UVs
        // and, when asked, the baked colour from the quad's vertex data.
        float[] v = quad.positions();
        Vector3f n = quad.normal();
        for (int i = 0; i + 2 < v.length; i += 3) {
            Vector3f p = pose.pose().transformPosition(new Vector3f(v[i], v[i + 1], v[i + 2]));
            Vector3f nn = pose.normal().transform(new Vector3f(n)).normalize();
            addVertex(p.x, p.y, p.z, ((int) (a * 255) << 24) | ((int) (r * 255) << 16) | ((int) (g * 255) << 8)
                    | (int) (b * 255), 0, 0, overlay, light, nn.x, nn.y, nn.z);
        }
    }
}
