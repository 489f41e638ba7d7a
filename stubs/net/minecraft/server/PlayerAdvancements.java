// Stand-in for Minecraft 1.21.1: the advancement criteria a player has been awarded (PlayerAdvancements).
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class PlayerAdvancements {
    private final Map<ResourceLocation, Set<String>> awarded = new HashMap<>();

    // True when the criterion was not awarded before.
    public boolean award(AdvancementHolder advancement, String criterion) {
        // Any criterion name counts here, while the game rejects undefined ones.
        return awarded.computeIfAbsent(advancement.id(), k -> new HashSet<>()).add(criterion);
    }
}
