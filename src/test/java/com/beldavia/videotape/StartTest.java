/*
 * Runs Knot's main in a separate java process with this JVM's class path and a working folder of
 * its own per test, then talks to it over its streams. launch starts a daemon thread that copies
 * the merged stdout and stderr into output, await polls that text, and stop sends a stop line and
 * waits for the process to exit.
 */
package com.beldavia.videotape;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Starts the stand-in launcher in a JVM of its own, as the README's start command does. */
class StartTest {
    /**
     * A StringBuffer because the reader thread appends while the test thread searches it.
     */
    final StringBuffer output = new StringBuffer();

    Process launch(String folder) throws IOException {
        Path dir = Files.createDirectories(Path.of(folder).toAbsolutePath());
        // Deleting a leftover config makes the game write its defaults, which the start test
        // checks as metricsInterval = 10.
        Files.deleteIfExists(dir.resolve(VideotapeTest.FILE));
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.launch.Knot")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = game.getInputStream()) {
                // Each byte becomes one char, so only ASCII text matches reliably; that is why the
                // reload check stops before the arrow in its log line.
                for (int b; (b = in.read()) != -1; ) {
                    output.append((char) b);
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon, a reader still blocked on the process cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        return game;
    }

    void await(String text) throws InterruptedException {
        // At most 300 polls of 50 ms, about 15 seconds; on failure the assertion prints all the
        // output.
        for (int i = 0; i < 300 && output.indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(output.indexOf(text) >= 0, "output shows " + text + ":\n" + output);
    }

    void stop(Process game) throws Exception {
        try (OutputStream in = game.getOutputStream()) {
            // Closing the stream after the line flushes it to the process.
            in.write("stop\n".getBytes());
        }
        assertTrue(game.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    void startRunsTheGameWithTheModAndReloadsEdits() throws Exception {
        Process game = launch("start");
        await("Game started");
        assertTrue(output.indexOf("Initializing Videotape...") >= 0);
        assertTrue(output.indexOf("Started watching config/videotape.cfg") >= 0);
        assertTrue(Files.readString(Path.of("start").resolve(VideotapeTest.FILE)).contains("metricsInterval = 10"));
        Files.writeString(Path.of("start").resolve(VideotapeTest.FILE), "[debug]\nmetricsInterval = 30\n");
        await("metricsInterval changed: 10s");
        stop(game);
        await("Game stopped after");
    }

    @Test
    void shutdownStopsTheWatcher() throws Exception {
        Process game = launch("shutdown");
        await("Game started");
        stop(game);
        await("Shutting down configuration watcher...");
        await("[Videotape][ConfigWatcher] Stopped");
    }
}
