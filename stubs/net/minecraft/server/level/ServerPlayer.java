// Stand-in for Minecraft 1.21.1 (with NeoForge's openMenu forms): a player on the server (ServerPlayer).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int permissionLevel = 2;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }
    @Override public boolean isCreative() { return gameMode.isCreative(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    // Glue: the operator level its command sources get (2 unless set).
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), permissionLevel, server);
    }

    // The menu is created and kept as the open one; nothing is sent, so the extra data is not written.
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // Unlike Minecraft, which closes any menu already open before opening a new one, the old
        // menu is replaced here without its removed call.
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return openMenu(provider); }
    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) { return openMenu(provider); }
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        // Leaves containerMenu null, where Minecraft falls back to the player's own inventory menu
        // and sends the client a close packet.
        containerMenu = null;
    }
}
