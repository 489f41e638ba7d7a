/*
 * Checks what the client shows, plays and sends for mod blocks. These are the crosshair HUD text,
 * the assembly show's shell overlay, cord sag with and without cord physics, the desk module
 * config rows and the vessel allay sound filter. Each test places blocks in the shared StandIn
 * game at its own Sandbox.spot, then stands the client player nearby. It copies the blocks into
 * the client level with ClientView, posts the NeoForge event the game would, and inspects what the
 * handlers drew, returned or sent. Tests that flip a WalkersClientConfig value set it back at the
 * end.
 */
package dev.torbevia.client;

import static dev.torbevia.client.ClientView.MC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.torbevia.ModContent;
import dev.torbevia.Sandbox;
import dev.torbevia.WalkersClientConfig;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.ControlDeskBlockEntity;
import dev.torbevia.content.CordLinks;
import dev.torbevia.content.SignalLeverBlock;
import dev.torbevia.network.AssemblyShowPayload;

import java.util.ArrayList;
import java.util.List;

import moth.boxxed.panels.content.modules.SwitchModule;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** What the client shows and sends about blocks in the world. */
class ClientWorldTest {
    /**
     * One game shared by every test in the class. Tests keep apart by each taking its own
     * Sandbox.spot.
     */
    static final StandIn game = Sandbox.client();

