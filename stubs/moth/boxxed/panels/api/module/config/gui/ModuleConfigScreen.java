// Stand-in for Dashpanels: a module's config screen, one button row per config value.
package moth.boxxed.panels.api.module.config.gui;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class ModuleConfigScreen extends Screen {
    public ModuleConfigScreen(Module module, BlockPos pos) {
        super(Component.literal(module.getName()));
    }

    /** A row of the screen showing one config value. */
    public class ConfigButton<T, V extends ModuleConfigValue<T, V>> {
        /** The value's own widgets and labels. */
        private final ConfigFrameBuilder frame = new ConfigFrameBuilder();

        public ConfigButton(V value) {
            value.buildGuiFrame(frame);
        }
    }
}
