/*
 * Extends the module-config screen in two steps linked by its configButtons list. At the end of
 * the constructor it builds a ConfigButton for each desk port value DeskPortConfigValue.of returns
 * for the module and position. Each button is registered as a widget and appended to the list, and
 * the scroll limit is then recomputed. When the screen is removed, it walks the same list and uses
 * ConfigButtonAccessor to apply every button whose value is a DeskPortConfigValue. Buttons the
 * screen built itself are left alone.
 */
package dev.torbevia.mixin.client;

import dev.torbevia.client.DeskPortConfigValue;

import java.util.List;

import moth.boxxed.panels.api.module.config.gui.ModuleConfigScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the control desk's ports to the module-config screen as extra rows,
 * and applies each of them when the screen closes.
 */
@Mixin(value = ModuleConfigScreen.class, remap = false)
public abstract class DeskPortConfigMixin extends Screen {

    @Shadow @Final
    private List<ModuleConfigScreen.ConfigButton<?, ?>> configButtons;
    /**
     * Mutable lifts the final modifier so the constructor hook can overwrite the scroll limit
     * after adding rows.
     */
    @Shadow @Final @Mutable
    private int maxScroll;

    protected DeskPortConfigMixin(Component title) {
        super(title);
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void walkers$deskPorts(moth.boxxed.panels.api.module.Module module, BlockPos pos, CallbackInfo ci) {
        // The cast goes through Object because the mixin class is not a ModuleConfigScreen at
        // compile time.
        ModuleConfigScreen self = (ModuleConfigScreen) (Object) this;
        for (DeskPortConfigValue value : DeskPortConfigValue.of(module, pos)) {
            // ConfigButton is an inner class, so it must be created against the screen instance.
            ModuleConfigScreen.ConfigButton<DeskPortConfigValue.Place, DeskPortConfigValue> button =
                self.new ConfigButton<>(value);
            addWidget(button);
            configButtons.add(button);
        }
        // Every button past the eighth adds 16 to the scroll range. For example, 11 buttons give
        // (11 - 8) * 16 = 48, while 5 buttons give -48, which is clamped to 0.
        maxScroll = Math.max(0, (configButtons.size() - 8) * 16);
    }

    @Override
    public void removed() {
        super.removed();
        for (ModuleConfigScreen.ConfigButton<?, ?> button : configButtons) {
            if (((ConfigButtonAccessor) button).walkers$value()
                instanceof DeskPortConfigValue value) value.apply();
        }
    }
}
