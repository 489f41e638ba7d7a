// Stand-in for Minecraft 1.21.1: who a shape is asked for (CollisionContext).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /**
     * Each call makes a new object, whereas Minecraft returns one shared empty context.
     */
    static CollisionContext empty() { return new CollisionContext() {}; }
}
