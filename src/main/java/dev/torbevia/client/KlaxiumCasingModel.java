/*
 * On model baking, this replaces the baked model of every klaxium casing block state with Create's
 * connected-texture model. That model uses an omnidirectional sprite shift from the base casing
 * texture to its connected variant.
 */
package dev.torbevia.client;

import com.simibubi.create.foundation.block.connected.AllCTTypes;
import com.simibubi.create.foundation.block.connected.CTModel;
import com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry;
import com.simibubi.create.foundation.block.connected.CTSpriteShifter;
import com.simibubi.create.foundation.block.connected.SimpleCTBehaviour;

import dev.torbevia.ModContent;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;

/** Wraps the casing's baked models in Create's connected-texture model. */
public final class KlaxiumCasingModel {

    /**
     * Built once when the class loads and shared by every wrapped state model.
     */
    public static final CTSpriteShiftEntry SHIFT = CTSpriteShifter.getCT(AllCTTypes.OMNIDIRECTIONAL,
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/klaxium_casing"),
            ResourceLocation.fromNamespaceAndPath("let_it_walk", "block/klaxium_casing_connected"));

    private KlaxiumCasingModel() {}

    public static void wrap(ModelEvent.ModifyBakingResult event) {
        for (BlockState state : ModContent.KLAXIUM_CASING.get().getStateDefinition().getPossibleStates()) {
            ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
            BakedModel base = event.getModels().get(location);
            // Missing models are skipped, and so are models that are already connected-texture
            // models, so running the event again never wraps a model twice.
            if (base != null && !(base instanceof CTModel))
                event.getModels().put(location, new CTModel(base, new SimpleCTBehaviour(SHIFT)));
        }
    }
}
