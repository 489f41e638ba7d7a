/*
 * Shared contract for every place a pilot steers from, plus the shared redstone step. redstone
 * reads each key's frequency pair through the given function and sorts keys into pressed and
 * released lists. It compares the bitmask of keys held now with the keys powered last call, then
 * passes both lists to Create's LinkedControllerServerHandler. poweredKeys and setPoweredKeys give
 * a station a place to keep the returned mask between calls.
 */
package dev.torbevia.content;

import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.Frequency;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerServerHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntFunction;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A place a pilot steers from: the Pilot Controls block, a remote in hand or a panel module. It
 * holds a walker link and two frequency items for each of the redstone keys
 * ({@link PilotControlsBlockEntity#REDSTONE_KEYS}).
 */
public interface PilotStation {

    @Nullable UUID linkedWalker();

    /** Frequency slot {@code index}: slots {@code 2i} and {@code 2i + 1} belong to key {@code i}. */
    ItemStack frequency(int index);

    /** The redstone keys this station powered with its last {@link #redstone} call. */
    int poweredKeys();

    void setPoweredKeys(int bits);

    /** The held keys, for stations that show them; nothing by default. */
    default void showKeys(int keys) {}

    /** Sets a frequency slot; stations that cannot keep it ignore it. */
    default void setFrequency(int index, ItemStack item) {}

    /**
     * Sends the redstone keys as a linked controller does: each held key holds its frequency pair
     * pressed on Create's redstone links, and a key powered last time but released now lets go of
     * it. Held keys are sent on every call, since the links let go of a press that is not renewed.
     * A key whose two slots are both empty sends nothing.
     *
     * @return the keys now powered, to be handed back as {@code poweredKeys} on the next call
     */
    static int redstone(Level level, BlockPos pos, UUID pilot, IntFunction<ItemStack> frequency, int keys,
                        int poweredKeys) {
        List<Couple<Frequency>> pressed = new ArrayList<>();
        List<Couple<Frequency>> released = new ArrayList<>();
        // now collects the bits of keys pressed in this call; it is the return value.
        int now = 0;
        for (int i = 0; i < PilotControlsBlockEntity.REDSTONE_KEYS.length; i++) {
            // REDSTONE_KEYS holds one bit per key; key i reads frequency slots 2i and 2i + 1.
            int bit = PilotControlsBlockEntity.REDSTONE_KEYS[i];
            ItemStack first = frequency.apply(2 * i), second = frequency.apply(2 * i + 1);
            // A key with both slots empty never enters now or released, so if its slots are
            // cleared while it is powered, no release is sent for it.
            if (first.isEmpty() && second.isEmpty()) continue;
            Couple<Frequency> pair = Couple.create(Frequency.of(first), Frequency.of(second));
            // For example, if key 0 is held and key 1 was powered last call but not now, key 0's
            // pair goes to pressed, key 1's to released, and only key 0's bit is returned.
            if ((keys & bit) != 0) {
                pressed.add(pair);
                now |= bit;
            } else if ((poweredKeys & bit) != 0) {
                released.add(pair);
            }
        }
        // The last argument tells a press from a release. Pressed pairs are sent before released
        // ones, each list only when it is not empty, so a call with no active keys sends nothing.
        if (!pressed.isEmpty()) LinkedControllerServerHandler.receivePressed(level, pos, pilot, pressed, true);
        if (!released.isEmpty()) LinkedControllerServerHandler.receivePressed(level, pos, pilot, released, false);
        return now;
    }
}
