// Stand-in for Minecraft 1.21.1: a loaded advancement with its id (AdvancementHolder); the value is the raw JSON.
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, JsonObject value) {
    @Override public String toString() { return id.toString(); }
}
