package com.beldavia.videotape.config;

import com.beldavia.videotape.ModConfig;
import com.beldavia.videotape.Videotape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles configuration reloads: swaps in the new configuration and logs changed settings.
 */
public class ConfigReloadHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigReloadHandler.class);
    
    /**
     * Called when configuration is reloaded.
     * Swaps in the new configuration and logs what changed.
     */
    public static void onConfigReload(ModConfig oldConfig, ModConfig newConfig) {
        // Runs on the ConfigWatcher debounce thread. oldConfig must be the config in effect before
        // this reload, or the comparisons below check the wrong values.
        LOGGER.info("[Videotape] Processing configuration changes...");
        
        // Swap in the new configuration (single assignment)
        Videotape.CONFIG = newConfig;
        
        // Log hot-reloaded settings
        if (oldConfig.debug.enableMetrics != newConfig.debug.enableMetrics) {
            if (newConfig.debug.enableMetrics) {
                LOGGER.info("[Videotape] Metrics enabled (hot-reloaded)");
            } else {
                LOGGER.info("[Videotape] Metrics disabled (hot-reloaded)");
            }
        }
        
        // Only logged; this handler changes nothing but the CONFIG reference.
        if (oldConfig.debug.metricsInterval != newConfig.debug.metricsInterval) {
            LOGGER.info("[Videotape] metricsInterval changed: {}s \u2192 {}s (applied to next cycle)",
                oldConfig.debug.metricsInterval, newConfig.debug.metricsInterval);
        }
        
        // Warn about restart-required setting
        if (oldConfig.debug.enableHotReload != newConfig.debug.enableHotReload) {
            // The running watcher is not stopped here, and enableHotReload is read only at
            // startup.
            if (newConfig.debug.enableHotReload) {
                LOGGER.info("[Videotape] Hot-reload re-enabled");
            } else {
                LOGGER.warn("[Videotape] Hot-reload disabled - this will take effect after restart");
                LOGGER.warn("[Videotape] Current watcher will continue until server restart");
            }
        }
    }
}
