// Stand-in for Dashpanels: a module's config screen, one button row per config value.
package moth.boxxed.panels.api.module.config.gui;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.config.ModuleConfigValue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class ModuleConfigScreen extends Screen {
    private final Module module;
    private final BlockPos pos;
    private final List<ConfigButton<?, ?>> configButtons = new ArrayList<>();
    private final int maxScroll;

    public ModuleConfigScreen(Module module, BlockPos pos) {
        super(Component.literal(module.getName()));
        this.module = module;
        this.pos = pos;
        // Eight rows fit; each further row scrolls 16 pixels.
        maxScroll = Math.max(0, (configButtons.size() - 8) * 16);
    }

    /** A row of the screen showing one config value. */
    public class ConfigButton<T, V extends ModuleConfigValue<T, V>> {
        private final V value;
        /** The value's own widgets and labels. */
        private final ConfigFrameBuilder frame = new ConfigFrameBuilder();

        public ConfigButton(V value) {
            this.value = value;
            value.buildGuiFrame(frame);
        }
    }
}
