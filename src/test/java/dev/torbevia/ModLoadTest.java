/*
 * Loads the mod and checks what it registered. Every public static DeferredRegister field on
 * ModContent is found through reflection, and each of its holders must be bound. The test also
 * counts payload registrations and checks that the server and client config specs are attached to
 * the mod container.
 */
package dev.torbevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The mod loads as NeoForge would load it. */
class ModLoadTest {
    @Test
    void everyEntryPayloadAndConfigIsRegistered() throws IllegalAccessException {
        StandIn game = Sandbox.game();
        int entries = 0;
        for (Field f : ModContent.class.getFields()) {
            // Public static fields that do not hold a DeferredRegister are skipped.
            if (!(f.get(null) instanceof DeferredRegister<?> register)) continue;
            for (DeferredHolder<?, ?> holder : register.getEntries()) {
                assertTrue(holder.isBound(), holder.getId() + " did not resolve");
                entries++;
            }
        }
        // Total across all registers, so adding or removing any entry means changing this sum.
        assertEquals(19 + 36 + 12 + 1 + 3 + 3, entries);

        // Payloads are recorded as text that names the id and its direction.
        List<String> payloads = game.registered.get("RegisterPayloadHandlersEvent");
        assertEquals(15, payloads.size());
        assertTrue(payloads.stream().anyMatch(p -> p.startsWith("let_it_walk:walker_control to server")));
        assertTrue(payloads.stream().anyMatch(p -> p.startsWith("let_it_walk:assembly_show to client")));

        // toMap throws if two configs share one type, which also fails the test.
        Map<ModConfig.Type, ModConfig> configs = game.container.configs().stream()
                .collect(Collectors.toMap(ModConfig::getType, c -> c));
        assertEquals(WalkersConfig.SPEC, configs.get(ModConfig.Type.SERVER).getSpec());
        assertEquals(WalkersClientConfig.SPEC, configs.get(ModConfig.Type.CLIENT).getSpec());
    }
}
