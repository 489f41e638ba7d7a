// Stand-in for Minecraft 1.21.1: a game packet (Packet).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
