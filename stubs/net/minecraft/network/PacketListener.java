// Stand-in for Minecraft 1.21.1: a packet handler (PacketListener).
package net.minecraft.network;

public interface PacketListener {
}
