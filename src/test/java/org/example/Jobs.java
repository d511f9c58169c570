/*
 * Holds the job bodies that GameTest invokes by name. org.example is not on Knot's parent-first
 * list, so Knot defines this class, and its references to game classes resolve to the classes Knot
 * transformed. live() snapshots the texture names and the negated framebuffer names in
 * GlStateManager, and allocatedBy diffs two snapshots taken around a call. Together they let the
 * jobs check what rendering code allocated and what ticks freed. awaitQueued forces garbage
 * collection until LeakDetector's private queue holds a given count.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldavia.videotape.Videotape;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1041;
import net.minecraft.class_155;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Job bodies, loaded through the stand-in launcher: a caller outside the game and the mod.
 */
public class Jobs {
    static Set<Integer> live() {
        Set<Integer> live = new HashSet<>(GlStateManager.TEXTURES);
        // Framebuffer ids are negated to keep them apart from texture ids, since both count from
        // 1: texture 1 and framebuffer 1 become 1 and -1.
        GlStateManager.FRAMEBUFFERS.forEach(id -> live.add(-id));
        return live;
    }

    /** What the call allocates: texture ids, and framebuffer ids negated. */
    static Set<Integer> allocatedBy(Runnable call) {
        Set<Integer> before = live();
        call.run();
        Set<Integer> after = live();
        // Names freed during the call do not appear; only new ones are returned.
        after.removeAll(before);
        return after;
    }

