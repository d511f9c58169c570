/*
 * Reclaims GL textures and framebuffers whose owners became unreachable without freeing them. A
 * LeakNode run as a Cleaner action only enqueues itself, and only while still active, so no GL
 * call happens on the Cleaner thread. The client tick drains the queue, deleting the recorded
 * handles and logging the caller captured at allocation when leak tracing was on.
 */
package com.beldavia.videotape.system;

import com.beldavia.videotape.Videotape;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

import java.lang.ref.Cleaner;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frees GL textures and framebuffers whose owners were garbage collected without releasing them,
 * by queueing them from a Cleaner and deleting them later on the client thread
 */
public final class LeakDetector {
    static final Logger LOGGER = LoggerFactory.getLogger("Videotape");
    public static final Cleaner CLEANER = Cleaner.create();
    /**
     * Written from the Cleaner thread and drained on the client thread, so it must be a concurrent
     * queue.
     */
    static final ConcurrentLinkedQueue<LeakNode> QUEUE = new ConcurrentLinkedQueue<>();

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    private static final List<String> IGNORED = List.of(
            "java.", "net.minecraft.", "com.mojang.", "org.lwjgl.", "com.beldavia.videotape."
    );

    public static class LeakNode implements Runnable {
        final int color;
        final int depth;
        final int frame;
        final String blame;
        /**
         * Volatile because it may be cleared on one thread and read in run() on the Cleaner
         * thread; false means the resources were already freed, so nothing is queued.
         */
        public volatile boolean active = true;

        public LeakNode(int color, int depth, int frame) {
            this.color = color;
            this.depth = depth;
            this.frame = frame;

            // Captured now because the allocating stack no longer exists when the Cleaner runs.
            this.blame = Videotape.CONFIG.debug.traceLeaks ? LeakDetector.resolveCaller() : null;
        }

        @Override
        public void run() {
            if (!this.active) {
                return;
            }

            LeakDetector.QUEUE.add(this);
        }
    }

    /**
     * Deletes up to 20 queued leaked resources per tick
     */
    public static void onClientTick() {
        LeakNode node;
        int processed = 0;

        // The counter is checked before polling, so at most 20 nodes leave the queue per tick and
        // the rest wait for later ticks.
        while (processed++ < 20 && (node = LeakDetector.QUEUE.poll()) != null) {
            // A negative handle means that resource was never allocated.
            if (node.color >= 0) TextureUtil.releaseTextureId(node.color);
            if (node.depth >= 0) TextureUtil.releaseTextureId(node.depth);

            if (node.frame >= 0) {
                GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
                GlStateManager._glDeleteFramebuffers(node.frame);
            }

            if (node.blame != null) LeakDetector.LOGGER.warn("Videotape recovered video memory allocated by: {}", node.blame);
        }
    }

    // Finds the first caller outside Java, Minecraft, LWJGL and this mod
    static String resolveCaller() {
        // The walk starts at this method and the LeakNode constructor, which the mod's own prefix
        // filters out.
        return LeakDetector.WALKER.walk(frames -> frames
                .map(StackWalker.StackFrame::getClassName)
                .filter(cn -> LeakDetector.IGNORED.stream().noneMatch(cn::startsWith))
                .findFirst()
                .map(LeakDetector::simplifyName)
                .orElse("Unknown/Vanilla"));
    }

    private static String simplifyName(final String fullName) {
        int firstDot = fullName.indexOf('.');
        int secondDot = fullName.indexOf('.', firstDot + 1);

        if (firstDot != -1 && secondDot != -1) {
            // For "com.example.mod.Foo" this returns "example"; names with fewer than two dots are
            // returned unchanged.
            return fullName.substring(firstDot + 1, secondDot);
        }
        return fullName;
    }
}
