// Stand-in for NeoForge 21.1: model registration and baking (ModelEvent).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.LinkedHashSet;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event implements IModBusEvent {
    public static class RegisterAdditional extends ModelEvent {
        private final Set<ModelResourceLocation> models = new LinkedHashSet<>();

        public RegisterAdditional() {}

        public void register(ModelResourceLocation model) { models.add(model); }

        /**
         * Stub-only helper with no NeoForge counterpart: each registered model as a line of text.
         */
        public List<String> registered() {
            List<String> out = new ArrayList<>();
            for (ModelResourceLocation m : models) out.add("additional model " + m);
            return out;
        }
    }

    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models) { this.models = models; }

        public Map<ModelResourceLocation, BakedModel> getModels() { return models; }
    }
}
