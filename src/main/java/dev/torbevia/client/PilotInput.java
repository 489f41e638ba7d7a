/*
 * Turns the client's input into walker control while a station is manned, keeping all pilot state
 * in static fields that the event handlers share. One of start, startRemote or startPanel calls
 * begin, which resets that state. Then, on every tick, onClientTickPre handles the lean-mode
 * toggles and swallows the clicks the walker owns, and onClientTick checks the station, builds the
 * key word from keys and mouse motion, and sends one payload through send. While a station is set,
 * the other handlers zero the player's movement, move the scroll wheel to gear, freeze the view
 * and cancel interactions. leave sends one last word and clears the station, and renderers read
 * the live word back through panelKeys, controlsKeys and remoteKeys.
 */
package dev.torbevia.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.torbevia.WalkersClientConfig;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.network.PilotStatusPayload;
import dev.torbevia.network.WalkerControlPayload;
import dev.torbevia.walker.WalkerBrain;
import dev.ryanhcode.sable.Sable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Piloting a walker from the Pilot Controls, a remote in hand or a panel module. While a station is
 * manned, the player's own movement, clicks and hotbar keys are taken over: every client tick the
 * held keys go to the server as a {@link WalkerBrain} key word in a {@link WalkerControlPayload},
 * together with the mouse channels (lean and turn, or the limb moved by hand), and the server answers
 * with the walker's status. Sneaking leaves the station.
 */
public final class PilotInput {

    private PilotInput() {}

    /**
     * Translation key of the group that every mapping built by key is filed under.
     */
    private static final String CATEGORY = "key.categories.let_it_walk";

    /**
     * RAISE and LOWER add KEY_UP and KEY_DOWN to the word each tick they are held.
     */
    public static final KeyMapping RAISE = key("raise", InputConstants.KEY_R);
    public static final KeyMapping LOWER = key("lower", InputConstants.KEY_V);
    /** Held: the mouse leans and turns the walker instead of the view. */
    public static final KeyMapping LEAN = key("lean", InputConstants.KEY_LALT);
    /**
     * FLIGHT, DASH, GRAB and CRAB each add their one bit while held; the server decides what a
     * press or a hold means.
     */
    public static final KeyMapping FLIGHT = key("flight", InputConstants.KEY_G);
    public static final KeyMapping DASH = key("dash", InputConstants.KEY_H);
    public static final KeyMapping GRAB = key("grab", InputConstants.KEY_B);
    public static final KeyMapping CRAB = key("crab", InputConstants.KEY_N);
    /** Toggles leaning with the mouse on and off, as if {@link #LEAN} were held. */
    public static final KeyMapping LEAN_MODE = key("lean_mode", InputConstants.KEY_Z);

    /**
     * Prefixes the name into a translation key, so "raise" becomes "key.let_it_walk.raise".
     */
    private static KeyMapping key(String name, int defaultKey) {
        return new KeyMapping("key.let_it_walk." + name, defaultKey, CATEGORY);
    }

    /** A mouse pixel turns the walker as far as it turns the view at the default sensitivity. */
    private static final double TURN_PER_PIXEL = Math.toRadians(0.15);
    /** A mouse pixel leans the walker this far; a hundred pixels lean it fully. */
    private static final double LEAN_PER_PIXEL = WalkerBrain.MAX_LEAN / 100.0;
    /** The reach of the Pilot Controls and of a panel station, squared. */
    private static final double REACH_SQR = 8 * 8;

    /** A manned station: its kind (as the payload names it), where it is, and a panel module's name. */
    private record Station(byte kind, BlockPos pos, String name) {}

