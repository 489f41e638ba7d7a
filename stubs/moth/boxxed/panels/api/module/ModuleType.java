// Stand-in for Dashpanels: a kind of panel module, made from its item.
package moth.boxxed.panels.api.module;

import moth.boxxed.panels.api.registry.ModulesRegistry;

import net.minecraft.world.item.Item;

public class ModuleType<T extends Module> {
    @FunctionalInterface
    public interface Factory<T extends Module> {
        T create(int x, int y);
    }

    private final Factory<T> factory;
    private final Item item;

    public ModuleType(Factory<T> factory, Item item) {
        this.factory = factory;
        this.item = item;
    }

    public T create(int x, int y) { return factory.create(x, y); }

    public Item getItem() { return item; }

    /** Whether a registered module type is placed with this item. */
    public static boolean isRegisteredModule(Item item) {
        for (ModuleType<?> type : ModulesRegistry.registry()) if (type.item == item) return true;
        return false;
    }
}
