/*
 * Builds the mod's in-game wiki entries for Dashpanels. register() adds one page per block or
 * item, each keyed by an id in the let_it_walk namespace, tied to a ModContent entry and placed in
 * the shared WALKERS category. The class holds no state besides that category and cannot be
 * instantiated, and the pages exist only once register() has run. The page text is player-facing
 * guidance on controls and wiring, so it must be kept in step with the behaviour it describes.
 */
package dev.torbevia.client;

import dev.torbevia.ModContent;

import moth.boxxed.panels.api.wiki.WikiCategory;
import moth.boxxed.panels.api.wiki.WikiPage;
import moth.boxxed.panels.api.wiki.WikiableEntries;

import net.minecraft.resources.ResourceLocation;

/**
 * Wiki pages for the mod's blocks, registered with Dashpanels.
 */
public final class WikiPages {

    /**
     * Shared category for every page below; its id uses the same let_it_walk namespace as the page
     * keys.
     */
    public static final WikiCategory WALKERS =
        new WikiCategory("let_it_walk");

    /**
     * Private constructor, since the class only holds static members.
     */
    private WikiPages() {
    }

    /**
     * Registers all pages, which are absent until this runs. Each call pairs an id with a page
     * built from a ModContent entry, and a page's paragraphs appear in the order they are added.
     */
    public static void register() {
        // Connector Block page: explains assembly by right-click, that the facing side is the
        // walker's front, and that limbs are steered by wiring them to this block.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "connector_block"),
            WikiPage.of(ModContent.CONNECTOR_BLOCK)
                .category(WALKERS)
                .addParagraph("A block that takes control of a walker. Right-click it "
                    + "to assemble the walker; the walker's front is the side it faces "
                    + "(a Limb Positioner shows it). To steer the limbs, wire them with "
                    + "a Cord to the Connector Block itself."));

