// Stand-in for NeoForge FML: the list of loaded mods (ModList).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    /** Ids of the loaded mods; the stand-in start fills it. */
    public static final Set<String> LOADED = new LinkedHashSet<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return LOADED.contains(modId); }
}
