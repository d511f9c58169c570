/*
 * Changes two TextureUtil methods. The buffer readResource returns is flipped before callers see
 * it, and generateTextureId calls GlStateManager._genTexture directly when class_155.field_1125 is
 * true.
 */
package com.beldavia.videotape.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.nio.ByteBuffer;

import net.minecraft.class_155;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TextureUtil.class)
public class TextureUtilMixin {
    @ModifyReturnValue(method = "readResource(Ljava/io/InputStream;)Ljava/nio/ByteBuffer;", at = @At("RETURN"), remap = false)
    private static ByteBuffer videotape$fixBufferLimit(ByteBuffer original) {
        if (original != null) {
            // flip sets the limit to the current position and the position to zero, so reads cover
            // exactly the bytes written.
            original.flip();
        }
        return original;
    }

    @WrapOperation(
        method = "generateTextureId()I",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/GlStateManager;_genTexture()I"),
        remap = false
    )
    private static int videotape$bypassIdeChurn(Operation<Integer> original) {
        if (class_155.field_1125) {
            // Skipping original.call also skips any other mixin wrapping the same call.
            return GlStateManager._genTexture();
        }
        return original.call();
    }
}
