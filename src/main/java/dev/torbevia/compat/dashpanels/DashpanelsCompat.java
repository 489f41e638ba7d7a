/*
 * Registers the remote controller as a module type in the panels mod's module registry and links
 * the station menu to panel-hosted controllers. init adds the deferred register to the mod bus and
 * points StationMenu.lookup at station, which turns a block position and module name back into the
 * RemoteControllerModule on that panel.
 */
package dev.torbevia.compat.dashpanels;

import dev.torbevia.ModContent;
import dev.torbevia.content.PilotStation;
import dev.torbevia.content.StationMenu;

import java.util.function.Supplier;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.Nullable;

/**
 * Boxxed: Panels integration. Adds the Remote Walker Controller as a panel module.
 */
public final class DashpanelsCompat {

    public static final String MODID = "dashpanels";

    private static final DeferredRegister<ModuleType<?>> MODULES =
            DeferredRegister.create(ModulesRegistry.MODULE_REGISTRY, "let_it_walk");

    /**
     * Resolves only once registration has run; each module is built through the (x, y) constructor
     * and paired with the remote controller item.
     */
    public static final Supplier<ModuleType<RemoteControllerModule>> REMOTE =
            MODULES.register("remote_pilot_controller",
                    () -> new ModuleType<>(RemoteControllerModule::new, ModContent.REMOTE_CONTROLLER.get()));

    private DashpanelsCompat() {}

    public static void init(IEventBus modBus) {
        MODULES.register(modBus);
        StationMenu.lookup = DashpanelsCompat::station;
    }

    @Nullable
    public static PilotStation station(Level level, BlockPos pos, String name) {
        // Null when no panel block entity is at pos, or when the module called name is absent or
        // of another type.
        return level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity pbe
                && pbe.getModule(name) instanceof RemoteControllerModule m ? m : null;
    }
}
