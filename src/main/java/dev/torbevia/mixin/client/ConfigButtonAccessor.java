/*
 * Mixin accessor that reads the value field of a module-config button; DeskPortConfigMixin casts
 * buttons to it to find desk port rows.
 */
package dev.torbevia.mixin.client;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;
import moth.boxxed.panels.api.module.config.gui.ModuleConfigScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the config value off a module-config button. */
@Mixin(value = ModuleConfigScreen.ConfigButton.class, remap = false)
public interface ConfigButtonAccessor {

    @Accessor("value")
    ModuleConfigValue<?, ?> walkers$value();
}
