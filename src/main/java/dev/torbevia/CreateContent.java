/*
 * Static factories that build the Create-dependent content: the walker core block, a casing block,
 * a sequenced-assembly item, the walker core's block entity type and three menu types. Each call
 * returns a new instance and keeps no state. The block entity type and the menu factories look up
 * holders in ModContent, so they need those registrations to exist when they run.
 */
package dev.torbevia;

import com.simibubi.create.content.decoration.encasing.CasingBlock;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyItem;

import dev.torbevia.content.KineticWalkerCoreBlockEntity;
import dev.torbevia.content.PilotControlsMenu;
import dev.torbevia.content.RemoteControllerMenu;
import dev.torbevia.content.StationMenu;
import dev.torbevia.content.WalkerCoreBlock;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;

/** Registrations that reference com.simibubi.create types: the walker core block, its block
 *  entity type, the casing, the incomplete item and the menus. Kept apart so Create classes are
 *  only touched on the Create path. */
final class CreateContent {
    private CreateContent() {}

    /**
     * Shared properties for the walker core. noOcclusion stops the block from hiding neighbouring
     * faces, which suits a block that does not fill its cube.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.5F, 6.0F)
                .sound(SoundType.NETHERITE_BLOCK)
                .noOcclusion();
    }

    /**
     * Builds a new block each call, so it should be called once per registration.
     */
    static WalkerCoreBlock walkerCore() {
        return new WalkerCoreBlock(metal());
    }

    /** A plain casing (Create's casing block with a metal feel). */
    static CasingBlock klaxiumCasing() {
        // Unlike metal(), this keeps occlusion and needs the right tool to drop, so it behaves
        // like a full solid casing.
        return new CasingBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(2.5F, 6.0F)
                .sound(SoundType.NETHERITE_BLOCK)
                .requiresCorrectToolForDrops());
    }

    /**
     * An item with default properties used as the in-progress piece of a sequenced assembly.
     */
    static SequencedAssemblyItem incomplete() {
        return new SequencedAssemblyItem(new Item.Properties());
    }

    /**
     * The valid block comes from the ModContent.WALKER_CORE holder, so the block must be
     * registered before this runs. build(null) passes no data-fixer type.
     */
    static BlockEntityType<KineticWalkerCoreBlockEntity> walkerCoreType() {
        return BlockEntityType.Builder
                .<KineticWalkerCoreBlockEntity>of(KineticWalkerCoreBlockEntity::new, ModContent.WALKER_CORE.get())
                .build(null);
    }

    /**
     * The lambda runs each time a menu is opened, not now. It reads the registered type back from
     * ModContent so the menu carries the same MenuType instance this method returns.
     */
    static MenuType<PilotControlsMenu> pilotControlsMenu() {
        return IMenuTypeExtension.create((id, inv, buf) -> new PilotControlsMenu(ModContent.PILOT_CONTROLS_MENU.get(), id, inv, buf));
    }

    static MenuType<StationMenu> stationMenu() {
        return IMenuTypeExtension.create((id, inv, buf) -> new StationMenu(ModContent.STATION_MENU.get(), id, inv, buf));
    }

    static MenuType<RemoteControllerMenu> remoteMenu() {
        return IMenuTypeExtension.create((id, inv, buf) -> new RemoteControllerMenu(ModContent.REMOTE_CONTROLLER_MENU.get(), id, inv, buf));
    }
}
