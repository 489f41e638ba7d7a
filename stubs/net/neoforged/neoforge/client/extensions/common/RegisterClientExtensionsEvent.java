// Stand-in for NeoForge 21.1: client extension registration (RegisterClientExtensionsEvent).
package net.neoforged.neoforge.client.extensions.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    /** Glue: the item extensions, by item. */
    public final Map<Item, IClientItemExtensions> items = new LinkedHashMap<>();

    public RegisterClientExtensionsEvent() {}

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        // A second registration for the same item silently replaces the first here; NeoForge
        // throws on duplicate registrations.
        for (Item item : items) this.items.put(item, extensions);
    }

    public List<String> registered() {
        List<String> out = new ArrayList<>();
        for (Item item : items.keySet()) out.add("item extensions " + BuiltInRegistries.ITEM.getKey(item));
        return out;
    }
}
