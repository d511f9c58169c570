/*
 * Changes three class_1041 methods. close no longer calls glfwTerminate. setBootErrorCallback
 * installs one statically held error callback in place of the one it was given. setIcon closes
 * both icon streams after it returns.
 */
package com.beldavia.videotape.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.io.InputStream;

import net.minecraft.class_1041;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWErrorCallbackI;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1041.class)
public class WindowMixin {
    
    @Unique
    private static GLFWErrorCallback videotape$strongBootCallback;

    /**
     * The empty body never calls original, so the glfwTerminate call inside close is dropped.
     */
    @WrapOperation(
        method = "close",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwTerminate()V", remap = false)
    )
    private static void videotape$preventGlobalTermination(Operation<Void> original) {
        // Prevent glfwTerminate from running during window close.
    }

    @WrapOperation(
        method = "setBootErrorCallback",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSetErrorCallback(Lorg/lwjgl/glfw/GLFWErrorCallbackI;)Lorg/lwjgl/glfw/GLFWErrorCallback;", remap = false)
    )
    private GLFWErrorCallback videotape$ensureStrongCallback(GLFWErrorCallbackI callback, Operation<GLFWErrorCallback> original) {
        // Install a statically held callback instead of the one passed in.
        if (videotape$strongBootCallback == null) {
            // Created once and kept in a static field, so the callback object stays referenced
            // after this method returns. It reports an error by throwing AssertionError with the
            // numeric code and ignores the description.
            videotape$strongBootCallback = GLFWErrorCallback.create((error, description) -> {
                 throw new AssertionError("GLFW Error: " + error);
            });
        }
        // Whatever glfwSetErrorCallback returns is passed back unchanged.
        return original.call(videotape$strongBootCallback);
    }

    @Inject(method = "setIcon", at = @At("RETURN"))
    private void videotape$closeIconStreams(InputStream icon16, InputStream icon32, CallbackInfo ci) {
        videotape$closeQuietly(icon16);
        videotape$closeQuietly(icon32);
    }
    
    @Unique
    private static void videotape$closeQuietly(InputStream stream) {
        // Null streams are skipped, and a failed close is swallowed, so it neither stops the other
        // stream from closing nor fails setIcon.
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignored) {}
        }
    }
}
