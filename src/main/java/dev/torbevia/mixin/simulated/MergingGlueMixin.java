/*
 * Steers the merging glue around walker bodies with three hooks, all of which ask
 * walkers$isWalker. mergeInto is cancelled when the body to be absorbed is a walker. canMerge
 * reports false when both bodies are walkers. getMass reports the largest double for any walker. A
 * walker glued to an ordinary body can still take part in a merge, but only as the receiving side.
 */
package dev.torbevia.mixin.simulated;

import dev.torbevia.walker.WalkerTracker;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Simulated's merging glue from tearing walkers apart: a walker's hull and limbs are separate
 * bodies held by the walker's own joints, and merging one of them into another body would break it.
 * Named by string and in a config of its own that is not required, so the mod loads without
 * Simulated.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity", remap = false)
public abstract class MergingGlueMixin {

    /** A walker body is never the one merged away into another body. */
    @Inject(method = "mergeInto", at = @At("HEAD"), cancellable = true)
    private void walkers$neverMergeAWalker(ServerSubLevel merged, ServerSubLevel into, CallbackInfo ci) {
        if (walkers$isWalker(merged)) ci.cancel();
    }

    /** Glue between two walker bodies (hull and limb, or two limbs) merges nothing. */
    @Inject(method = "canMerge", at = @At("HEAD"), cancellable = true)
    private void walkers$notBetweenWalkerParts(ServerSubLevel a, ServerSubLevel b,
                                               CallbackInfoReturnable<Boolean> cir) {
        if (walkers$isWalker(a) && walkers$isWalker(b)) cir.setReturnValue(false);
    }

    /** The heavier body takes in the lighter; a walker weighs the most, so it always keeps its body. */
    @Inject(method = "getMass", at = @At("RETURN"), cancellable = true)
    private void walkers$walkersAreHeaviest(ServerSubLevel body, CallbackInfoReturnable<Double> cir) {
        // Injected at RETURN, so the mass is replaced only after it has been worked out, and
        // non-walker bodies keep theirs.
        if (walkers$isWalker(body)) cir.setReturnValue(Double.MAX_VALUE);
    }

    private static boolean walkers$isWalker(ServerSubLevel body) {
        // A null body counts as not a walker, so every hook falls through to the glue's own logic.
        return body != null && WalkerTracker.isWalkerBody(body.getLevel(), body.getUniqueId());
    }
}