    /** The text the HUD draws this frame. */
    static List<String> hud() {
        // Strings drawn through drawCenteredString are collected in call order; any other draw
        // call is not recorded.
        List<String> drawn = new ArrayList<>();
        // The 427 by 240 graphics is the screen size the HUD handler lays its text out against.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(new GuiGraphics(427, 240) {
            @Override public void drawCenteredString(Font font, Component text, int x, int y, int colour) { drawn.add(text.getString()); }
        }));
        return drawn;
    }

    @Test
    void theCrosshairOnASignalLeverShowsItsPower() {
        BlockPos spot = Sandbox.spot();
        game.level.setBlock(spot, ModContent.SIGNAL_LEVER.get().defaultBlockState().setValue(SignalLeverBlock.POWER, 7), 3);
        game.level.setBlock(spot.east(), Blocks.STONE.defaultBlockState(), 3);
        ClientView.stand(game, Vec3.atBottomCenterOf(spot.south(2)));
        ClientView.copy(game, spot, 1);
        ClientView.aim(spot, Direction.SOUTH);
        // The lever's POWER of 7 becomes the single line "Power 7"; aiming at the plain stone
        // beside it draws nothing.
        assertEquals(List.of("Power 7"), hud());
        ClientView.aim(spot.east(), Direction.SOUTH);
        assertEquals(List.of(), hud());
    }

    /** The shell vertices the assembly show draws in one frame, seen from {@code eye}. */
    static int shellVertices(Vec3 eye) {
        Camera camera = new Camera();
        camera.setPosition(eye);
        // drawn is a running total on the shared shell buffers, so the vertices of this frame are
        // the difference from before to after.
        int before = Overlay.SHELL_BUFFERS.drawn;
        // The render event gets a camera at eye, a zero partial tick and an identity projection.
        AssemblyShowClient.onRenderLevel(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_LEVEL, camera, new DeltaTracker(0f), new Matrix4f()));
        return Overlay.SHELL_BUFFERS.drawn - before;
    }

    @Test
    void theAssemblyShowLightsTheHullThenTheLimbsForTwoTicks() {
        BlockPos hull = Sandbox.spot();
        ClientView.stand(game, Vec3.atBottomCenterOf(hull.south(4)));
        // The first list is the hull, which is two adjacent blocks. The next two lists are the
        // limbs, each one block.
        List<List<BlockPos>> parts = List.of(List.of(hull, hull.east()), List.of(hull.above(3)), List.of(hull.below(3)));
        // Sent through PacketDistributor to the server player, whose payload the client handler
        // receives and starts showing.
        PacketDistributor.sendToPlayer(game.player, new AssemblyShowPayload(parts));
        Vec3 eye = Vec3.atCenterOf(hull).add(10, 10, 10); // sees the up, east and south faces
        // first tick: the hull (five faces: the shared one is hidden) and the first half of the limbs
        assertEquals(4 * (5 + 3), shellVertices(eye));
        // After one tick the second limb joins: 4 vertices per visible face times 5 + 3 + 3 faces
        // gives 44.
        ClientView.tick();
        assertEquals(4 * (5 + 3 + 3), shellVertices(eye));
        ClientView.tick();
        // After the second tick the show has ended and nothing is drawn.
        assertEquals(0, shellVertices(eye), "the frame is over");
    }

    /** The middle of the heights at which a level look north at {@code at}'s x finds a drawn cord; NaN if none. */
    static double cordHeight(Vec3 at) {
        // The scan runs from 4 below to 2 above at.y in 0.02 steps, about 300 rays. Each starts 3
        // blocks toward -z at at's x and points along +z. The heights that hit are averaged to the
        // cord's centre height there.
        double sum = 0;
        int hits = 0;
        for (double y = at.y - 4; y <= at.y + 2; y += 0.02) {
            if (CordRenderer.lookedAt(new Vec3(at.x, y, at.z - 3), new Vec3(0, 0, 1)) == null) continue;
            sum += y;
            hits++;
        }
        return hits == 0 ? Double.NaN : sum / hits;
    }

    @Test
    void aCordHangsInASagThatSwingsOnlyWithCordPhysics() throws InterruptedException {
        BlockPos a = Sandbox.spot().above(4), b = a.east(6);
        game.level.setBlock(a, ModContent.CONNECTOR_BLOCK.get().defaultBlockState(), 3);
        game.level.setBlock(b, ModContent.CONNECTOR_BLOCK.get().defaultBlockState(), 3);
        // Port 4 of the block at a is joined to port 10 of the block at b on the server; copy then
        // carries the link to the client.
        CordLinks.connect(game.level.getBlockEntity(a), 4, game.level.getBlockEntity(b), 10);
        ClientView.stand(game, Vec3.atBottomCenterOf(a.south(3)));
        ClientView.copy(game, a, 0);
        ClientView.copy(game, b, 0);
        ConnectorBlockEntity end = (ConnectorBlockEntity) MC.level.getBlockEntity(a);
        // Each end point is the block's lower corner plus its port's face offset, so mid is the
        // true middle of the chord between the ports.
        Vec3 pa = Vec3.atLowerCornerOf(a).add(CordLinks.ports(end)[4].face());
        Vec3 pb = Vec3.atLowerCornerOf(b).add(CordLinks.ports(MC.level.getBlockEntity(b))[10].face());
        Vec3 mid = pa.add(pb).scale(0.5);
        // The cord length grows the span by DEFAULT_SLACK and adds it twice more. sag is the depth
        // of a V of that length across the span: each half L/2 over a horizontal span/2 drops
        // sqrt((L/2)² − (span/2)²) = sqrt(L² − span²)/2.
        double span = pa.distanceTo(pb), length = span * (1 + CordLinks.DEFAULT_SLACK) + 2 * CordLinks.DEFAULT_SLACK;
        double sag = Math.sqrt(length * length - span * span) / 2;
        CordRenderer renderer = new CordRenderer();
        // The buffers only receive the draw; the cord's shape is read back through
        // CordRenderer.lookedAt.
        MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(new ByteBufferBuilder(256));

        // 25 renders 100 ms apart give the physics about 2.5 s of real time to swing and settle.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            renderer.render(end, 0, new PoseStack(), buffers, 0, 0);
        }
        double settled = cordHeight(mid) - mid.y;
        // The settled middle must hang more than 1 block below the chord but at least 0.5 above
        // the still curve's depth.
        assertTrue(settled < -1 && settled > -sag + 0.5, "the rope swings and hangs by its length: " + settled);

        // With physics off, one render already yields the still curve at mid.y − sag, within 0.05.
        // A later frame must not move it.
        WalkersClientConfig.CORD_PHYSICS.set(false);
        renderer.render(end, 0, new PoseStack(), buffers, 0, 0);
        assertEquals(mid.y - sag, cordHeight(mid), 0.05, "without physics: the still curve");
        Thread.sleep(100);
        renderer.render(end, 0, new PoseStack(), buffers, 0, 0);
        assertEquals(mid.y - sag, cordHeight(mid), 0.05);
        WalkersClientConfig.CORD_PHYSICS.set(true);
    }

    @Test
    void closingTheModuleConfigAppliesTheDeskSlotPicked() {
        BlockPos spot = Sandbox.spot();
        game.level.setBlock(spot, ModContent.CONTROL_DESK.get().defaultBlockState(), 3);
        ControlDeskBlockEntity desk = (ControlDeskBlockEntity) game.level.getBlockEntity(spot);
        // The module is added on the server desk before the copy, so the client desk receives it
        // with the update tag.
        desk.tryAddModule("lamp", new SwitchModule(0, 0));
        ClientView.stand(game, Vec3.atBottomCenterOf(spot.south(2)));
        ClientView.copy(game, spot, 0);
        ControlDeskBlockEntity seen = (ControlDeskBlockEntity) MC.level.getBlockEntity(spot);

        // Rows are built from the client's copy of the desk; a desk with one module gives one row.
        List<DeskPortConfigValue> rows = DeskPortConfigValue.of(seen.getModule("lamp"), spot);
        assertEquals(1, rows.size());
        assertEquals(0, rows.get(0).get().n(), "unplaced");
        rows.get(0).set(new DeskPortConfigValue.Place(3));
        // apply sends the chosen slot to the server and updates the client's desk at once.
        rows.get(0).apply();
        assertEquals(3, desk.slotOf("lamp"));
        assertEquals(3, seen.slotOf("lamp"), "the client's own desk follows at once");
        // an unchanged row sends nothing more
        desk.assignSlot("lamp", 5);
        rows.get(0).apply();
        assertEquals(5, desk.slotOf("lamp"));
    }

    /**
     * The record's accessors have SoundInstance's getter names, so they supply the sound's
     * location and position.
     */
    record Sound(ResourceLocation getLocation, double getX, double getY, double getZ) implements SoundInstance {}

    /**
     * Returns the sound as it stands after every handler ran; null means a handler dropped it.
     */
    static SoundInstance heard(ResourceLocation sound, Vec3 at) {
        PlaySoundEvent event = new PlaySoundEvent(new Sound(sound, at.x, at.y, at.z));
        NeoForge.EVENT_BUS.post(event);
        return event.getSound();
    }

    @Test
    void muteVesselAllaySilencesTheAllayInsideALoadedVesselOnly() {
        BlockPos spot = Sandbox.spot();
        game.level.setBlock(spot, ModContent.ALLAY_VESSEL.get().defaultBlockState(), 3);
        ClientView.stand(game, Vec3.atBottomCenterOf(spot.south(2)));
        ClientView.copy(game, spot, 0);
        ResourceLocation allay = SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM.getLocation();
        Vec3 inside = Vec3.atCenterOf(spot);
        // The vessel sits at inside and muting is off by default, so the allay sound passes
        // unchanged.
        assertNotNull(heard(allay, inside), "off by default");
        WalkersClientConfig.MUTE_VESSEL_ALLAY.set(true);
        assertNull(heard(allay, inside));
        // 1.4 above the vessel centre is still muted, and with-item allay sounds are muted too.
        // 1.6 above plays, which puts the cutoff between them.
        assertNull(heard(SoundEvents.ALLAY_AMBIENT_WITH_ITEM.getLocation(), inside.add(0, 1.4, 0)));
        assertNotNull(heard(allay, inside.add(0, 1.6, 0)), "farther than 1.5 blocks");
        assertNotNull(heard(SoundEvents.UI_BUTTON_CLICK.value().getLocation(), inside), "other sounds play");
        WalkersClientConfig.MUTE_VESSEL_ALLAY.set(false);
    }
}