        // Allay Vessel page: how to catch an allay (directly, or led on a lead while it stands on
        // the ground), restoring its strength with a jukebox, and that an unwired vessel lets the
        // allay steer.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "allay_vessel"),
            WikiPage.of(ModContent.ALLAY_VESSEL)
                .category(WALKERS)
                .addParagraph("A walker's source of power. Right-click an allay with it "
                    + "to catch it - or right-click an allay with a lead, then the "
                    + "vessel, if it stands on the ground. Over time the allay loses "
                    + "its strength: to restore it, put a jukebox next to the vessel "
                    + "and play a disc. To power a walker, wire the vessel to a "
                    + "Connector Block with a Cord - otherwise the allay steers the "
                    + "walker itself."));

        // Leg Joint page: required for any walker; it covers the three modes switched with the
        // Limb Positioner, footless chains counting as arms, and fastening the base.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "leg_joint"),
            WikiPage.of(ModContent.LEG_JOINT)
                .category(WALKERS)
                .addParagraph("The main part of a walker: no walker can be built without it. "
                    + "It has three modes, changed with a Limb Positioner: look at the joint, "
                    + "hold Shift and turn the mouse wheel. A chain of joints with no foot "
                    + "is an arm. Shift + right-click with an empty hand fastens the joint's base."));

        // Claw Foot page, in two paragraphs: when footless limbs count as arms, and how adjacent
        // feet at one height merge into square groups such as 2 x 2 and 3 x 3, with the sole's
        // 15-degree limit.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "claw_foot"),
            WikiPage.of(ModContent.CLAW_FOOT)
                .category(WALKERS)
                .addParagraph("A plain foot block: it makes a walker walk better. Limbs can "
                    + "be built without it, but they count as arms if the walker already has "
                    + "limbs with feet.")
                .addParagraph("Simple Feet set side by side at one height join into one big "
                    + "foot: four 2 x 2, nine 3 x 3; the leg stands on its middle. Break one "
                    + "and the rest are plain feet again. The sole of a foot turns onto the "
                    + "ground at most 15 degrees."));

        // Cord page: which ports it wires, changing its length with the mouse wheel, removal by
        // left-click and dyeing.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "cord"),
            WikiPage.of(ModContent.CORD)
                .category(WALKERS)
                .addParagraph("Wires ports together: the Connector Block, the Allay Vessel, "
                    + "the Control Board, the Control Desk and Redstone Sockets. Its length "
                    + "can be changed: right-click + mouse wheel. To take a cord down: "
                    + "left-click it. Right-click a cord with a dye to colour it."));

        // Control Board page: its input goes to the Connector Block, and the second paragraph
        // lists its eight outputs in order; keep this list matching the board's actual outputs.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "control_board"),
            WikiPage.of(ModContent.CONTROL_BOARD)
                .category(WALKERS)
                .addParagraph("Turns controls into a walker's commands. Its input is wired "
                    + "with a Cord to the walker's Connector Block.")
                .addParagraph("It has eight outputs: forward, back, left, right, suspension "
                    + "lower, suspension higher, crab mode and jump. Wire each to a slot of a "
                    + "Control Desk or to a Redstone Socket: its signal is that command."));

        // Control Desk page: binding modules to slots with the Panel Wrench, and how a joystick
        // steers an arm, which bends only when desk, Control Board and Connector Block are wired
        // in a chain.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "control_desk"),
            WikiPage.of(ModContent.CONTROL_DESK)
                .category(WALKERS)
                .addParagraph("A Dashpanels-style panel for steering a walker: modules are "
                    + "put on it. Each module is given to a slot of the desk in its menu, "
                    + "with a Panel Wrench. The slot is wired with a Cord to a Control Board "
                    + "(or a Redstone Socket).")
                .addParagraph("Arms are wired with a Cord straight to a slot of the desk. "
                    + "In a joystick's menu (Panel Wrench), set its Arm Slot to that slot: "
                    + "the joystick steers the arm - up and down raise and lower it, left "
                    + "and right carry it sideways. An arm bends only if the desk is wired "
                    + "to a Control Board, and the Control Board to the Connector Block."));

        // Limb Positioner page: dragging joints, changing modes, choosing the front, toggling arm
        // swing, copying a limb's pose (mirrored across the walker) and resetting a pose.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "limb_positioner"),
            WikiPage.of(ModContent.LIMB_POSITIONER)
                .category(WALKERS)
                .addParagraph("Lets you change the pose of limbs. Right-click drags a joint; "
                    + "Shift + mouse wheel on a joint changes its mode: hinge, swivel or "
                    + "both. Right-click a side of a Connector Block to make it the walker's "
                    + "front: the legs are rebuilt for it. Right-click a joint of an arm to "
                    + "stop or start its swinging as the walker walks.")
                .addParagraph("Left-click a highlighted joint to copy the pose of its whole "
                    + "limb (left-click the air to forget it); then right-click a joint of "
                    + "another limb to give it that pose - mirrored if that limb is on the "
                    + "other side of the walker. Shift + right-click resets a joint's pose "
                    + "(straightens it); on a foot, the whole limb's."));

        // Amethyst Link page: it joins the same ports as the Cord using the Amethyst Kammerton,
        // and drawing an existing connection again removes it.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "amethyst_link"),
            WikiPage.of(ModContent.AMETHYST_LINK)
                .category(WALKERS)
                .addParagraph("Connects ports: the Connector Block, the Allay Vessel, the "
                    + "Control Board, the Control Desk and Redstone Sockets. Links are joined "
                    + "with the Amethyst Kammerton. To remove a connection, draw it again "
                    + "from one link to the other."));

        // Cord Anchor page, one sentence: fastening cords to blocks and turning the anchor with R.
        WikiableEntries.register(
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "cord_anchor"),
            WikiPage.of(ModContent.CORD_ANCHOR)
                .category(WALKERS)
                .addParagraph("Fastens cords to blocks. Press R to turn it."));
    }
}
