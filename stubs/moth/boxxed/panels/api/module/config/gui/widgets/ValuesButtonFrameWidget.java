// Stand-in for Dashpanels: a button showing a config value among a list of values (draws nothing).
package moth.boxxed.panels.api.module.config.gui.widgets;

import java.util.Arrays;
import java.util.function.Supplier;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class ValuesButtonFrameWidget<T, V extends ModuleConfigValue<T, V>> {
    protected final V configValue;
    public int x, y;
    protected final int width, height;
    protected int valueIndex;

    public ValuesButtonFrameWidget(V configValue, Supplier<T[]> values, Font font, int width, int height, Component message) {
        this.configValue = configValue;
        this.width = width;
        this.height = height;
        valueIndex = Math.max(0, Arrays.asList(values.get()).indexOf(configValue.get()));
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }
}
