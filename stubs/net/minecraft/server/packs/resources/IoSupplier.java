// Stand-in for Minecraft 1.21.1: opens a stream that may throw (IoSupplier).
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