    /**
     * Null when not piloting, and every handler returns early on null. begin sets it; leave clears
     * it, and so does onClientTick when the player or level is gone.
     */
    private static @Nullable Station station;
    /** The gear index, 0 to 4; kept when leaving, so the next station starts in it. */
    private static int gear = 1;
    /** The key word sent last. */
    private static int keys;
    /**
     * Consecutive ticks in which the jump bit has been sent. It is reset to 0 on release or while
     * a screen is open, and it keeps counting past a full charge.
     */
    private static int jumpTicks;
    /**
     * Flipped by LEAN_MODE presses. Neither begin nor leave resets it, so it carries over to the
     * next station.
     */
    private static boolean leanMode;
    /** False until use is let go after the click that manned the station, so that click sends no use key. */
    private static boolean useReleased;
    /**
     * Lean built up from mouse motion, each value clamped to plus or minus MAX_LEAN. Both are
     * zeroed on any tick when no lean key or mode is active, or when a limb chord is held.
     */
    private static double leanRoll, leanPitch;
    /** The limb chord held (1 to 9 from the hotbar keys, 0 for none) and the mouse totals since it began. */
    private static int chord, limbUp, limbFwd;
    /** The cursor at the last tick, for the mouse motion since; NaN when it has to be taken afresh. */
    private static double lastX = Double.NaN, lastY;
    /**
     * Reset to NONE by begin, so a status from an earlier walker is not shown at the new station.
     */
    private static PilotStatusPayload status = PilotStatusPayload.NONE;

    /** Right-click on the Pilot Controls at {@code controls}. */
    public static void start(BlockPos controls) {
        // Made immutable because it is kept in station and compared with equals on every tick and
        // in the key readers.
        begin(new Station(WalkerControlPayload.CONTROLS, controls.immutable(), ""));
    }

    /** Use of a linked remote in {@code hand}. */
    public static void startRemote(InteractionHand hand) {
        // A remote has no block, so BlockPos.ZERO fills the position. The kind records the hand,
        // and valid later checks that this same hand still holds a remote.
        begin(new Station(hand == InteractionHand.MAIN_HAND ? WalkerControlPayload.REMOTE
                : WalkerControlPayload.REMOTE_OFF_HAND, BlockPos.ZERO, ""));
    }

    /** Use of the remote module {@code moduleName} on the panel at {@code panelPos}. */
    public static void startPanel(BlockPos panelPos, String moduleName) {
        // The module name tells apart several remote modules on one panel; panelKeys matches the
        // name as well as the position.
        begin(new Station(WalkerControlPayload.PANEL, panelPos.immutable(), moduleName));
    }

