/*
 * Declares and registers every block, item, block entity type, menu, sound and the creative tab of
 * the let_it_walk mod through NeoForge deferred registers, and decides once, at class load,
 * whether the Create-only content is registered. When Create is absent, those fields still exist
 * but hold unbound holders with the same ids, so other code can reference them without branching.
 * The has, holding and is helpers check binding before calling get(). register() must receive the
 * mod event bus; it attaches all six registers and a listener that maps old create_walkers ids
 * onto the current ones. The creative tab lists Create content first, then the rest under a
 * section started by TabSections.
 */
package dev.torbevia;

import dev.torbevia.content.AllayVesselBlock;
import dev.torbevia.content.AllayVesselBlockEntity;
import dev.torbevia.content.AllayVesselItem;
import dev.torbevia.content.AmethystLinkItem;
import dev.torbevia.content.ClawFootBlock;
import dev.torbevia.content.ConnectorBlock;
import dev.torbevia.content.ConnectorBlockEntity;
import dev.torbevia.content.ControlBoardBlock;
import dev.torbevia.content.ControlBoardBlockEntity;
import dev.torbevia.content.ControlDeskBlock;
import dev.torbevia.content.ControlDeskBlockEntity;
import dev.torbevia.content.CordAnchorBlock;
import dev.torbevia.content.CordAnchorBlockEntity;
import dev.torbevia.content.CordAnchorItem;
import dev.torbevia.content.CordItem;
import dev.torbevia.content.JetFootBlock;
import dev.torbevia.content.JetMountBlock;
import dev.torbevia.content.JetMountBlockEntity;
import dev.torbevia.content.KineticWalkerCoreBlockEntity;
import dev.torbevia.content.LegFootBlock;
import dev.torbevia.content.LegJointBlock;
import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.PilotControlsBlock;
import dev.torbevia.content.PilotControlsBlockEntity;
import dev.torbevia.content.PilotControlsItem;
import dev.torbevia.content.PilotControlsMenu;
import dev.torbevia.content.RedstonePlungerBlock;
import dev.torbevia.content.RedstonePlungerBlockEntity;
import dev.torbevia.content.RemoteControllerItem;
import dev.torbevia.content.RemoteControllerMenu;
import dev.torbevia.content.SignalLeverBlock;
import dev.torbevia.content.SpikedFootBlock;
import dev.torbevia.content.StationMenu;
import dev.torbevia.content.TabSections;
import dev.torbevia.content.WalkerCoreBlock;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Static fields initialize top to bottom, so CREATE, id's namespace and the registers must stay
 * above every field that uses them; moving ITEMS below the item fields would leave it null when
 * they register.
 */
@SuppressWarnings("unchecked")
public final class ModContent {
    // Create-dependency switch: Create-only content is registered only when this is true.
    public static final boolean CREATE = ModList.get().isLoaded("create");

