/*
 * Holds the settings Videotape loads from and saves to config/videotape.cfg through Amaranthus.
 * Every setting sits in the nested debug section, annotated with text for Amaranthus.
 */
package com.beldavia.videotape;

import com.beldavia.Amaranthus;

public class ModConfig {
    @Amaranthus.SectionComment("Debug & Monitoring Settings")
    public Debug debug = new Debug();

    public static class Debug {
        @Amaranthus.Comment("Enable performance metrics logging. WARNING: Impacts performance! Only use for testing.")
        @Amaranthus.InlineComment("Hot-reloadable")
        public boolean enableMetrics = false;
        
        @Amaranthus.Comment("Metrics logging interval in seconds")
        @Amaranthus.InlineComment("Hot-reloadable")
        public int metricsInterval = 10;

        @Amaranthus.Comment("Enable hot-reload of configuration file.")
        public boolean enableHotReload = true;
        
        @Amaranthus.Comment("Enable leak tracing (logs stack traces for recovered memory)")
        @Amaranthus.InlineComment("Hot-reloadable")
        public boolean traceLeaks = false;
    }
}