    /**
     * Resets everything tied to one piloting session. gear and leanMode are left as they were.
     */
    private static void begin(Station at) {
        Minecraft mc = Minecraft.getInstance();
        station = at;
        keys = 0;
        jumpTicks = 0;
        // The click that started piloting may still be held; KEY_USE is only sent once use has
        // been let go.
        useReleased = false;
        leanRoll = leanPitch = 0;
        chord = limbUp = limbFwd = 0;
        // NaN makes the first tick's mouse delta zero instead of the jump from wherever the cursor
        // was.
        lastX = Double.NaN;
        status = PilotStatusPayload.NONE;
        // The true flag shows the message on the action bar instead of in chat.
        if (mc.player != null) mc.player.displayClientMessage(
                Component.translatable("let_it_walk.pilot.start").withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Leaves the station. With rememberWalkKeys on, the walk keys held (and gear and crab) are sent
     * once more as a latched word, so the walker carries on without a pilot; otherwise it is told to
     * stop.
     */
    private static void leave() {
        // Cleared before sending, so the input handlers let go at once; was keeps the station for
        // this last packet.
        Station was = station;
        station = null;
        if (was == null) return;
        int gearBits = gear << WalkerBrain.GEAR_SHIFT;
        // The word already holds gear bits from onClientTick. With the option on, the last word is
        // KEY_LATCH plus whatever part of keys LATCH_KEEP lets through. With it off, the word is
        // the gear bits alone, with no movement key set.
        int last = WalkersClientConfig.rememberWalkKeys()
                ? WalkerBrain.KEY_LATCH | (keys & WalkerBrain.LATCH_KEEP) : gearBits;
        // Any limb held by hand is let go with the station.
        chord = limbUp = limbFwd = 0;
        // Lean, pitch and turn go out as zero. chord was just zeroed, so the limb channel sent is
        // the no-limb value.
        send(was, last, 0, 0, 0);
    }

    /** This client's live keys while it pilots the panel module {@code moduleName} at {@code panelPos}, else -1. */
    public static int panelKeys(BlockPos panelPos, String moduleName) {
        Station s = station;
        // Returns -1 rather than 0 when not piloting here, so a caller can tell an unmanned
        // station from one whose pilot holds no key.
        return s != null && s.kind == WalkerControlPayload.PANEL && s.pos.equals(panelPos)
                && s.name.equals(moduleName) ? keys : -1;
    }

    /** This client's live keys while it pilots the Pilot Controls at {@code pos}, else -1. */
    static int controlsKeys(BlockPos pos) {
        Station s = station;
        return s != null && s.kind == WalkerControlPayload.CONTROLS && s.pos.equals(pos) ? keys : -1;
    }

    /** This client's live keys while it pilots from a remote in hand, else -1. */
    static int remoteKeys() {
        Station s = station;
        // Either hand counts, so the first-person remote drawing shows the keys whichever hand
        // holds it.
        return s != null && (s.kind == WalkerControlPayload.REMOTE || s.kind == WalkerControlPayload.REMOTE_OFF_HAND)
                ? keys : -1;
    }

    /** The walker's state, as the server last reported it to this pilot. */
    public static void status(PilotStatusPayload msg) {
        // Stored as received and read by the HUD through status().
        status = msg;
    }

    static boolean piloting() { return station != null; }

    static int gear() { return gear; }

    static PilotStatusPayload status() { return status; }

    static boolean leanMode() { return leanMode; }

    /** How far the jump is charged, 0 to 1, by how long it has been held. */
    static float jumpCharge() {
        // Rises in a straight line with jumpTicks and stays at 1 once jumpTicks reaches
        // JUMP_CHARGE_TICKS.
        return Math.min(1f, jumpTicks / (float) WalkerBrain.JUMP_CHARGE_TICKS);
    }

    /** Whether the mouse works the walker (lean and turn, or a limb) rather than the view. */
    private static boolean mouseTaken() {
        // onPlayerTurn checks this on every view update, so the view freezes and unfreezes with
        // the key, the mode and the chord.
        return station != null && (LEAN.isDown() || leanMode || chord != 0);
    }

    /** Before the game handles its keys: drop, inventory and the hotbar keys belong to the walker now. */
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        // Presses made away from a station are dropped too, so none toggle the next one.
        boolean toggled = false;
        while (LEAN_MODE.consumeClick()) toggled = !toggled;
        if (station == null) return;
        // Only an odd number of presses flips the mode, so two presses in one tick leave it as it
        // was.
        if (toggled) leanMode = !leanMode;
        Options o = Minecraft.getInstance().options;
        swallow(o.keyDrop);
        swallow(o.keyInventory);
        // Swallowing a click does not release the key, so onClientTick still sees the hotbar keys
        // as held for chords, and drop and inventory for their bits.
        for (KeyMapping k : o.keyHotbarSlots) swallow(k);
    }

    private static void swallow(KeyMapping key) {
        // consumeClick returns true once for each queued click, so this loop empties the whole
        // queue.
        while (key.consumeClick()) {
            // The click is used up here, so the game never sees it.
        }
    }

    /** Each tick while piloting: check the station is still there, build the key word and send it. */
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Station s = station;
        if (s == null) return;
        LocalPlayer player = mc.player;
        // Nothing is sent here, since there is no connection left to send on.
        if (player == null || mc.level == null) {
            // Gone with the world: nothing left to tell.
            station = null;
            return;
        }
        // This reads the sneak mapping itself, which onMovementInput's clearing of shiftKeyDown
        // does not affect. On this tick only the leave packet goes out.
        if (mc.options.keyShift.isDown() || !valid(mc, player, s)) {
            leave();
            return;
        }
        double mx = mc.mouseHandler.xpos(), my = mc.mouseHandler.ypos();
        // The cursor motion in pixels since the last tick. It is zero on the first tick after
        // lastX was set to NaN, and lastY needs no check of its own because it is always written
        // together with lastX.
        double dx = Double.isNaN(lastX) ? 0 : mx - lastX, dy = Double.isNaN(lastX) ? 0 : my - lastY;
        lastX = mx;
        lastY = my;
        // The gear goes into the word's gear field, so every word carries it, even one with no
        // keys held.
        int gearBits = gear << WalkerBrain.GEAR_SHIFT;
        // With a screen open (chat, pause) the walker stands, but the station stays manned.
        if (mc.screen != null) {
            // keys is stored as well, so the renderers show no buttons pressed while the screen is
            // open.
            keys = gearBits;
            jumpTicks = 0;
            // The cursor is moved freely (and recentred on closing), so take it afresh afterwards.
            lastX = Double.NaN;
            // leanRoll and leanPitch keep their values, so if lean is still active when the screen
            // closes, it carries on from where it was.
            send(s, keys, 0, 0, 0);
            return;
        }
        Options o = mc.options;
        int k = gearBits;
        if (o.keyUp.isDown()) k |= WalkerBrain.KEY_FORWARD;
        if (o.keyDown.isDown()) k |= WalkerBrain.KEY_BACK;
        if (o.keyLeft.isDown()) k |= WalkerBrain.KEY_LEFT;
        if (o.keyRight.isDown()) k |= WalkerBrain.KEY_RIGHT;
        if (RAISE.isDown()) k |= WalkerBrain.KEY_UP;
        if (LOWER.isDown()) k |= WalkerBrain.KEY_DOWN;
        if (o.keyJump.isDown()) k |= WalkerBrain.KEY_JUMP;
        if (o.keySprint.isDown()) k |= WalkerBrain.KEY_GALLOP;
        // The four redstone keys, in the order of PilotControlsBlockEntity.REDSTONE_KEYS.
        if (!o.keyUse.isDown()) useReleased = true;
        else if (useReleased) k |= WalkerBrain.KEY_USE;
        // Attack has no release latch like use, so a held attack goes out from the first tick.
        if (o.keyAttack.isDown()) k |= WalkerBrain.KEY_ATTACK;
        if (o.keyDrop.isDown()) k |= WalkerBrain.KEY_DROP;
        if (o.keyInventory.isDown()) k |= WalkerBrain.KEY_INVENTORY;
        // Flight and grab toggle on the server, which sees the press; dash charges while held.
        if (FLIGHT.isDown()) k |= WalkerBrain.KEY_FLIGHT;
        if (DASH.isDown()) k |= WalkerBrain.KEY_DASH;
        if (GRAB.isDown()) k |= WalkerBrain.KEY_GRAB;
        if (CRAB.isDown()) k |= WalkerBrain.KEY_CRAB;
        // Saved before the mouse handling, so the key readers and leave see this tick's word.
        keys = k;
        // For example, jump held for three ticks gives jumpTicks 3, and one tick without it brings
        // it back to 0.
        jumpTicks = (k & WalkerBrain.KEY_JUMP) != 0 ? jumpTicks + 1 : 0;

        // A hotbar key held picks a limb to move by hand; the mouse then moves it.
        int held = 0;
        // The first held slot wins, and slot index 0 becomes chord 1. Holding slots 2 and 5
        // (indices 1 and 4) gives chord 2.
        for (int i = 0; i < o.keyHotbarSlots.length && held == 0; i++) if (o.keyHotbarSlots[i].isDown()) held = i + 1;
        if (held != chord) {
            // A new chord starts its totals from the centre.
            chord = held;
            limbUp = limbFwd = 0;
        }
        // Only the lean branch sets a turn, so a limb chord or plain flying leaves the heading
        // unchanged.
        double turn = 0;
        if (chord != 0) {
            // Mouse away (up the screen) lifts the limb, sideways swings it forward and back.
            limbUp -= (int) Math.round(dy);
            // Each tick's delta is rounded before it is added; a dy of -3.4 adds 3 to limbUp, and
            // motion under half a pixel per tick is lost.
            limbFwd += (int) Math.round(dx);
            leanRoll = leanPitch = 0;
        } else if (LEAN.isDown() || leanMode) {
            // Sideways rolls the hull and turns it, as a rider leans into a turn; up and down pitch it.
            // Positive roll and turn are both to the left, so the mouse to the right gives both negative.
            leanRoll = clamp(leanRoll - dx * LEAN_PER_PIXEL, WalkerBrain.MAX_LEAN);
            // Worked: from zero, 50 pixels to the right gives leanRoll of -MAX_LEAN/2, and a
            // further 80 pixels stops at -MAX_LEAN. Moving the mouse down (dy positive) raises the
            // pitch.
            leanPitch = clamp(leanPitch + dy * LEAN_PER_PIXEL, WalkerBrain.MAX_LEAN);
            // Turn is not added up over ticks: it is sent fresh each tick, so the walker turns
            // only while the mouse moves.
            turn = -dx * TURN_PER_PIXEL;
        } else {
            // Letting go of lean drops the lean at once rather than easing it back.
            leanRoll = leanPitch = 0;
        }
        send(s, k, leanRoll, leanPitch, turn);
    }

