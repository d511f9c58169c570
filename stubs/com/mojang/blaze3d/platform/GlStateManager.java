package com.mojang.blaze3d.platform;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the game's GL renderer: no GL context, only the names of the live textures and
 * framebuffers, so a run can see which were freed. Like GL, it hands out the lowest free name.
 */
public class GlStateManager {
    public static final Set<Integer> TEXTURES = Collections.synchronizedSet(new TreeSet<>());
    public static final Set<Integer> FRAMEBUFFERS = Collections.synchronizedSet(new TreeSet<>());

    private static int generate(Set<Integer> live) {
        int id = 1;
        while (!live.add(id)) {
            id++;
        }
        return id;
    }

    public static int _genTexture() {
        return generate(TEXTURES);
    }

    public static void _deleteTexture(int id) {
        TEXTURES.remove(id);
    }

    public static int glGenFramebuffers() {
        return generate(FRAMEBUFFERS);
    }

    /** Binding has no effect without a GL context. */
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        FRAMEBUFFERS.remove(framebuffer);
    }
}
