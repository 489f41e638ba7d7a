// Stand-in for Dashpanels: lays out a config value's widgets and labels in rows.
package moth.boxxed.panels.api.module.config.gui;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.api.module.config.gui.widgets.ValuesButtonFrameWidget;

import net.minecraft.network.chat.Component;

public class ConfigFrameBuilder {
    /** Each row holds widgets and label components in order. */
    public final List<List<Object>> rows = new ArrayList<>(List.of(new ArrayList<>()));

    public ConfigFrameBuilder addWidget(ValuesButtonFrameWidget<?, ?> widget) {
        rows.get(rows.size() - 1).add(widget);
        return this;
    }

    public ConfigFrameBuilder addLabel(Component label) {
        rows.get(rows.size() - 1).add(label);
        return this;
    }

    public ConfigFrameBuilder nextRow() {
        rows.add(new ArrayList<>());
        return this;
    }
}
