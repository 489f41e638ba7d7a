// Stand-in for Minecraft 1.21.1: the allay's model (AllayModel).
package net.minecraft.client.model;

import net.minecraft.world.entity.animal.allay.Allay;

public class AllayModel extends EntityModel<Allay> {
}
