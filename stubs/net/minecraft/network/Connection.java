// Stand-in for Minecraft 1.21.1: a network connection (Connection); nothing travels over it here.
package net.minecraft.network;

public class Connection {
}