    private static double clamp(double v, double max) {
        // A symmetric clamp: with max 1, the value 1.7 gives 1 and -3 gives -1.
        return Math.max(-max, Math.min(max, v));
    }

    private static void send(Station s, int word, double roll, double pitch, double turn) {
        // The lean, limb and turn values are packed by WalkerControlPayload's helpers, and kind
        // and name tell the server which station sent them. The limb comes from the static chord
        // fields rather than from parameters, which is why leave zeroes them before its last send.
        PacketDistributor.sendToServer(new WalkerControlPayload(s.pos, word,
                WalkerControlPayload.lean(roll), WalkerControlPayload.lean(pitch),
                WalkerControlPayload.limb(chord, limbUp, limbFwd), WalkerControlPayload.turn(turn), s.kind, s.name));
    }

    /** The station is still there and within reach: the controls' block, the remote in its hand, the panel. */
    private static boolean valid(Minecraft mc, LocalPlayer player, Station s) {
        // A dead pilot leaves whatever the station.
        if (!player.isAlive()) return false;
        if (s.kind == WalkerControlPayload.CONTROLS) {
            // Fails when the block entity is gone or is of another type; otherwise canPlayerUse
            // decides whether the player may still use it.
            return mc.level.getBlockEntity(s.pos) instanceof PilotControlsBlockEntity be && be.canPlayerUse(player);
        }
        if (s.kind == WalkerControlPayload.PANEL) {
            // The distance goes through Sable's helper and is compared with REACH_SQR, 64, so a
            // panel more than 8 blocks away ends piloting.
            return Sable.HELPER.distanceSquaredWithSubLevels(mc.level, player.position(),
                    Vec3.atCenterOf(s.pos)) <= REACH_SQR;
        }
        // Any kind other than CONTROLS and PANEL counts as a remote: REMOTE means the main hand,
        // and the rest the off hand.
        InteractionHand hand = s.kind == WalkerControlPayload.REMOTE ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // Only the item type is checked, so swapping in a different remote keeps the station
        // manned.
        return player.getItemInHand(hand).getItem() instanceof RemoteControllerItem;
    }

