// Stand-in for the NeoForge loader and a dedicated server: loads the mod, runs one flat world and reads commands (StandIn).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Does the loader's part (mod bus, mod constructor, subscribers, registration and setup events) and the
 * server's (one flat overworld, one player with permission 2, ticks, commands). The mod's static state
 * allows one load per JVM, so {@link #boot} hands back the same instance to later callers.
 */
public final class StandIn {
    public static final String MOD_CLASS = "dev.torbevia.TorbeVia";
    /** The mod and the hosts whose stand-ins are present. */
    public static final List<String> MODS = List.of("let_it_walk", "create", "sable", "dashpanels", "sable_schematic_api", "drivebywire");
    /** The client registration events, posted with --client, in the game's order. */
    private static final List<String> CLIENT_EVENTS = List.of("event.RegisterKeyMappingsEvent",
            "event.EntityRenderersEvent$RegisterRenderers", "event.RegisterMenuScreensEvent",
            "extensions.common.RegisterClientExtensionsEvent", "event.ModelEvent$RegisterAdditional",
            "event.ModelEvent$ModifyBakingResult", "event.RegisterClientReloadListenersEvent");
    private static final int LONG = 20;
    private static StandIn instance;

    static {
        // The bus logs through Log4j's API; without an implementation it would complain on first use.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public final boolean client;
    public final Set<String> without;
    public final IEventBus modBus = BusBuilder.builder().setExceptionHandler((bus, event, listeners, i, t) -> {})
            .markerType(IModBusEvent.class).build();
    public final ModContainer container;
    /** What each loader event registered, by event (registry events by "RegisterEvent <registry>"). */
    public final Map<String, List<String>> registered = new LinkedHashMap<>();
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level;
    public final ServerPlayer player;
    private String lastTickError;

    /** Loads the mod (once per JVM) and starts the server; a later call with other arguments fails. */
    public static synchronized StandIn boot(boolean client, Set<String> without) {
        if (instance == null) {
            try {
                instance = new StandIn(client, Set.copyOf(without));
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException | java.io.IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        } else if (instance.client != client || !instance.without.equals(without)) {
            throw new IllegalStateException("The mod is already loaded with client=" + instance.client + ", without=" + instance.without);
        }
        return instance;
    }

    private StandIn(boolean client, Set<String> without) throws ReflectiveOperationException, java.io.IOException, java.net.URISyntaxException {
        this.client = client;
        this.without = without;
        // (1) the loader: environment, mod list, mod bus, the mod's constructor and its subscribers
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        ModList.LOADED.clear();
        // Every listed mod counts as loaded unless --without names it, and no mod file is read,
        // unlike the NeoForge loader, which discovers mods from their jars.
        for (String id : MODS) if (!without.contains(id)) ModList.LOADED.add(id);
        say("Loading " + String.join(", ", ModList.LOADED) + " as " + FMLEnvironment.dist);
        Class<?> modClass = Class.forName(MOD_CLASS);
        String modId = modClass.getAnnotation(Mod.class).value();
        container = new ModContainer(modId);
        modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        for (ModConfig config : container.configs())
            say("config " + config.getType() + " " + config.getFileName() + ": " + config.getSpec().values().size() + " values");
        for (Class<?> point : container.extensionPoints()) say("extension point " + point.getSimpleName());
        subscribe(modClass, modId);
        // (2) registration (blocks, items, then the rest), configs, setup, payloads, capabilities, client events;
        // Create registers its own content first when it is present
        if (ModList.get().isLoaded("create")) com.simibubi.create.AllBlocks.register();
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>();
        keys.add(Registries.BLOCK);
        keys.add(Registries.ITEM);
        // RegisterEvent goes only to blocks, items and the registries some DeferredRegister was
        // created for, with blocks and items first; NeoForge posts it for every registry.
        for (var key : DeferredRegister.registryKeys()) if (!keys.contains(key)) keys.add(key);
        for (var key : keys) post(modBus, new RegisterEvent(key, BuiltInRegistries.registry(key)), "RegisterEvent " + key.location());
        // Common configs, and client configs with --client, are only marked loaded; this code
        // reads and writes no config file, unlike NeoForge, which loads them from disk. Server
        // configs follow once commands are registered.
        loadConfigs(t -> t != ModConfig.Type.SERVER && (client || t != ModConfig.Type.CLIENT), true);
        post(modBus, new FMLCommonSetupEvent(), null);
        post(modBus, new RegisterPayloadHandlersEvent(), null);
        post(modBus, new RegisterCapabilitiesEvent(), null);
        if (client) {
            post(modBus, new FMLClientSetupEvent(), null);
            for (String name : CLIENT_EVENTS)
                post(modBus, (Event) newEvent(Class.forName("net.neoforged.neoforge.client." + name)), null);
        }
        // (3) the server: a flat overworld and a player standing on its floor
        level = new ServerLevel(server);
        server.addLevel(level);
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"));
        player.setPermissionLevel(2);
        player.setPos(0.5, -60, 0.5);
        PacketDistributor.server = server;
        Player.MESSAGE_SINK = (p, c) -> say("[to " + p.getScoreboardName() + "] " + c.getString());
        CommandSourceStack.SINK = c -> say("[command] " + c.getString());
        post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(server.getCommands().getDispatcher()), null);
        loadConfigs(t -> t == ModConfig.Type.SERVER, true);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.getPlayerList().add(player);
        level.addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        say("Server started; " + player.getScoreboardName() + " stands at " + player.blockPosition());
    }

    /** One game tick: server and level tick events around the level's tick and its sub-levels' tick. */
    public synchronized void tick() {
        long start = System.nanoTime();
        // The time check always answers yes, so work that stops when the tick runs out of time
        // never stops early; the game's server answers from the time left in its 50 ms tick.
        BooleanSupplier haveTime = () -> true;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, server));
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
        level.tick(haveTime);
        ServerSubLevelContainer subLevels = SubLevelContainer.getContainer(level);
        if (subLevels != null) subLevels.tick();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, server));
        server.advanceTick(System.nanoTime() - start);
    }

    /** Runs a line as the player's command (a leading "/" is dropped); returns what the player was told. */
    public synchronized List<String> command(String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        int seen = player.messages.size();
        CommandSourceStack source = player.createCommandSourceStack();
        List<String> told = new ArrayList<>();
        try {
            server.getCommands().getDispatcher().execute(cmd, source);
        } catch (CommandSyntaxException | RuntimeException e) {
            told.add(e.getMessage());
            say(e instanceof CommandSyntaxException ? e.getMessage() : "Command failed: " + e);
            if (!(e instanceof CommandSyntaxException)) e.printStackTrace(System.out);
        }
        List<Component> messages = new ArrayList<>(source.messages);
        for (Component c : player.messages.subList(seen, player.messages.size())) if (!messages.contains(c)) messages.add(c);
        for (Component c : messages) told.add(c.getString());
        return told;
    }

    /** Posts the server stop events and unloads the server configs. */
    public synchronized void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        loadConfigs(t -> t == ModConfig.Type.SERVER, false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        say("Server stopped");
    }

    public static void main(String[] args) throws Exception {
        boolean client = false;
        Set<String> without = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--client")) client = true;
            else if (args[i].equals("--without") && i + 1 < args.length) without.add(args[++i]);
            else throw new IllegalArgumentException("Usage: StandIn [--client] [--without <modid>]...; not " + args[i]);
        }
        StandIn standIn = boot(client, without);
        ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Server thread");
            t.setDaemon(true);
            return t;
        });
        // Ticks run every 50 ms, twenty a second as in the game, on one daemon thread. tick and
        // command are both synchronized, so a command typed on standard input never runs in the
        // middle of a tick.
        ticker.scheduleAtFixedRate(standIn::tickLogged, 50, 50, TimeUnit.MILLISECONDS);
        say("Type commands (e.g. /walkers test); end of input stops the server.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) if (!line.isBlank()) standIn.command(line.strip());
        ticker.shutdown();
        ticker.awaitTermination(1, TimeUnit.SECONDS);
        standIn.stop();
    }

    /** A failing tick is reported once, not twenty times a second, and the server goes on ticking. */
    private void tickLogged() {
        // A dedicated server crashes when a tick throws; here the error is printed and ticking
        // goes on.
        try {
            tick();
            lastTickError = null;
        } catch (RuntimeException | LinkageError e) {
            if (!String.valueOf(e).equals(lastTickError)) e.printStackTrace(System.out);
            lastTickError = String.valueOf(e);
        }
    }

    private void loadConfigs(java.util.function.Predicate<ModConfig.Type> types, boolean loaded) {
        for (ModConfig config : container.configs()) if (types.test(config.getType())) config.getSpec().setLoaded(loaded);
    }

    /** Posts the event and prints what it registered: each line, or only the count when long. */
    private <E extends Event> E post(IEventBus bus, E event, String label) {
        bus.post(event);
        if (label == null) label = event.getClass().getName().replaceAll(".*\\.", "").replace('$', '.');
        List<String> lines;
        try {
            @SuppressWarnings("unchecked")
            List<String> r = (List<String>) event.getClass().getMethod("registered").invoke(event);
            lines = r;
        } catch (ReflectiveOperationException e) {
            say(label);
            return event;
        }
        registered.computeIfAbsent(label, k -> new ArrayList<>()).addAll(lines);
        say(label + ": " + lines.size() + " registered");
        if (lines.size() <= LONG) for (String line : lines) say("    " + line);
        return event;
    }

    /** Registers each static @SubscribeEvent method of the mod's @EventBusSubscriber classes on the bus of its event. */
    @SuppressWarnings("unchecked")
    private void subscribe(Class<?> modClass, String modId) throws java.io.IOException, java.net.URISyntaxException {
        for (String name : classNames(modClass)) {
            Class<?> type;
            try {
                // The class is loaded without running its static initializer, and a class that
                // fails to load is skipped without a message.
                type = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId))
                    || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            for (Method m : type.getDeclaredMethods()) {
                SubscribeEvent s = m.getAnnotation(SubscribeEvent.class);
                if (s == null || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
                Class<Event> eventType = (Class<Event>) m.getParameterTypes()[0];
                IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
                m.setAccessible(true);
                bus.addListener(s.priority(), s.receiveCanceled(), eventType, e -> invoke(m, e));
                say("subscribed " + type.getSimpleName() + "." + m.getName() + " to " + eventType.getSimpleName()
                        + " on the " + (bus == modBus ? "mod" : "game") + " bus");
            }
        }
    }

    private static void invoke(Method m, Event e) {
        try {
            m.invoke(null, e);
        } catch (InvocationTargetException x) {
            if (x.getCause() instanceof RuntimeException r) throw r;
            if (x.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(x.getCause());
        } catch (IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    /** The classes of the mod's package and below, from its code source (a directory or a jar). */
    private static List<String> classNames(Class<?> modClass) throws java.io.IOException, java.net.URISyntaxException {
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        String pkg = modClass.getPackageName().replace('.', '/') + "/";
        List<String> files = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (var walk = Files.walk(root.resolve(pkg))) {
                walk.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).forEach(files::add);
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                jar.stream().map(ZipEntry::getName).filter(n -> n.startsWith(pkg)).forEach(files::add);
            }
        }
        return files.stream().filter(n -> n.endsWith(".class"))
                .map(n -> n.substring(0, n.length() - 6).replace('/', '.')).sorted().toList();
    }

    /** Builds an event through its shortest public constructor, with empty collections, zeros and nulls. */
    private static Object newEvent(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> c = Arrays.stream(type.getConstructors()).min(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new NoSuchMethodException(type + " has no public constructor"));
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] params = c.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            Class<?> p = params[i];
            args[i] = p.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : p.isAssignableFrom(HashSet.class) ? new HashSet<>()
                    : p.isAssignableFrom(HashMap.class) ? new HashMap<>() : p == boolean.class ? false
                    : p == int.class ? 0 : p == float.class ? 0f : p == double.class ? 0d : p == long.class ? 0L : null;
        }
        return c.newInstance(args);
    }

    private static void say(String line) { System.out.println(line); }
}
