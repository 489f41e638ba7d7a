// Stand-in for Minecraft 1.21.1: a registered kind of container menu with its client factory (MenuType).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    /**
     * The game's constructor also takes the feature flags that enable the menu; none exist here.
     */
    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }
    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }

    /** NeoForge's IMenuTypeExtension: the client's menu, built from the opening data the server sent. */
    public T create(int containerId, Inventory inventory, net.minecraft.network.RegistryFriendlyByteBuf data) {
        return constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> f ? f.create(containerId, inventory, data) : create(containerId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