    /** The player stands still while piloting: the movement keys drive the walker instead. */
    public static void onMovementInput(MovementInputUpdateEvent event) {
        if (station == null) return;
        Input in = event.getInput();
        // Both the key flags and the impulses below are cleared, so the player neither walks,
        // jumps nor crouches.
        in.up = in.down = in.left = in.right = in.jumping = in.shiftKeyDown = false;
        in.forwardImpulse = 0;
        in.leftImpulse = 0;
    }

    /** The wheel shifts gear instead of the hotbar slot. */
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        // Ignored while a screen is open, so the wheel still scrolls screens, and ignored for a
        // zero vertical delta.
        if (station == null || Minecraft.getInstance().screen != null || event.getScrollDeltaY() == 0) return;
        // Each event moves exactly one gear, whatever its size, and the result is clamped to the
        // GEAR_SPEED indices; scrolling up at the last index stays there.
        gear = Math.max(0, Math.min(WalkerBrain.GEAR_SPEED.length - 1, gear + (event.getScrollDeltaY() > 0 ? 1 : -1)));
        // Cancelled so the selected hotbar slot does not change too.
        event.setCanceled(true);
    }

    /** The view holds still while the mouse works the walker. */
    public static void onPlayerTurn(CalculatePlayerTurnEvent event) {
        // The game scales mouse motion by (s * 0.6 + 0.2) cubed, which is zero at s = -1/3.
        if (mouseTaken()) event.setMouseSensitivity(-1.0 / 3.0);
    }

    /** Use, attack and pick act on nothing while piloting: use and attack are read as keys instead. */
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (station == null) return;
        // Cancelling keeps the game from acting on the click, and setSwingHand(false) stops the
        // arm swing as well.
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
