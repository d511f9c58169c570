/*
 * Mod entry point. It loads the config file into the shared static CONFIG and writes it straight
 * back to disk. When debug.enableHotReload is on, it starts a ConfigWatcher with one listener,
 * which hands each validated reload to ConfigReloadHandler; that handler replaces CONFIG. A JVM
 * shutdown hook closes the watcher if one was started.
 */
package com.beldavia.videotape;

import com.beldavia.Amaranthus;
import com.beldavia.videotape.config.ConfigReloadHandler;
import com.beldavia.videotape.config.ConfigWatcher;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Videotape implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("videotape");
    /**
     * Volatile because the watcher's debounce thread replaces it through ConfigReloadHandler while
     * other threads read it.
     */
    public static volatile ModConfig CONFIG;
    
    // Hot-reload support (initialized when enableHotReload is true)
    private static ConfigWatcher configWatcher;

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing Videotape...");
        
        // Load configuration
        Path configPath = Path.of("config", "videotape.cfg");
        CONFIG = Amaranthus.load(configPath, ModConfig.class);
        
        // Write the loaded configuration back to disk
        Amaranthus.save(CONFIG, configPath);
        
        // Start hot-reload watcher if enabled
        if (CONFIG.debug.enableHotReload) {
            LOGGER.info("Hot-reload enabled, starting configuration watcher...");
            
            configWatcher = new ConfigWatcher(configPath, ModConfig.class, CONFIG);
            
            // Register reload handler
            Consumer<ModConfig> reloadHandler = newConfig -> ConfigReloadHandler.onConfigReload(CONFIG, newConfig);
            
            // Locks the same list that notifyListeners copies under, so this add cannot race a
            // reload; the lambda reads CONFIG at call time, so oldConfig is whatever is current
            // then.
            synchronized (configWatcher.listeners) {
                configWatcher.listeners.add(reloadHandler);
            }
            
            configWatcher.start();
        } else {
            LOGGER.info("Hot-reload disabled");
        }
        
        // Register shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (configWatcher != null) {
                LOGGER.info("Shutting down configuration watcher...");
                configWatcher.close();
            }
        }, "Videotape-Shutdown"));
    }
}
