package com.beldavia.videotape.mixin;

import com.beldavia.videotape.system.LeakDetector;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks into the client game loop tick to notify the leak detector.
 */
@Mixin(class_310.class)
public class ClientTickMixin {
    /**
     * RETURN injects at every normal return of tick, so the detector runs once the tick body has
     * finished.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void videotape$onTick(CallbackInfo ci) {
        LeakDetector.onClientTick();
    }
}