    /**
     * Builds the mod-namespaced id, e.g. id("jet_foot") gives let_it_walk:jet_foot; the unbound
     * placeholders use it so their ids match what registration would have produced.
     */
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("let_it_walk", path); }

    /**
     * False for the placeholders created when Create is absent, and also for a registered holder
     * whose registry has not been filled yet; callers should test this before calling get().
     */
    public static boolean has(DeferredHolder<?, ?> holder) { return holder.isBound(); }

    /**
     * The isBound check short-circuits first, so get() is never reached on a placeholder;
     * isHolding looks at both hands.
     */
    public static boolean holding(Player player, DeferredHolder<Item, ?> holder) {
        return holder.isBound() && player.isHolding(holder.get());
    }

    /**
     * Same guard as holding(): an unbound block holder makes this false instead of failing inside
     * get().
     */
    public static boolean is(BlockState state, DeferredHolder<Block, ?> holder) {
        return holder.isBound() && state.is(holder.get());
    }

    /**
     * None of these registers does anything until register() attaches it to the mod bus;
     * aliasOldIds iterates over the same six.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("let_it_walk");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("let_it_walk");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "let_it_walk");
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "let_it_walk");
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "let_it_walk");

    /**
     * Sound events are registered unconditionally, with or without Create.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT, "let_it_walk");
    /** Fixed-range footstep sound. */
    public static final DeferredHolder<SoundEvent, SoundEvent> FOOTSTEP = SOUNDS.register("walker.footstep",
        () -> SoundEvent.createFixedRangeEvent(id("walker.footstep"), 48.0f));
    /**
     * Equals the 48-block range passed to FOOTSTEP's fixed-range event; the two literals are
     * separate, so changing one leaves the other as it was.
     */
    public static final float FOOTSTEP_RANGE = 48.0f;
    /** Jet exhaust sound. */
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_THRUSTER = SOUNDS.register("jet.thruster",
        () -> SoundEvent.createVariableRangeEvent(id("jet.thruster")));
    /** Jet exhaust sound for close range. */
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_THRUSTER_CLOSE = SOUNDS.register("jet.thruster_close",
        () -> SoundEvent.createVariableRangeEvent(id("jet.thruster_close")));

    /**
     * Builds a fresh Properties on each call, so chained additions such as lightLevel or
     * noCollission apply only to the block that adds them.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(2.5f, 6.0f)
            .sound(SoundType.NETHERITE_BLOCK).noOcclusion();
    }

    /**
     * Pattern used for all Create-only content: register when CREATE is true, otherwise create an
     * unbound holder under the same id, so the field type and id are identical in both branches.
     */
    public static final DeferredBlock<WalkerCoreBlock> WALKER_CORE = CREATE
        ? BLOCKS.register("walker_core", CreateContent::walkerCore)
        : DeferredBlock.createBlock(id("walker_core"));
    public static final DeferredBlock<Block> KLAXIUM_CASING =
        CREATE ? BLOCKS.register("klaxium_casing", CreateContent::klaxiumCasing)
               : DeferredBlock.createBlock(id("klaxium_casing"));
    public static final DeferredBlock<PilotControlsBlock> PILOT_CONTROLS = CREATE
        ? BLOCKS.register("pilot_controls", () -> new PilotControlsBlock(metal()))
        : DeferredBlock.createBlock(id("pilot_controls"));

    /**
     * LEG_HINGE and LEG_SWIVEL differ only in the boolean passed to the two-argument constructor.
     */
    public static final DeferredBlock<LegJointBlock> LEG_HINGE = CREATE
        ? BLOCKS.register("leg_hinge", () -> new LegJointBlock(false, metal()))
        : DeferredBlock.createBlock(id("leg_hinge"));

    public static final DeferredBlock<LegJointBlock> LEG_SWIVEL = CREATE
        ? BLOCKS.register("leg_swivel", () -> new LegJointBlock(true, metal()))
        : DeferredBlock.createBlock(id("leg_swivel"));

    /**
     * Registered regardless of Create, and it is the only block in LEG_JOINT_BE's list when Create
     * is absent; it uses the three-argument constructor.
     */
    public static final DeferredBlock<LegJointBlock> LEG_JOINT =
        BLOCKS.register("leg_joint", () -> new LegJointBlock(false, true, metal()));

    /**
     * The registry id is reinforced_spruce_log despite the field name; aliasOldIds also maps
     * let_it_walk:test_block to it for blocks and items.
     */
    public static final DeferredBlock<RotatedPillarBlock> TEST_BLOCK =
        BLOCKS.register("reinforced_spruce_log", () -> new RotatedPillarBlock(
            BlockBehaviour.Properties.of().strength(3.0f, 6.0f).sound(SoundType.COPPER).requiresCorrectToolForDrops()));

    public static final DeferredBlock<ConnectorBlock> CONNECTOR_BLOCK =
        BLOCKS.register("connector_block", () -> new ConnectorBlock(metal()));

    public static final DeferredBlock<CordAnchorBlock> CORD_ANCHOR =
        BLOCKS.register("cord_anchor", () -> new CordAnchorBlock(metal().noOcclusion().noCollission()));
    /** Glowing block holding an Allay: see AllayVesselBlock. */
    public static final DeferredBlock<AllayVesselBlock> ALLAY_VESSEL =
        BLOCKS.register("allay_vessel", () -> new AllayVesselBlock(metal().lightLevel(s -> 6)));
    public static final DeferredBlock<ControlBoardBlock> CONTROL_BOARD =
        BLOCKS.register("control_board", () -> new ControlBoardBlock(metal()));
    public static final DeferredBlock<ControlDeskBlock> CONTROL_DESK =
        BLOCKS.register("control_desk", () -> new ControlDeskBlock(metal()));
    /**
     * strength(0.5f) sets both hardness and blast resistance to 0.5, replacing the 2.5 and 6.0
     * from metal().
     */
    public static final DeferredBlock<RedstonePlungerBlock> REDSTONE_PLUNGER =
        BLOCKS.register("redstone_plunger", () -> new RedstonePlungerBlock(metal().strength(0.5f).noCollission()));

    /**
     * Built from its own Properties rather than metal(); PushReaction.DESTROY makes a piston break
     * it instead of moving it.
     */
    public static final DeferredBlock<SignalLeverBlock> SIGNAL_LEVER =
        BLOCKS.register("signal_lever", () -> new SignalLeverBlock(BlockBehaviour.Properties.of()
            .strength(0.5f).sound(SoundType.NETHERITE_BLOCK).noCollission().noOcclusion().pushReaction(PushReaction.DESTROY)));

    public static final DeferredBlock<LegFootBlock> LEG_FOOT =
        CREATE ? BLOCKS.register("leg_foot", () -> new LegFootBlock(metal()))
               : DeferredBlock.createBlock(id("leg_foot"));

    /**
     * Always registered and built as a ClawFootBlock but stored as LegFootBlock, so it shares
     * LEG_FOOT_BE with the other feet.
     */
    public static final DeferredBlock<LegFootBlock> CLAW_FOOT =
        BLOCKS.register("claw_foot", () -> new ClawFootBlock(metal().noOcclusion()));

    public static final DeferredBlock<JetFootBlock> JET_FOOT = CREATE
        ? BLOCKS.register("jet_foot", () -> new JetFootBlock(metal()))
        : DeferredBlock.createBlock(id("jet_foot"));

    public static final DeferredBlock<JetMountBlock> JET_MOUNT = CREATE
        ? BLOCKS.register("jet_mount", () -> new JetMountBlock(metal().noOcclusion()))
        : DeferredBlock.createBlock(id("jet_mount"));

    /**
     * Built as a SpikedFootBlock under the climbing_foot id.
     */
    public static final DeferredBlock<LegFootBlock> CLIMBING_FOOT =
        CREATE ? BLOCKS.register("climbing_foot", () -> new SpikedFootBlock(metal()))
               : DeferredBlock.createBlock(id("climbing_foot"));

    /**
     * registerSimpleBlockItem takes the block's id; the placeholder reuses WALKER_CORE.getId() so
     * both branches give the item the block's id.
     */
    public static final DeferredItem<BlockItem> WALKER_CORE_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(WALKER_CORE)
               : DeferredItem.createItem(WALKER_CORE.getId());
    /**
     * PILOT_CONTROLS.get() runs inside the supplier, during item registration, by which point the
     * block registry has already been filled.
     */
    public static final DeferredItem<BlockItem> PILOT_CONTROLS_ITEM =
        CREATE ? ITEMS.register("pilot_controls", () -> new PilotControlsItem(PILOT_CONTROLS.get(), new Item.Properties()))
               : DeferredItem.createItem(id("pilot_controls"));
    /**
     * The remote controller stacks to 1.
     */
    public static final DeferredItem<RemoteControllerItem> REMOTE_CONTROLLER =
        CREATE ? ITEMS.register("remote_pilot_controller", () -> new RemoteControllerItem(new Item.Properties().stacksTo(1)))
               : DeferredItem.createItem(id("remote_pilot_controller"));
    /**
     * Returning false from canAttackBlock means left-clicking a block while holding this item does
     * not break the block.
     */
    public static final DeferredItem<Item> LIMB_POSITIONER =
        ITEMS.register("limb_positioner", () -> new Item(new Item.Properties().stacksTo(1)) {
            @Override
            public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return false; }
        });
    public static final DeferredItem<Item> LEG_POSITIONER = CREATE
        ? ITEMS.register("leg_positioner", () -> new Item(new Item.Properties().stacksTo(1)))
        : DeferredItem.createItem(id("leg_positioner"));

    /**
     * These helpers are declared further down, which is fine for methods; they read CREATE and
     * ITEMS, which are already set at this point.
     */
    public static final DeferredItem<Item> KLAXIUM_INGOT = oldItem("klaxium_ingot");
    public static final DeferredItem<Item> KLAXIUM_SHEET = oldItem("klaxium_sheet");
    public static final DeferredItem<Item> KLAXIUM_NUGGET = oldItem("klaxium_nugget");
    public static final DeferredItem<BlockItem> KLAXIUM_CASING_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(KLAXIUM_CASING)
               : DeferredItem.createItem(KLAXIUM_CASING.getId());
    public static final DeferredItem<Item> ARTICULATION_UNIT = oldItem("articulation_unit");
    public static final DeferredItem<Item> STABILIZATION_MODULE = oldItem("stabilization_module");
    public static final DeferredItem<Item> JET_NOZZLE = oldItem("jet_nozzle");
    public static final DeferredItem<Item> KLAXIUM_SPIKE = oldItem("klaxium_spike");
    /**
     * Registered through CreateContent::incomplete only with Create; none of the three appears in
     * either creative tab list.
     */
    public static final DeferredItem<Item> INCOMPLETE_ARTICULATION_UNIT = incomplete("incomplete_articulation_unit");
    public static final DeferredItem<Item> INCOMPLETE_STABILIZATION_MODULE = incomplete("incomplete_stabilization_module");
    public static final DeferredItem<Item> INCOMPLETE_JET_NOZZLE = incomplete("incomplete_jet_nozzle");

    public static final DeferredItem<BlockItem> LEG_HINGE_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(LEG_HINGE)
               : DeferredItem.createItem(LEG_HINGE.getId());

    public static final DeferredItem<BlockItem> LEG_SWIVEL_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(LEG_SWIVEL)
               : DeferredItem.createItem(LEG_SWIVEL.getId());

    /**
     * Like the other non-Create block items, registered unconditionally with the block's own id.
     */
    public static final DeferredItem<BlockItem> LEG_JOINT_ITEM =
        ITEMS.registerSimpleBlockItem(LEG_JOINT);

    public static final DeferredItem<BlockItem> TEST_BLOCK_ITEM =
        ITEMS.registerSimpleBlockItem(TEST_BLOCK);

    /**
     * Stacks to 1 and is in neither item list of the creative tab.
     */
    public static final DeferredItem<Item> TAB_SECTION =
        ITEMS.register("tab_section", () -> new Item(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<BlockItem> CONNECTOR_BLOCK_ITEM =
        ITEMS.registerSimpleBlockItem(CONNECTOR_BLOCK);
    public static final DeferredItem<BlockItem> SIGNAL_LEVER_ITEM =
        ITEMS.registerSimpleBlockItem(SIGNAL_LEVER);
    public static final DeferredItem<BlockItem> CONTROL_BOARD_ITEM =
        ITEMS.registerSimpleBlockItem(CONTROL_BOARD);
    public static final DeferredItem<BlockItem> CONTROL_DESK_ITEM =
        ITEMS.registerSimpleBlockItem(CONTROL_DESK);

    public static final DeferredItem<BlockItem> REDSTONE_PLUNGER_ITEM =
        ITEMS.registerSimpleBlockItem(REDSTONE_PLUNGER);

    /** Allay vessels stack to 16. */
    public static final DeferredItem<AllayVesselItem> ALLAY_VESSEL_ITEM = ITEMS.register("allay_vessel",
        () -> new AllayVesselItem(ALLAY_VESSEL.get(), new Item.Properties().stacksTo(16)));

    public static final DeferredItem<CordAnchorItem> CORD_ANCHOR_ITEM = ITEMS.register("cord_anchor",
        () -> new CordAnchorItem(CORD_ANCHOR.get(), new Item.Properties()));
    public static final DeferredItem<CordItem> CORD = ITEMS.register("cord",
        () -> new CordItem(new Item.Properties()));
    public static final DeferredItem<AmethystLinkItem> AMETHYST_LINK = ITEMS.register("amethyst_link",
        () -> new AmethystLinkItem(new Item.Properties()));
    /**
     * Same canAttackBlock override as LIMB_POSITIONER, so it does not break blocks on left-click
     * either.
     */
    public static final DeferredItem<Item> AMETHYST_KAMMERTON = ITEMS.register("amethyst_kammerton",
        () -> new Item(new Item.Properties().stacksTo(1)) {
            @Override
            public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) { return false; }
        });

    public static final DeferredItem<BlockItem> LEG_FOOT_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(LEG_FOOT)
               : DeferredItem.createItem(LEG_FOOT.getId());

    public static final DeferredItem<BlockItem> CLAW_FOOT_ITEM =
        ITEMS.registerSimpleBlockItem(CLAW_FOOT);

    public static final DeferredItem<BlockItem> JET_FOOT_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(JET_FOOT)
               : DeferredItem.createItem(JET_FOOT.getId());

    public static final DeferredItem<BlockItem> JET_MOUNT_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(JET_MOUNT)
               : DeferredItem.createItem(JET_MOUNT.getId());

    public static final DeferredItem<BlockItem> CLIMBING_FOOT_ITEM =
        CREATE ? ITEMS.registerSimpleBlockItem(CLIMBING_FOOT)
               : DeferredItem.createItem(CLIMBING_FOOT.getId());

    /**
     * The type itself is built by CreateContent; without Create this is an unbound holder that
     * has() reports as absent.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KineticWalkerCoreBlockEntity>> WALKER_CORE_BE =
        CREATE ? BLOCK_ENTITIES.register("walker_core", CreateContent::walkerCoreType)
               : DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, id("walker_core"));

    /**
     * Valid blocks are resolved inside the supplier, during block entity registration after blocks
     * exist; LEG_HINGE.get() and LEG_SWIVEL.get() are only called when Create registered them,
     * because a placeholder cannot be resolved. build(null) passes no data-fixer type.
     */
    public static final Supplier<BlockEntityType<LegJointBlockEntity>> LEG_JOINT_BE =
        BLOCK_ENTITIES.register("leg_joint", () -> BlockEntityType.Builder
            .of(LegJointBlockEntity::new, CREATE
                ? new Block[]{LEG_HINGE.get(), LEG_SWIVEL.get(), LEG_JOINT.get()}
                : new Block[]{LEG_JOINT.get()})
            .build(null));

    public static final Supplier<BlockEntityType<CordAnchorBlockEntity>> CORD_ANCHOR_BE =
        BLOCK_ENTITIES.register("cord_anchor", () -> BlockEntityType.Builder
            .of(CordAnchorBlockEntity::new, CORD_ANCHOR.get()).build(null));

    public static final Supplier<BlockEntityType<RedstonePlungerBlockEntity>> REDSTONE_PLUNGER_BE =
        BLOCK_ENTITIES.register("redstone_plunger", () -> BlockEntityType.Builder
            .of(RedstonePlungerBlockEntity::new, REDSTONE_PLUNGER.get()).build(null));

    public static final Supplier<BlockEntityType<ControlBoardBlockEntity>> CONTROL_BOARD_BE =
        BLOCK_ENTITIES.register("control_board", () -> BlockEntityType.Builder
            .of(ControlBoardBlockEntity::new, CONTROL_BOARD.get()).build(null));

    public static final Supplier<BlockEntityType<ControlDeskBlockEntity>> CONTROL_DESK_BE =
        BLOCK_ENTITIES.register("control_desk", () -> BlockEntityType.Builder
            .of(ControlDeskBlockEntity::new, CONTROL_DESK.get()).build(null));

    /** Block entity of the Allay Vessel: see AllayVesselBlockEntity. */
    public static final Supplier<BlockEntityType<AllayVesselBlockEntity>> ALLAY_VESSEL_BE =
        BLOCK_ENTITIES.register("allay_vessel", () -> BlockEntityType.Builder
            .of(AllayVesselBlockEntity::new, ALLAY_VESSEL.get()).build(null));

    /**
     * The block entity class is nested inside SignalLeverBlock.
     */
    public static final Supplier<BlockEntityType<SignalLeverBlock.SignalLeverBlockEntity>> SIGNAL_LEVER_BE =
        BLOCK_ENTITIES.register("signal_lever", () -> BlockEntityType.Builder
            .of(SignalLeverBlock.SignalLeverBlockEntity::new, SIGNAL_LEVER.get()).build(null));

    public static final Supplier<BlockEntityType<ConnectorBlockEntity>> CONNECTOR_BLOCK_BE =
        BLOCK_ENTITIES.register("connector_block", () -> BlockEntityType.Builder
            .of(ConnectorBlockEntity::new, CONNECTOR_BLOCK.get()).build(null));

    /**
     * One block entity type serves all four foot blocks with Create, or only CLAW_FOOT without it,
     * for the same reason as LEG_JOINT_BE.
     */
    public static final Supplier<BlockEntityType<LegFootBlock.LegFootBlockEntity>> LEG_FOOT_BE =
        BLOCK_ENTITIES.register("leg_foot", () -> BlockEntityType.Builder
            .of(LegFootBlock.LegFootBlockEntity::new, CREATE
                ? new Block[]{LEG_FOOT.get(), JET_FOOT.get(), CLIMBING_FOOT.get(), CLAW_FOOT.get()}
                : new Block[]{CLAW_FOOT.get()})
            .build(null));

    /**
     * Typed as DeferredHolder rather than Supplier so both branches share one type and callers can
     * check it with has().
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<JetMountBlockEntity>> JET_MOUNT_BE =
        CREATE ? BLOCK_ENTITIES.register("jet_mount", () -> BlockEntityType.Builder
                .of(JetMountBlockEntity::new, JET_MOUNT.get()).build(null))
               : DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, id("jet_mount"));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PilotControlsBlockEntity>> PILOT_CONTROLS_BE =
        CREATE ? BLOCK_ENTITIES.register("pilot_controls", () -> BlockEntityType.Builder
                .of(PilotControlsBlockEntity::new, PILOT_CONTROLS.get()).build(null))
               : DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, id("pilot_controls"));

    /**
     * Each menu type comes from CreateContent and exists only with Create; otherwise an unbound
     * holder is kept under the same id.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PilotControlsMenu>> PILOT_CONTROLS_MENU =
        CREATE ? MENUS.register("pilot_controls", CreateContent::pilotControlsMenu)
               : DeferredHolder.create(Registries.MENU, id("pilot_controls"));

    public static final DeferredHolder<MenuType<?>, MenuType<StationMenu>> STATION_MENU =
        CREATE ? MENUS.register("remote_pilot_controller_station", CreateContent::stationMenu)
               : DeferredHolder.create(Registries.MENU, id("remote_pilot_controller_station"));

    public static final DeferredHolder<MenuType<?>, MenuType<RemoteControllerMenu>> REMOTE_CONTROLLER_MENU =
        CREATE ? MENUS.register("remote_pilot_controller", CreateContent::remoteMenu)
               : DeferredHolder.create(Registries.MENU, id("remote_pilot_controller"));

    /**
     * The tab itself is always registered; only its contents depend on CREATE.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register("main", () -> CreativeModeTab.builder()
        .title(Component.translatable("itemGroup.let_it_walk"))
        .icon(() -> {
            // a vessel holding an allay as the tab's icon
            var tag = new CompoundTag();
            // The entity-tag id tells the vessel item which entity it contains.
            tag.putString("id", "minecraft:allay");
            // The icon is filled at AllayVesselBlockEntity.MAX_POWER.
            return AllayVesselItem.filled(tag, AllayVesselBlockEntity.MAX_POWER);
        })
        .displayItems((params, out) -> {
            // Unbound items are skipped; Create content comes first, when Create is loaded.
            var placed = new int[]{0};
            // placed is a one-element array because a lambda can only capture effectively final
            // locals; the loops and TabSections.start share the same mutable counter through it.
            // With Create and all 18 items bound, it reaches 18 before the section starts; without
            // Create it stays 0.
            if (CREATE) {
                for (var item : List.<DeferredItem<?>>of(
                        WALKER_CORE_ITEM, LEG_HINGE_ITEM, LEG_SWIVEL_ITEM, LEG_FOOT_ITEM, JET_FOOT_ITEM,
                        JET_MOUNT_ITEM, CLIMBING_FOOT_ITEM, PILOT_CONTROLS_ITEM, REMOTE_CONTROLLER, LEG_POSITIONER,
                        KLAXIUM_INGOT, KLAXIUM_SHEET, KLAXIUM_NUGGET, KLAXIUM_CASING_ITEM,
                        ARTICULATION_UNIT, STABILIZATION_MODULE, JET_NOZZLE, KLAXIUM_SPIKE)) {
                    // Only bound items are added and counted.
                    if (item.isBound()) { out.accept(item.get()); placed[0]++; }
                }
            }
            // The content that doesn't need Create, in its own section.
            TabSections.start(out, placed, "walkers");
            // The fourteen items in this list are registered unconditionally, so each one counts
            // toward placed after the section starts.
            for (var item : List.<DeferredItem<?>>of(
                    CONNECTOR_BLOCK_ITEM, ALLAY_VESSEL_ITEM, LEG_JOINT_ITEM, CLAW_FOOT_ITEM, CORD,
                    AMETHYST_LINK, AMETHYST_KAMMERTON, CORD_ANCHOR_ITEM, SIGNAL_LEVER_ITEM,
                    CONTROL_BOARD_ITEM, CONTROL_DESK_ITEM, REDSTONE_PLUNGER_ITEM, LIMB_POSITIONER, TEST_BLOCK_ITEM)) {
                if (item.isBound()) { out.accept(item.get()); placed[0]++; }
            }
        })
        .build());

    /**
     * Namespace under which aliasOldIds maps each current id.
     */
    public static final String OLD_MODID = "create_walkers";

    /**
     * Returns either a plain registered item or an unbound placeholder under the same id.
     */
    private static DeferredItem<Item> oldItem(String path) {
        return CREATE ? ITEMS.registerSimpleItem(path)
                      : DeferredItem.createItem(id(path));
    }

    /**
     * Same as oldItem, except the item is built by CreateContent::incomplete.
     */
    private static DeferredItem<Item> incomplete(String path) {
        return CREATE ? ITEMS.register(path, CreateContent::incomplete)
                      : DeferredItem.createItem(id(path));
    }

    /**
     * No instances; everything here is static.
     */
    private ModContent() {
    }

    /**
     * Must run during mod construction, before the registry events fire; otherwise nothing
     * declared here is registered and every holder stays unbound.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
        MENUS.register(modBus);
        SOUNDS.register(modBus);
        // RegisterEvent fires once for each registry, so aliasOldIds runs many times and filters
        // by key.
        modBus.addListener(ModContent::aliasOldIds);
    }

    // Maps the old create_walkers ids onto this mod's ids in every registry.
    private static void aliasOldIds(RegisterEvent event) {
        // The list must name the same six registers that register() attaches.
        for (DeferredRegister<?> register : List.of(BLOCKS, ITEMS, BLOCK_ENTITIES, TABS, MENUS, SOUNDS)) {
            // Only the register whose key matches the registry currently being filled is handled;
            // every other pass skips to the next register.
            if (!event.getRegistryKey().equals(register.getRegistryKey())) {
                continue;
            }
            // getEntries holds only holders registered through this register, so unbound
            // placeholders created when Create is absent get no alias.
            for (DeferredHolder<?, ?> entry : register.getEntries()) {
                // Example: create_walkers:walker_core resolves to let_it_walk:walker_core; only
                // the namespace changes and the path is kept.
                event.getRegistry().addAlias(
                    ResourceLocation.fromNamespaceAndPath(OLD_MODID, entry.getId().getPath()),
                    entry.getId());
            }
            // The old test_block id resolves to reinforced_spruce_log.
            if (register == BLOCKS || register == ITEMS) {
                // Applied in both the block and item registries, since the block item shares the
                // reinforced_spruce_log id through registerSimpleBlockItem.
                event.getRegistry().addAlias(
                    ResourceLocation.fromNamespaceAndPath("let_it_walk", "test_block"),
                    ResourceLocation.fromNamespaceAndPath("let_it_walk", "reinforced_spruce_log"));
            }
        }
    }
}
