// Stand-in for Minecraft 1.21.1: draws an entity (EntityRenderer).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/**
 * No methods here; the game's EntityRenderer draws.
 */
public abstract class EntityRenderer<T extends Entity> {
}
