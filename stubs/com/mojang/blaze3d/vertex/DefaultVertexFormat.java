// Stand-in for Minecraft 1.21.1: the built-in vertex layouts (DefaultVertexFormat).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /**
     * Names only, with no vertex elements, unlike the real formats.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");

    private DefaultVertexFormat() {}
}
