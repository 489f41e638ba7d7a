// Stand-in for Minecraft 1.21.1: the baked entity model layers (EntityModelSet).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
