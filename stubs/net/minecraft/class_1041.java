package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

import java.io.IOException;
import java.io.InputStream;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's window: only the GLFW calls and icon reading the mod hooks.
 */
public class class_1041 {
    public void setBootErrorCallback() {
        GLFW.glfwSetErrorCallback((error, description) -> LoggerFactory.getLogger("Minecraft")
                .error("GLFW error {}: {}", error, GLFWErrorCallback.getDescription(description)));
    }

    /** Reads both icons; the streams are left open. */
    public void setIcon(InputStream icon16, InputStream icon32) throws IOException {
        TextureUtil.readResource(icon16);
        TextureUtil.readResource(icon32);
    }

    public void close() {
        GLFW.glfwTerminate();
    }
}