    static void awaitQueued(int count) throws Exception {
        Field queue = Class.forName("com.beldavia.videotape.system.LeakDetector").getDeclaredField("QUEUE");
        queue.setAccessible(true);
        // Collects garbage up to 500 times, 20 ms apart, until dropped targets are queued; the
        // assertion needs the exact count.
        for (int i = 0; i < 500 && ((Collection<?>) queue.get(null)).size() < count; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(count, ((Collection<?>) queue.get(null)).size());
    }

    public static void mixinsApply() {
        // Each target class needs a declared method whose MixinMerged annotation names the
        // matching class in com.beldavia.videotape.mixin; the mixin name serves as the failure
        // message.
        Map.of(class_310.class, "ClientTickMixin", class_276.class, "RenderTargetMixin",
                TextureUtil.class, "TextureUtilMixin", class_1041.class, "WindowMixin").forEach((target, mixin) ->
                assertTrue(Arrays.stream(target.getDeclaredMethods()).map(method -> method.getAnnotation(MixinMerged.class))
                        .anyMatch(merged -> merged != null && merged.mixin().equals("com.beldavia.videotape.mixin." + mixin)), mixin));
    }

    public static void leakRecovery() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Set<Integer> before = live();
            Videotape.CONFIG.debug.traceLeaks = true;
            for (int i = 0; i < 25; i++) {
                new class_276().createBuffers(8, 8, true);
            }
            // 25 dropped targets hold 75 new names, three each.
            assertEquals(before.size() + 75, live().size());
            awaitQueued(25);
            new class_310().tick();
            // After one tick 15 names are left, that is five targets, so it freed 20 of the 25;
            // the second tick frees the rest.
            assertEquals(before.size() + 15, live().size());
            new class_310().tick();
            assertEquals(before, live());
            assertTrue(log.toString().contains("Videotape recovered video memory allocated by: example"));

            log.reset();
            // createBuffers with false is recovered too, and with traceLeaks off the log says
            // nothing of recovery.
            Videotape.CONFIG.debug.traceLeaks = false;
            new class_276().createBuffers(8, 8, false);
            awaitQueued(1);
            new class_310().tick();
            assertEquals(before, live());
            assertFalse(log.toString().contains("recovered"));
        } finally {
            System.setErr(err);
        }
    }

    /** Creates a target, destroys it and drops it; returns what it held. */
    static Set<Integer> createDestroyAndDrop() {
        class_276 target = new class_276();
        Set<Integer> held = allocatedBy(() -> target.createBuffers(8, 8, true));
        target.destroyBuffers();
        return held;
    }

    /** Creates a target's buffers twice and drops it; returns what the first call allocated. */
    static Set<Integer> createTwiceAndDrop() {
        class_276 target = new class_276();
        Set<Integer> replaced = allocatedBy(() -> target.createBuffers(8, 8, true));
        target.createBuffers(8, 8, true);
        return replaced;
    }

    public static void noDoubleFree() throws Exception {
        Set<Integer> freed = createDestroyAndDrop();
        class_276 kept = new class_276();
        // The stand-in hands out the lowest free names, so freeing the dropped target again would hit these
        assertEquals(freed, allocatedBy(() -> kept.createBuffers(8, 8, true)));
        // expected holds kept's names, so the tick must not free the destroyed target's old names
        // a second time; it must also end with only the first createBuffers call's names added.
        Set<Integer> expected = live();
        expected.addAll(createTwiceAndDrop());
        awaitQueued(1);
        new class_310().tick();
        assertEquals(expected, live());
    }

    public static void textureResources() throws Exception {
        byte[] bytes = new byte[10000];
        // A fixed seed gives the same 10000 bytes on each run, more than one 8192-byte read in
        // TextureUtil.
        new java.util.Random(1).nextBytes(bytes);
        ByteBuffer buffer = TextureUtil.readResource(new ByteArrayInputStream(bytes));
        // Position 0 and a limit equal to the length mean the buffer comes back ready to read.
        assertEquals(0, buffer.position());
        assertEquals(bytes.length, buffer.limit());
        byte[] read = new byte[bytes.length];
        buffer.get(read);
        assertArrayEquals(bytes, read);
    }

    public static void textureIds() {
        for (boolean development : new boolean[] {false, true}) {
            // Runs with class_155.field_1125 false, then true; each time the id must be new and
            // registered in TEXTURES.
            class_155.field_1125 = development;
            Set<Integer> before = live();
            int id = TextureUtil.generateTextureId();
            assertFalse(before.contains(id));
            assertTrue(GlStateManager.TEXTURES.contains(id));
        }
        class_155.field_1125 = false;
    }

    public static void windowClose() {
        // The null platform lets glfwInit succeed without a display; the platform query after
        // close() checks that GLFW is still initialised.
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        assertTrue(GLFW.glfwInit());
        new class_1041().close();
        assertEquals(GLFW.GLFW_PLATFORM_NULL, GLFW.glfwGetPlatform());
        GLFW.glfwTerminate();
    }

    public static void bootErrorCallback() {
        class_1041 window = new class_1041();
        window.setBootErrorCallback();
        // Clearing the callback returns the one just set; equal addresses show that a second
        // setBootErrorCallback installs the same callback.
        long first = GLFW.glfwSetErrorCallback(null).address();
        window.setBootErrorCallback();
        assertEquals(first, GLFW.glfwSetErrorCallback(null).address());
        window.setBootErrorCallback();
        try {
            // With the callback set, glfwGetTime must make it throw an AssertionError carrying
            // this message.
            AssertionError error = assertThrows(AssertionError.class, GLFW::glfwGetTime);
            assertEquals("GLFW Error: 65537", error.getMessage());
        } finally {
            // Clears the callback so no later GLFW call throws through it.
            GLFW.glfwSetErrorCallback(null);
        }
    }

    public static void windowIcons() throws Exception {
        boolean[] closed = new boolean[2];
        // Records close() in its slot of closed without closing anything, so setIcon must close
        // both streams itself.
        class Icon extends ByteArrayInputStream {
            final int index;

            Icon(int index) {
                super(new byte[64]);
                this.index = index;
            }

            @Override
            public void close() {
                closed[index] = true;
            }
        }
        new class_1041().setIcon(new Icon(0), new Icon(1));
        assertArrayEquals(new boolean[] {true, true}, closed);
    }
}
