/*
 * Watches the config file's directory with a java.nio WatchService on a daemon thread. After
 * changes to that one file settle, it reloads the file with Amaranthus, checks it, and passes it
 * to each registered listener on a short-lived debounce thread. Nothing happens until start().
 * close() ends the loop and closes the service. The running flag turns repeated start or close
 * calls into no-ops.
 */
package com.beldavia.videotape.config;

import com.beldavia.Amaranthus;
import com.beldavia.videotape.ModConfig;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches configuration file for changes and triggers reload callbacks.
 */
public class ConfigWatcher implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigWatcher.class);
    
    private final Path configPath;
    private final Class<ModConfig> configClass;
    /**
     * Public so callers can add listeners; any access must synchronize on the list itself, as
     * notifyListeners does when copying it.
     */
    public final List<Consumer<ModConfig>> listeners = new ArrayList<>();
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Stamp of the newest matching event, written only by the watch thread and compared by each
     * debounce thread to learn whether it is still the latest.
     */
    private final AtomicLong lastModified = new AtomicLong(0);
    
    private Thread watchThread;
    private WatchService watchService;
    private volatile ModConfig currentConfig;
    
    public ConfigWatcher(Path configPath, Class<ModConfig> configClass, ModConfig initialConfig) {
        this.configPath = configPath;
        this.configClass = configClass;
        this.currentConfig = initialConfig;
    }
    
    /**
     * Start watching for file changes.
     */
    public final void start() {
        // getAndSet checks and claims in one step, so a second concurrent start() sees true and
        // returns without starting another thread.
        if (running.getAndSet(true)) {
            LOGGER.warn("[Videotape][ConfigWatcher] Already running");
            return;
        }
        
        try {
            // A WatchService registers directories, not files, so the parent is watched and events
            // are filtered by file name later; a bare file name has no parent and falls back to
            // the working directory.
            Path dir = configPath.getParent();
            if (dir == null) {
                dir = Paths.get(".");
            }
            
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
            }
            
            watchService = FileSystems.getDefault().newWatchService();
            dir.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
            
            watchThread = new Thread(this::watchLoop, "ConfigWatcher");
            watchThread.setDaemon(true);
            watchThread.start();
            
            LOGGER.info("[Videotape][ConfigWatcher] Started watching {}", configPath);
        } catch (IOException e) {
            LOGGER.error("[Videotape][ConfigWatcher] Failed to start watching", e);
            // Clearing the flag lets a later start() retry and makes close() a no-op after a
            // failed start.
            running.set(false);
        }
    }
    
    /**
     * Stop watching for file changes.
     */
    @Override
    public void close() {
        // Only the call that flips running from true to false does the teardown.
        if (!running.getAndSet(false)) {
            return;
        }
        
        if (watchThread != null) {
            // The interrupt makes a blocked take() throw InterruptedException, which ends
            // watchLoop; join waits at most one second for that.
            watchThread.interrupt();
            try {
                watchThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                LOGGER.error("[Videotape][ConfigWatcher] Error closing watch service", e);
            }
        }
        
        LOGGER.info("[Videotape][ConfigWatcher] Stopped");
    }
    
    private void watchLoop() {
        while (running.get()) {
            try {
                WatchKey key = watchService.take();
                
                for (WatchEvent<?> event : key.pollEvents()) {
                    // OVERFLOW means events were dropped and carries no file name, so it is
                    // skipped.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    
                    Path changed = (Path) event.context();
                    // The context is a name relative to the watched directory, so only the config
                    // path's file name is compared.
                    if (changed.equals(configPath.getFileName())) {
                        // Debounce: only the latest event within the delay triggers a reload
                        // Only this thread sets lastModified; one past the last stamp keeps two
                        // events in the same millisecond apart.
                        final long currentTime = Math.max(lastModified.get() + 1, System.currentTimeMillis());
                        // Example: two events read 1000 ms on the clock and get stamps 1000 and
                        // 1001; a later one at 1300 gets 1300. On the first event lastModified is
                        // 0, so the stamp is just the clock.
                        lastModified.set(currentTime);
                        
                        Thread debounceThread = new Thread(() -> {
                            try {
                                Thread.sleep(500); // Wait for file write to complete
                                // Each thread wakes 500 ms after its own event. With stamps 1000
                                // and 1300, the first wakes near 1500, sees 1300 and does nothing;
                                // the second reloads near 1800.
                                if (lastModified.get() == currentTime) {
                                    // Still the latest event
                                    try {
                                        LOGGER.info("[Videotape][ConfigWatcher] Reloading configuration from {}", configPath);
                                        
                                        // Load and validate new configuration
                                        ModConfig newConfig = Amaranthus.load(configPath, configClass);
                                        boolean valid = true;
                                        
                                        if (newConfig.debug.metricsInterval <= 0) { 
                                            LOGGER.error("[Videotape][ConfigWatcher] Invalid metricsInterval: {}", newConfig.debug.metricsInterval); 
                                            valid = false; 
                                        }
                                        
                                        if (!valid) {
                                            LOGGER.error("[Videotape][ConfigWatcher] Configuration validation failed, keeping old config");
                                            // Ends only this debounce thread; listeners are not
                                            // called and the watch loop keeps running.
                                            return;
                                        }
                                        
                                        // Swap configs and notify listeners
                                        currentConfig = newConfig;
                                        notifyListeners(newConfig);
                                        
                                        LOGGER.info("[Videotape][ConfigWatcher] Configuration reloaded successfully");
                                    } catch (Exception e) {
                                        LOGGER.error("[Videotape][ConfigWatcher] Failed to reload configuration, keeping old config", e);
                                    }
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }, "ConfigWatcher-Debounce");
                        debounceThread.setDaemon(true);
                        debounceThread.start();
                    }
                }
                
                // Reset returns the key to the ready state; without it the service never queues
                // events for this directory again.
                key.reset();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                LOGGER.error("[Videotape][ConfigWatcher] Error in watch loop", e);
            }
        }
    }
    
    private void notifyListeners(ModConfig newConfig) {
        // Create a copy of listeners list to avoid concurrent modification
        List<Consumer<ModConfig>> listenersCopy;
        synchronized (listeners) {
            // Copying under the lock lets listeners be added during a reload without a
            // ConcurrentModificationException, and leaves the lock free while listeners run.
            listenersCopy = new ArrayList<>(listeners);
        }
        
        // Notify all listeners
        for (Consumer<ModConfig> listener : listenersCopy) {
            // Each listener gets its own try, so one that throws does not stop the rest from
            // receiving the new config.
            try {
                listener.accept(newConfig);
            } catch (Exception e) {
                LOGGER.error("[Videotape][ConfigWatcher] Listener threw exception", e);
            }
        }
    }
}
