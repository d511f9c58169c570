package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the game's texture helpers.
 */
public class TextureUtil {
    /** Reads every byte into a new buffer, returned with its position after the last byte. */
    public static ByteBuffer readResource(InputStream in) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) != -1; ) {
            if (buffer.remaining() < n) {
                buffer = ByteBuffer.allocate(buffer.capacity() * 2 + n).put(buffer.flip());
            }
            buffer.put(chunk, 0, n);
        }
        return buffer;
    }

    public static int generateTextureId() {
        return GlStateManager._genTexture();
    }

    public static void releaseTextureId(int id) {
        GlStateManager._deleteTexture(id);
    }
}
