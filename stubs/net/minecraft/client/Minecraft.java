// Stand-in for Minecraft 1.21.1: the client, made on first use; the loader fills level and player (Minecraft).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static Minecraft instance;

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    /** Glue: whether the game is paused. */
    public boolean pause;

    private final Window window = new Window(1L, 854, 480, 2);
    /**
     * The partial tick is fixed at 0 here, where the game's timer changes it every frame.
     */
    private final DeltaTracker timer = new DeltaTracker(0f);
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private EntityRenderDispatcher entityRenderDispatcher;
    private final ResourceManager resourceManager = ResourceManager.CLASSPATH;
    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.gui.components.DebugScreenOverlay debugOverlay = new net.minecraft.client.gui.components.DebugScreenOverlay();

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }
    public boolean isPaused() { return pause; }
    public DeltaTracker getTimer() { return timer; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public TextureManager getTextureManager() { return textureManager; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public EntityModelSet getEntityModels() { return entityModels; }
    public net.minecraft.client.sounds.SoundManager getSoundManager() { return soundManager; }
    public net.minecraft.client.gui.components.DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher();
        return entityRenderDispatcher;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // An unknown atlas location gets a new atlas here, kept in the map, where the game only
        // serves the atlases it has loaded.
        return atlases.computeIfAbsent(atlas, TextureAtlas::new)::getSprite;
    }
}
