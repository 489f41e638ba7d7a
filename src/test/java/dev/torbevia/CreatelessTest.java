/*
 * Boots the mod with create listed as absent. It checks that the Create-only holders stay
 * unregistered, that the creative tab opens with its walkers section, and that the test and demo
 * commands and the limb positioner still work. The static block sets the demo property before the
 * boot, so the boot sees it.
 */
package dev.torbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.content.LegJointBlockEntity;
import dev.torbevia.content.TabSections;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Without Create the Create content stays unbound placeholders and the rest of the mod works. */
class CreatelessTest {
    static final StandIn game;

    static {
        // with the demo switch on, so that /walkers demo is there and must fall back to the test walker
        System.setProperty("let_it_walk.demo", "true");
        // The set names hosts left out of this boot, unlike Sandbox.game, which passes an empty
        // set.
        game = StandIn.boot(false, Set.of("create"));
    }

    @Test
    void createContentIsUnboundAndTheTabHoldsOnlyTheWalkersSection() {
        assertFalse(ModContent.CREATE);
        for (var holder : List.of(ModContent.WALKER_CORE, ModContent.LEG_HINGE, ModContent.LEG_FOOT, ModContent.JET_FOOT,
                ModContent.KLAXIUM_CASING)) {
            // Each holder must be unbound and absent from the block registry; its id is the
            // failure message.
            assertFalse(holder.isBound(), holder.getId().toString());
            assertFalse(BuiltInRegistries.BLOCK.containsKey(holder.getId()), holder.getId().toString());
        }
        for (var holder : List.of(ModContent.REMOTE_CONTROLLER, ModContent.LEG_POSITIONER, ModContent.KLAXIUM_INGOT,
                ModContent.INCOMPLETE_JET_NOZZLE))
            assertFalse(BuiltInRegistries.ITEM.containsKey(holder.getId()), holder.getId().toString());
        assertFalse(ModContent.PILOT_CONTROLS_MENU.isBound());
        // The walker_core id under the create_walkers namespace is also absent, while claw_foot
        // under that namespace does resolve to this mod's CLAW_FOOT.
        assertFalse(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("create_walkers", "walker_core")));
        assertSame(ModContent.CLAW_FOOT.get(), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("create_walkers", "claw_foot")));

        CreativeModeTab tab = ModContent.TAB.get();
        // The tab contents are built on demand with the level's registry access before they can be
        // read.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, game.level.registryAccess()));
        List<ItemStack> items = List.copyOf(tab.getDisplayItems());
        assertEquals("walkers", TabSections.id(items.get(0)));
        // The tenth display item must be the connector block item.
        assertSame(ModContent.CONNECTOR_BLOCK_ITEM.get(), items.get(9).getItem());
        assertTrue(tab.getIconItem().is(ModContent.ALLAY_VESSEL_ITEM.get()));
    }

    @Test
    void testAndDemoCommandsBuildTheStandaloneSpiderAndNoAutoDemoRuns() {
        List<String> told = game.command("/walkers test");
        // Both commands must report an assembled six-leg walker.
        assertTrue(told.stream().anyMatch(t -> t.contains("Walker assembled: 6 legs")), String.valueOf(told));
        told = game.command("/walkers demo");
        assertTrue(told.stream().anyMatch(t -> t.contains("Walker assembled: 6 legs")), String.valueOf(told));
        // 45 ticks runs past tick 40, the tick at which DemoTest sees the demo build message
        // appear.
        Sandbox.ticks(game, 45);
        // The message is translated with an empty name list and matched with startsWith below.
        String built = Component.translatable("let_it_walk.demo.built", "").getString();
        assertFalse(game.player.messages.stream().anyMatch(c -> c.getString().startsWith(built)));
    }

    @Test
    void limbPositionerStillWorksWithoutTheCreateOnlyLegPositioner() {
        BlockPos arm = Sandbox.spot();
        game.level.setBlock(arm, ModContent.LEG_JOINT.get().defaultBlockState(), 3);
        var joint = (LegJointBlockEntity) game.level.getBlockEntity(arm);
        // The joint is marked as part of an arm before the positioner is used on it.
        joint.setInArm(true);
        Sandbox.use(game.player, new ItemStack(ModContent.LIMB_POSITIONER.get()), arm, Direction.UP);
        assertTrue(joint.still());
    }
}
