package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import org.lwjgl.opengl.GL30;

/**
 * Stand-in for the game's render target: holds a framebuffer and its colour and depth textures,
 * allocated and freed through the GL stand-in.
 */
public class class_276 {
    /** Framebuffer id, -1 while not held. */
    public int field_1476 = -1;
    /** Colour texture id, -1 while not held. */
    protected int field_1475 = -1;
    /** Depth texture id, -1 while not held. */
    protected int field_1474 = -1;

    public void createBuffers(int width, int height, boolean useDepth) {
        field_1475 = TextureUtil.generateTextureId();
        if (useDepth) {
            field_1474 = GlStateManager._genTexture();
        }
        field_1476 = GlStateManager.glGenFramebuffers();
    }

    public void destroyBuffers() {
        if (field_1474 >= 0) {
            TextureUtil.releaseTextureId(field_1474);
            field_1474 = -1;
        }
        if (field_1475 >= 0) {
            TextureUtil.releaseTextureId(field_1475);
            field_1475 = -1;
        }
        if (field_1476 >= 0) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GlStateManager._glDeleteFramebuffers(field_1476);
            field_1476 = -1;
        }
    }
}
