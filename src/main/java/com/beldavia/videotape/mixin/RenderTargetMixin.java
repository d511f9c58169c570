/*
 * On each createBuffers, registers a LeakDetector.LeakNode with LeakDetector.CLEANER for this
 * class_276 object. destroyBuffers cancels the registration, so the cleaner runs the node on its
 * own only for an object collected while still tracked.
 */
package com.beldavia.videotape.mixin;

import com.beldavia.videotape.system.LeakDetector;

import java.lang.ref.Cleaner;

import net.minecraft.class_276;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_276.class)
public abstract class RenderTargetMixin {
    @Shadow public int field_1476;
    @Shadow protected int field_1475;
    @Shadow protected int field_1474;

    @Unique private Cleaner.Cleanable videotape$cleanable;
    @Unique private LeakDetector.LeakNode videotape$node;

    @Inject(method = "createBuffers", at = @At("RETURN"))
    private void videotape$trackAllocation(int w, int h, boolean d, CallbackInfo ci) {
        // Drops any earlier registration left by a repeated createBuffers call.
        videotape$resetCleanable();

        // The node gets copied int values, never this; a cleaning action that referenced the
        // object would keep it reachable.
        videotape$node = new LeakDetector.LeakNode(this.field_1475, this.field_1474, this.field_1476);
        videotape$cleanable = LeakDetector.CLEANER.register(this, videotape$node);
    }

    @Inject(method = "destroyBuffers", at = @At("HEAD"))
    private void videotape$untrackAllocation(CallbackInfo ci) {
        videotape$resetCleanable();
    }

    @Unique
    private void videotape$resetCleanable() {
        if (videotape$cleanable != null) {
            // Set before clean(), which runs the node's action at once, so that run sees the node
            // as inactive.
            videotape$node.active = false; // Mark node as no longer active
            videotape$cleanable.clean();
            videotape$cleanable = null;
            videotape$node = null;
        }
    }
}
