/*
 * Grants the mod's advancements from code. earned turns a walker core's step count, flight flag
 * and surface normal, plus the pilot's held keys, into advancement paths. isColossus reads the
 * block count out of a translatable assembly message. award looks a path up under the mod's
 * namespace and awards its single CRITERION. earned and isColossus only read their inputs; award
 * is the one method that changes a player's progress, and assembled reaches it only through the
 * Colossus check.
 */
package dev.torbevia;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.walker.WalkerBrain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The mod's advancements that code grants: each has a single impossible criterion,
 * {@link #CRITERION}, awarded here. {@link #earned} is a pure check, so game tests can ask what a
 * pilot would get without a player.
 */
public final class WalkerAdvancements {
    /** The criterion name in every code-granted advancement. */
    public static final String CRITERION = "earned";

    /** More blocks than this make a walker a Colossus; exactly 500 do not. */
    private static final int COLOSSUS_BLOCKS = 500;
    /** A surface whose up has less height than this is a wall (the game tests' threshold). */
    private static final double WALL = 0.3;
    /**
     * The four drive keys are tested with a bitwise AND, so they are combined into one mask and a
     * single test catches any of them.
     */
    private static final int MOVE_KEYS = WalkerBrain.KEY_FORWARD | WalkerBrain.KEY_BACK
            | WalkerBrain.KEY_LEFT | WalkerBrain.KEY_RIGHT;

    private WalkerAdvancements() {}

    /** The advancement paths the pilot of {@code core} earns with this tick's {@code keys}. */
    public static Collection<String> earned(WalkerCoreBlockEntity core, int keys) {
        // Capacity 3 matches the three paths this method can add.
        List<String> out = new ArrayList<>(3);
        // A step counted while the pilot holds a move key: the walker walks under them.
        if ((keys & MOVE_KEYS) != 0 && core.stepCount > 0) out.add("first_step");
        if (core.flying) out.add("liftoff");
        // The surface the walker stands on is upright enough to be a wall.
        if (core.surfaceUp.y < WALL) out.add("up_the_wall");
        // A path is reported on every tick its condition holds, not only the first; the list is
        // empty when no condition holds.
        return out;
    }

    /** Whether an assembly result ({@code let_it_walk.assembly.success} with the leg count and
     *  the block count) names a walker of more than 500 blocks. */
    public static boolean isColossus(Component assemblyMessage) {
        // Every test must pass: translatable contents, the exact key, at least two arguments, and
        // argument 1 a Number. With arguments (4, 500) the result is false and with (4, 501) it is
        // true; a String block count or another key gives false rather than an exception.
        return assemblyMessage.getContents() instanceof TranslatableContents t
                && t.getKey().equals("let_it_walk.assembly.success")
                && t.getArgs().length > 1 && t.getArgs()[1] instanceof Number blocks
                && blocks.intValue() > COLOSSUS_BLOCKS;
    }

    /** Grants the assembling player Colossus when the assembly result earns it. */
    public static void assembled(@Nullable ServerPlayer player, Component result) {
        // A null player means there is no one to credit, so nothing happens.
        if (player != null && isColossus(result)) award(player, "colossus");
    }

    /** Awards {@code let_it_walk:<path>}; an advancement that did not load is skipped. */
    public static void award(ServerPlayer player, String path) {
        AdvancementHolder advancement = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath(TorbeVia.MODID, path));
        // A path that is not loaded awards nothing and raises no error, so a misspelt path fails
        // quietly.
        if (advancement != null) player.getAdvancements().award(advancement, CRITERION);
    }
}
