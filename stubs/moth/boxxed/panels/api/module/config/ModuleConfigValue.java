// Stand-in for Dashpanels: one setting of a panel module, edited in its config screen.
package moth.boxxed.panels.api.module.config;

import moth.boxxed.panels.api.module.config.gui.ConfigFrameBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public abstract class ModuleConfigValue<T, V extends ModuleConfigValue<T, V>> {
    protected final String id;
    protected T value;

    public ModuleConfigValue(String id, T defaultValue) {
        this.id = id;
        this.value = defaultValue;
    }

    public T get() { return value; }

    public void set(T value) { this.value = value; }

    public void setRevertable(boolean revertable) {}

    public Component getName() { return Component.translatable(id); }

    public abstract void buildGuiFrame(ConfigFrameBuilder builder);

    public abstract void save(CompoundTag tag, HolderLookup.Provider registries);

    public abstract void load(CompoundTag tag, HolderLookup.Provider registries);
}
