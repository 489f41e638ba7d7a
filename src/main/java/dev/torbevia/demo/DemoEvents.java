package dev.torbevia.demo;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.torbevia.TorbeVia;
import dev.torbevia.ModContent;
import dev.torbevia.walker.WalkerPhysics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Building demo walkers needs a player's position and perspective. Two ways to get one:
 *
 * <ul>
 *   <li><b>Auto-build on first login</b> — only when launched with {@code -Dlet_it_walk.demo=true},
 *       and it remembers it has built per world so it never repeats.</li>
 *   <li><b>{@code /walkers demo [type]}</b> — registered when {@link #demoCommandEnabled()}.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "let_it_walk")
public final class DemoEvents {

    private static final String DATA_NAME = "let_it_walk_demo";
    /**
     * Demo builds waiting to fire. Entries are added on login and removed by the tick handler once
     * they fire or their player is gone.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** Once-per-world demo flag, persisted so the auto-demo can't rebuild itself. */
    public static final class DemoState extends SavedData {
        /**
         * A fresh world starts with this false.
         */
        boolean built;

        static DemoState load(CompoundTag tag, HolderLookup.Provider registries) {
            var s = new DemoState();
            s.built = tag.getBoolean("built");
            return s;
        }
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("built", built);
            return tag;
        }
    }

    private DemoEvents() {}

    /** True when the auto-demo was requested via the {@code let_it_walk.demo} system property. */
    public static boolean autoDemoEnabled() {
        // Only the exact value "true" (case-insensitive) turns this on.
        return Boolean.getBoolean("let_it_walk.demo");
    }

    /** True when {@code /walkers demo} should be registered: the auto-demo switch is on,
     *  or the bundled build properties enable {@code demo_command}. */
    public static boolean demoCommandEnabled() {
        if (autoDemoEnabled()) return true;
        // A missing resource or a failed read both mean the command stays off.
        try (InputStream in = DemoEvents.class.getResourceAsStream("/let_it_walk_build.properties")) {
            if (in == null) return false;
            var p = new Properties();
            p.load(in);
            return Boolean.parseBoolean(p.getProperty("demo_command", "false"));
        } catch (IOException e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Both the system property and Create are required; otherwise logins are ignored.
        if (!autoDemoEnabled() || !ModContent.CREATE) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The flag lives in overworld storage, so it is one flag per world whatever dimension the
        // player logs into.
        var state = state(player.serverLevel());
        if (state.built) return;                 // already demoed this world
        // The flag is set before the build runs, so logging out before the delay ends still counts
        // as built and it never retries.
        state.built = true;
        state.setDirty();
        // An int[] lets the removeIf lambda count down in place; 40 ticks at 20 ticks per second
        // is 2 s.
        PENDING.add(new Pending(player, new int[]{40})); // build in 2 s, once
    }

    /** Builds the demo after 2 seconds (40 ticks), once per world. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        PENDING.removeIf(p -> {
            // Pre-decrement: starting at 40, the build fires on the 40th tick, when the count
            // reaches 0.
            if (--p.delay[0] > 0) return false;
            // A player who left is dropped without a build.
            if (p.player.isRemoved()) return true;
            var built = buildAll(p.player);
            p.player.sendSystemMessage(Component.translatable(
                    "let_it_walk.demo.built", String.join(", ", built)));
            return true;
        });
    }

    /** Places every walker in a single row ahead of the player, 22 blocks apart.
     *  Used by auto-demo and {@code /walkers demo all}. */
    public static List<String> buildAll(Entity player) {
        ServerLevel level = (ServerLevel) player.level();
        Direction facing = player.getDirection();
        Direction right = facing.getClockWise();
        BlockPos origin = player.blockPosition().relative(facing, 14);
        List<String> built = new ArrayList<>();
        int i = 0;
        for (DemoWalkers.Type t : DemoWalkers.Type.values()) {
            // Example: the third type (i = 2) goes 44 blocks to the right of the point 14 ahead.
            BlockPos at = origin.relative(right, i * 22);
            Component result = DemoWalkers.build(level, at, facing, t);
            TorbeVia.LOGGER.info("Demo walker {} at {}: {}", t.id(), at, result.getString());
            built.add(t.id());
            i++;
        }
        return built;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /** In a Create-less install the demo has nothing to build with, so /walkers demo
     *  falls back to the test walker instead. The debug and demo subcommands are only
     *  registered when {@link #demoCommandEnabled()}. */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 2 is needed for every /walkers subcommand.
        var walkers = Commands.literal("walkers")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("test").executes(ctx -> test(ctx.getSource())));
        if (demoCommandEnabled()) {
            // Toggles walker debug logging in-game.
            walkers = walkers.then(Commands.literal("debug").executes(ctx -> {
                WalkerPhysics.DEBUG = !WalkerPhysics.DEBUG;
                boolean on = WalkerPhysics.DEBUG;
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "Let it Walk! debug logging " + (on ? "ON (see logs/latest.log)" : "OFF")), false);
                return 1;
            }));
            // Create's presence is checked once, when commands are registered.
            walkers = walkers.then(ModContent.CREATE
                    ? Commands.literal("demo")
                            .executes(ctx -> demo(ctx.getSource(), "all"))
                            .then(Commands.argument("type", StringArgumentType.word())
                            .suggests((c, b) -> {
                                b.suggest("all");
                                for (DemoWalkers.Type t : DemoWalkers.Type.values()) b.suggest(t.id());
                                return b.buildFuture();
                            })
                            .executes(ctx -> demo(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "type"))))
                    : Commands.literal("demo").executes(ctx -> test(ctx.getSource())));
        }
        dispatcher.register(walkers);
    }

    /** Builds one standalone spider walker on the surface 14 blocks ahead of the player. */
    private static int test(CommandSourceStack source) {
        Entity player = source.getEntity();
        if (player == null) { source.sendFailure(Component.literal("Run this as a player")); return 0; }
        ServerLevel level = (ServerLevel) player.level();
        BlockPos at = player.blockPosition().relative(player.getDirection(), 14);
        // The chunk is loaded first so the heightmap read below has real data.
        level.getChunkAt(at);
        // Land right on the surface, not buried in solid ground.
        BlockPos ground = new BlockPos(at.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        at.getX(), at.getZ()), at.getZ());
        Component result = StandaloneWalkers.buildSpider(level, ground, player.getDirection());
        source.sendSuccess(() -> Component.translatable("command.let_it_walk.test.built", result), true);
        return 1;
    }

    /** Builds one walker (or all of them) ahead of the player — /walkers demo,
     *  registered behind {@link #demoCommandEnabled()}. */
    private static int demo(CommandSourceStack source, String type) {
        Entity player = source.getEntity();
        if (player == null) { source.sendFailure(Component.literal("Run this as a player")); return 0; }
        if (type.equals("all")) {
            List<String> built = buildAll(player);
            source.sendSuccess(() -> Component.translatable(
                    "let_it_walk.demo.built", String.join(", ", built)), true);
            // The command result is the number of walkers built.
            return built.size();
        }
        DemoWalkers.Type t;
        try {
            // Locale.ROOT keeps the upper-casing the same whatever the server's default locale is.
            t = DemoWalkers.Type.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal("Unknown walker type: " + type));
            return 0;
        }
        // Unlike test, this uses 12 blocks ahead and does not snap to the surface.
        Component result = DemoWalkers.build(
                (ServerLevel) player.level(),
                player.blockPosition().relative(player.getDirection(), 12),
                player.getDirection(), t);
        source.sendSuccess(() -> result, true);
        return 1;
    }

    private static DemoState state(ServerLevel level) {
        // A null data-fix type means the saved tag is loaded as-is.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(DemoState::new, DemoState::load, null), DATA_NAME);
    }

    private static final class Pending {
        final ServerPlayer player;
        final int[] delay;
        Pending(ServerPlayer player, int[] delay) { this.player = player; this.delay = delay; }
    }
}
