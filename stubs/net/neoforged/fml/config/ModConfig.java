// Stand-in for NeoForge FML: a config a mod registered, with its type (ModConfig).
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final String modId;

    public ModConfig(Type type, ModConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    public String getFileName() { return modId + "-" + type.extension() + ".toml"; }

    public enum Type {
        /**
         * Only two types exist here; NeoForge also has COMMON and STARTUP.
         */
        CLIENT, SERVER;

        public String extension() { return name().toLowerCase(java.util.Locale.ROOT); }
    }
}
