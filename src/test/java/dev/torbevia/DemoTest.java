/*
 * Checks that, with the demo property set, the first login builds every demo walker after 40 ticks
 * and that a second login in the same world builds nothing more. The expected message is built
 * from the ids of every DemoWalkers.Type, joined by commas, and the walker count is checked
 * against the number of assembled cores in the level.
 */
package dev.torbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.torbevia.content.WalkerCoreBlockEntity;
import dev.torbevia.demo.DemoWalkers;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** Launched with -Dlet_it_walk.demo=true, the first login builds every demo walker 2 s later, once per world. */
class DemoTest {
    static final StandIn game;

    static {
        // The property must be set before Sandbox.game boots the mod.
        System.setProperty("let_it_walk.demo", "true");
        game = Sandbox.game();
    }

    @Test
    void firstLoginBuildsEveryDemoWalkerAfterTwoSecondsAndOnlyOnce() {
        String names = Arrays.stream(DemoWalkers.Type.values()).map(DemoWalkers.Type::id).collect(Collectors.joining(", "));
        String built = Component.translatable("let_it_walk.demo.built", names).getString();
        // After 39 ticks there is still no message; the 40th tick brings it, since 40 ticks at 20
        // per second make the 2 s delay.
        Sandbox.ticks(game, 39);
        assertFalse(game.player.messages.stream().anyMatch(c -> c.getString().equals(built)));
        game.tick();
        assertEquals(built, game.player.messages.get(game.player.messages.size() - 1).getString());
        long cores = game.level.blockEntities().stream().map(WalkerCoreBlockEntity::of)
                .filter(c -> c != null && c.isAssembled()).count();
        assertEquals(DemoWalkers.Type.values().length, cores);

        // A second login event on the same world must not start another build.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        // Only messages added after this index are searched.
        int seen = game.player.messages.size();
        Sandbox.ticks(game, 45);
        assertTrue(game.player.messages.subList(seen, game.player.messages.size()).stream().noneMatch(c -> c.getString().equals(built)));
    }
}
