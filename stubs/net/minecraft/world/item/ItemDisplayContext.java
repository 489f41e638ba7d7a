// Stand-in for Minecraft 1.21.1: where an item is being drawn (ItemDisplayContext).
package net.minecraft.world.item;

/**
 * Only three of the game's display contexts exist here.
 */
public enum ItemDisplayContext {
    FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, GUI;

    public boolean firstPerson() { return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND; }
}
