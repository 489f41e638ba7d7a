// Stand-in for NeoForge FML: the logical side code runs on (LogicalSide).
package net.neoforged.fml;

public enum LogicalSide {
    CLIENT, SERVER;

    public boolean isClient() { return this == CLIENT; }
}
