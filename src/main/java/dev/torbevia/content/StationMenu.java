/*
 * A frequency menu for a station that is not a block of its own. The station is resolved through
 * the static lookup from a position and a name, and slot reads and writes go to it. When no
 * station is found, slots read empty and writes are dropped. The server passes the station in
 * directly, while the client rebuilds it from the opening data. stillValid repeats the lookup on
 * every check, so the menu closes once the station is gone, replaced or out of reach.
 */
package dev.torbevia.content;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The frequency menu of a station that lives somewhere else, such as a panel module. The station
 * is named only by its position and name, and found again through {@link #lookup}.
 */
public class StationMenu extends FrequencyMenu {

    /** Finds the station named {@code name} at {@code pos}, or null. */
    @FunctionalInterface
    public interface Lookup {
        /**
         * Returns null when nothing by that name is at that position.
         */
        @Nullable PilotStation find(Level level, BlockPos pos, String name);
    }

    /** Set by the compat that provides stations (Dashpanels); finds nothing without one. */
    public static Lookup lookup = (level, pos, name) -> null;

    private final @Nullable PilotStation station;
    private final BlockPos pos;
    private final String name;

    /** Client: the opening data holds the station's position and name. */
    public StationMenu(MenuType<?> type, int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The position is read before the name; the opening data must be written in the same
        // order.
        this(type, id, inventory, buf.readBlockPos(), buf.readUtf());
    }

    private StationMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos, String name) {
        // On the client the lookup runs in the client's level and may find nothing, leaving
        // station null.
        this(type, id, inventory, lookup.find(inventory.player.level(), pos, name), pos, name);
    }

    public StationMenu(MenuType<?> type, int id, Inventory inventory, @Nullable PilotStation station, BlockPos pos,
                       String name) {
        // With a null station, every slot reads ItemStack.EMPTY and writes are ignored.
        super(type, id, inventory, i -> station != null ? station.frequency(i) : ItemStack.EMPTY,
                (stack, i) -> { if (station != null) station.setFrequency(i, stack); });
        this.station = station;
        this.pos = pos;
        this.name = name;
    }

    /** Whether {@code player} is within the 8 blocks the Pilot Controls allow of the station at {@code pos}. */
    public static boolean inReach(Player player, BlockPos pos) {
        // 64 is 8 squared, so the squared distance to the block centre is compared without a
        // square root.
        return Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.position(),
                Vec3.atCenterOf(pos)) <= 64;
    }

    /**
     * The identity check fails if another station object now answers to the same position and
     * name. A null station never stays valid.
     */
    @Override
    public boolean stillValid(Player player) {
        // The same station must still be there.
        return station != null && lookup.find(player.level(), pos, name) == station && inReach(player, pos);
    }
}
