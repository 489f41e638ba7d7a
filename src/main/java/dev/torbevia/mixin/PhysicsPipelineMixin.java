/*
 * Adds two hooks to the physics pipeline. When each step returns, WalkerSnap.afterPhysics runs on
 * bodies the step has already moved. Before dispose does its own work, WalkerRemnants.clear drops
 * the stored constraint handles.
 */
package dev.torbevia.mixin;

import dev.torbevia.walker.WalkerRemnants;
import dev.torbevia.walker.WalkerSnap;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hooks the walker code into Sable's physics pipeline: after each step, and when it is disposed. */
@Mixin(value = RapierPhysicsPipeline.class, remap = false)
public abstract class PhysicsPipelineMixin {

    /** The legs posed this tick are re-solved and re-placed once the step has moved the bodies. */
    @Inject(method = "step", at = @At("TAIL"))
    private void walkers$afterPhysics(CallbackInfo ci) {
        WalkerSnap.afterPhysics();
    }

    /**
     * A disposed pipeline takes its constraints with it, so the ragdoll handles kept for broken
     * walkers point at nothing: forget them, so they are rebuilt rather than removed twice.
     */
    @Inject(method = "dispose", at = @At("HEAD"))
    private void walkers$forget(CallbackInfo ci) {
        // HEAD runs before the pipeline releases anything, so the handles are forgotten while the
        // constraints they name still exist.
        WalkerRemnants.clear();
    }
}
