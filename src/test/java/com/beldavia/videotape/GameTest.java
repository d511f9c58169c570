/*
 * Runs each mixin check inside the Knot class loader. startMods runs the mods' main entrypoints
 * once for the class. Each test passes a job name to run, which loads org.example.Jobs through
 * Knot.loader() and invokes that public static no-argument method.
 */
package com.beldavia.videotape;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import net.fabricmc.loader.launch.Knot;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mixin jobs. Their bodies, in org.example.Jobs, are loaded by the stand-in launcher, which
 * applies the mod's mixin config, after the mod's entrypoint has run.
 */
class GameTest {
    @BeforeAll
    static void startMods() throws Exception {
        // With no config file left from an earlier run, the entrypoint starts from its defaults.
        Files.deleteIfExists(VideotapeTest.FILE);
        Knot.initMods();
    }

    static void run(String job) throws Throwable {
        try {
            Knot.loader().loadClass("org.example.Jobs").getMethod(job).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause reports the job's own assertion failure instead of the
            // reflection wrapper around it.
            throw e.getCause();
        }
    }

    @Test
    void allFourMixinsApply() throws Throwable {
        run("mixinsApply");
    }

    @Test
    void leakedRenderTargetsAreFreedOnTicks() throws Throwable {
        run("leakRecovery");
    }

    @Test
    void freedRenderTargetsAreNotFreedAgain() throws Throwable {
        run("noDoubleFree");
    }

    @Test
    void readResourceReturnsReadableBuffer() throws Throwable {
        run("textureResources");
    }

    @Test
    void generateTextureIdGivesLiveIds() throws Throwable {
        run("textureIds");
    }

    @Test
    void windowCloseLeavesGlfwInitialised() throws Throwable {
        run("windowClose");
    }

    @Test
    void bootErrorCallbackIsHeldAndThrows() throws Throwable {
        run("bootErrorCallback");
    }

    @Test
    void setIconClosesBothStreams() throws Throwable {
        run("windowIcons");
    }
}
