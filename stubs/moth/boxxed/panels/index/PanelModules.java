// Stand-in for Dashpanels: its own module types, registered under dashpanels:<name>.
package moth.boxxed.panels.index;

import java.util.function.Supplier;

import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.registry.ModulesRegistry;
import moth.boxxed.panels.content.modules.SwitchModule;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class PanelModules {
    private static final ModuleType<SwitchModule> SWITCH_TYPE = register("switch", SwitchModule::new);
    public static final Supplier<ModuleType<SwitchModule>> SWITCH = () -> SWITCH_TYPE;

    private PanelModules() {}

    private static <T extends moth.boxxed.panels.api.module.Module> ModuleType<T> register(String name, ModuleType.Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dashpanels", name);
        Item item = Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
        return Registry.register(ModulesRegistry.registry(), id, new ModuleType<>(factory, item));
    }
}
