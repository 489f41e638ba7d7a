// Stand-in for Minecraft 1.21.1: something told when resources reload (PreparableReloadListener).
package net.minecraft.server.packs.resources;

/**
 * Declares no reload method, unlike Minecraft's.
 */
public interface PreparableReloadListener {
}
