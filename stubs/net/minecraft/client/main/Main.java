/*
 * The command-line arguments are ignored in this stub, unlike the game's real entry point, which
 * parses options such as the username and game directory before starting the client.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.class_1041;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's start: creates the window and the main render target, then ticks the
 * client 20 times a second until standard input ends or reads "stop".
 */
public class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static volatile boolean running = true;

    public static void main(String[] args) throws IOException, InterruptedException {
        class_1041 window = new class_1041();
        window.setBootErrorCallback();
        window.setIcon(new ByteArrayInputStream(new byte[16 * 16 * 4]), new ByteArrayInputStream(new byte[32 * 32 * 4]));
        class_276 target = new class_276();
        target.createBuffers(854, 480, true);
        class_310 client = new class_310();

        Thread input = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
                }
            } catch (IOException ignored) {
            }
            running = false;
        }, "Input");
        input.setDaemon(true);
        input.start();

        LOGGER.info("Game started; type stop to quit");
        int ticks = 0;
        while (running) {
            client.tick();
            ticks++;
            Thread.sleep(50);
        }
        target.destroyBuffers();
        window.close();
        LOGGER.info("Game stopped after {} ticks", ticks);
    }
}
