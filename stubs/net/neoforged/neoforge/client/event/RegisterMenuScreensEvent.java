// Stand-in for NeoForge 21.1: menu screen registration (RegisterMenuScreensEvent).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /** Glue: the screen factories, by menu type. */
    public final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public RegisterMenuScreensEvent() {}

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                             MenuScreens.ScreenConstructor<M, U> factory) {
        // A second factory for one menu type silently replaces the first here, whereas Minecraft's
        // MenuScreens throws IllegalStateException on duplicates.
        screens.put(type, factory);
    }

    public List<String> registered() {
        List<String> out = new ArrayList<>();
        for (MenuType<?> type : screens.keySet()) out.add("menu screen " + BuiltInRegistries.MENU.getKey(type));
        return out;
    }
}
