/*
 * Tests the config load, save and hot-reload path by calling Videotape.onInitialize() directly,
 * then reading the file it writes and what it logs to System.err. captureLog redirects System.err
 * into LOG once for the class. Before each test, the static configWatcher is closed and cleared by
 * reflection, the config file is deleted and LOG is emptied, so every test starts with no watcher
 * and no file.
 */
package com.beldavia.videotape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldavia.Amaranthus;
import com.beldavia.videotape.config.ConfigWatcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The config jobs, through Videotape.onInitialize(); runs in target/run. */
class VideotapeTest {
    static final Path FILE = Path.of("config", "videotape.cfg");
    /**
     * The watcher logs from another thread while tests read; ByteArrayOutputStream's methods are
     * synchronized.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    /**
     * Builds the exact text save writes for the debug section, comment lines, inline comments and
     * trailing blank line included, so tests compare whole files.
     */
    static String file(boolean metrics, int interval, boolean hotReload, boolean trace) {
        return "# Debug & Monitoring Settings\n[debug]\n"
                + "# Enable performance metrics logging. WARNING: Impacts performance! Only use for testing.\n"
                + "enableMetrics = " + metrics + " # Hot-reloadable\n"
                + "# Metrics logging interval in seconds\n"
                + "metricsInterval = " + interval + " # Hot-reloadable\n"
                + "# Enable hot-reload of configuration file.\n"
                + "enableHotReload = " + hotReload + "\n"
                + "# Enable leak tracing (logs stack traces for recovered memory)\n"
                + "traceLeaks = " + trace + " # Hot-reloadable\n\n";
    }

    static void awaitLog(String text) throws InterruptedException {
        // Up to 100 polls of 50 ms, about 5 seconds, for the watcher to react.
        for (int i = 0; i < 100 && !LOG.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(LOG.toString().contains(text), "log shows: " + text);
    }

    @BeforeAll
    static void captureLog() {
        System.setErr(new PrintStream(LOG, true));
    }

    @BeforeEach
    void stopWatcherAndDeleteConfig() throws Exception {
        // configWatcher is private and static in Videotape; closing it keeps a watcher from an
        // earlier test from reacting to this test's writes.
        Field watcher = Videotape.class.getDeclaredField("configWatcher");
        watcher.setAccessible(true);
        if (watcher.get(null) != null) {
            ((ConfigWatcher) watcher.get(null)).close();
            watcher.set(null, null);
        }
        Files.deleteIfExists(FILE);
        LOG.reset();
    }

    @Test
    void startWithNoConfigFileWritesDefaults() throws Exception {
        new Videotape().onInitialize();
        assertEquals(file(false, 10, true, false), Files.readString(FILE));
        assertEquals(10, Videotape.CONFIG.debug.metricsInterval);
        assertFalse(Videotape.CONFIG.debug.traceLeaks);
        assertTrue(LOG.toString().contains("Started watching"));
    }

    @Test
    void startWithEditedFileKeepsValuesAndRestoresComments() throws Exception {
        Files.createDirectories(FILE.getParent());
        // Only two keys and no section comment: load keeps 30 and true, and the save after it
        // restores every comment and the other keys at their defaults.
        Files.writeString(FILE, "[debug]\nmetricsInterval = 30 # Hot-reloadable\ntraceLeaks = true\n");
        new Videotape().onInitialize();
        assertEquals(30, Videotape.CONFIG.debug.metricsInterval);
        assertTrue(Videotape.CONFIG.debug.traceLeaks);
        assertEquals(file(false, 30, true, true), Files.readString(FILE));

        // Resets watcher, file and log by hand so one test can start the mod twice.
        stopWatcherAndDeleteConfig();
        // With enableHotReload = false, no watcher may start.
        Files.writeString(FILE, "[debug]\nenableHotReload = false\n");
        new Videotape().onInitialize();
        assertTrue(LOG.toString().contains("Hot-reload disabled"));
        assertFalse(LOG.toString().contains("Started watching"));
    }

    @Test
    void hotReloadSwapsConfigAndKeepsItOnBadValues() throws Exception {
        new Videotape().onInitialize();
        ModConfig old = Videotape.CONFIG;
        Files.writeString(FILE, file(true, 30, true, false));
        awaitLog("Configuration reloaded successfully");
        assertNotSame(old, Videotape.CONFIG);
        assertTrue(Videotape.CONFIG.debug.enableMetrics);
        assertEquals(30, Videotape.CONFIG.debug.metricsInterval);
        assertTrue(LOG.toString().contains("Metrics enabled (hot-reloaded)"));
        assertTrue(LOG.toString().contains("metricsInterval changed: 10s \u2192 30s"));

        ModConfig reloaded = Videotape.CONFIG;
        // 0 parses as an int, so its rejection happens after load, while ten already fails
        // Integer.parseInt inside load; either way the reloaded object must stay in place.
        for (String interval : new String[] {"0", "ten"}) {
            LOG.reset();
            Files.writeString(FILE, "[debug]\nmetricsInterval = " + interval + "\n");
            awaitLog("keeping old config");
            assertSame(reloaded, Videotape.CONFIG);
        }

        // A save that replaces the file brings CREATE and MODIFY in one batch: one reload each.
        LOG.reset();
        for (int i = 0; i < 3; i++) {
            Files.delete(FILE);
            Files.writeString(FILE, file(false, 20 + i, true, false));
            // 700 ms between rounds keeps each delete-and-write in a batch of its own, so three
            // rounds must log exactly three successful reloads.
            Thread.sleep(700);
        }
        // With limit -1 a trailing empty piece is kept, so pieces minus one counts the phrase:
        // three occurrences give four pieces.
        assertEquals(3, LOG.toString().split("reloaded successfully", -1).length - 1);
    }

    @Test
    void loadRejectsWhatDoesNotParse() throws Exception {
        Files.createDirectories(FILE.getParent());
        // yes fails parseBoolean, the stray line has no =, and a key before any [section] has no
        // section to go into.
        for (String text : new String[] {"[debug]\ntraceLeaks = yes\n", "[debug]\nstray line\n", "metricsInterval = 5\n"}) {
            Files.writeString(FILE, text);
            assertThrows(IllegalArgumentException.class, () -> Amaranthus.load(FILE, ModConfig.class), text);
        }
    }
}
