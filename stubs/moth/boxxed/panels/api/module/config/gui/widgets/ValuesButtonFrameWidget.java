// Stand-in for Dashpanels: a button that steps a config value through a list of values (draws nothing).
package moth.boxxed.panels.api.module.config.gui.widgets;

import java.util.Arrays;
import java.util.function.Supplier;

import moth.boxxed.panels.api.module.config.ModuleConfigValue;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class ValuesButtonFrameWidget<T, V extends ModuleConfigValue<T, V>> {
    protected final V configValue;
    protected final Supplier<T[]> values;
    protected final Font font;
    protected final Component message;
    public int x, y;
    protected final int width, height;
    protected int valueIndex;

    public ValuesButtonFrameWidget(V configValue, Supplier<T[]> values, Font font, int width, int height, Component message) {
        this.configValue = configValue;
        this.values = values;
        this.font = font;
        this.width = width;
        this.height = height;
        this.message = message;
        valueIndex = Math.max(0, Arrays.asList(values.get()).indexOf(configValue.get()));
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** A left click on the button steps to the next value. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        T[] all = values.get();
        if (button != 0 || all.length == 0 || !isMouseOver(mouseX, mouseY)) return false;
        valueIndex = (valueIndex + 1) % all.length;
        configValue.set(all[valueIndex]);
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }
}
