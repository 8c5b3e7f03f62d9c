/*
 * Reads three positive int settings, DedupBufferRows, DedupMaxBufferRows and DedupMaxFlushRetries,
 * from NFAProperties once, when getInstance first builds the instance. The values are final, so
 * settings changed later are never seen by this instance within the same JVM.
 */
package com.adventnet.ndr.dedup.config;

import com.adventnet.netflow.flow.util.NFAProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DedupBuffer's sizes and retries, read once from the settings. A missing, zero, negative or
 * unparsable value falls back to its default.
 */
public final class DedupConfig {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");

    private final int bufferRows;
    private final int maxBufferRows;
    private final int maxFlushRetries;

    /**
     * volatile together with the second null check inside the lock means concurrent first calls
     * build exactly one instance, and every caller sees it fully built.
     */
    private static volatile DedupConfig instance;
    public static DedupConfig getInstance() {
        if (instance == null) {
            synchronized (DedupConfig.class) {
                if (instance == null) {
                    instance = new DedupConfig();
                }
            }
        }
        return instance;
    }

    private DedupConfig() {
        bufferRows = readPositive("DedupBufferRows", 10_000);
        maxBufferRows = readPositive("DedupMaxBufferRows", 100_000);
        maxFlushRetries = readPositive("DedupMaxFlushRetries", 4);
    }

    /**
     * Zero and negative values fall back silently; only an unparsable value logs a warning. For
     * example, "0" gives the default with no log, while "ten" logs and gives the default.
     */
    private static int readPositive(String name, int defaultValue) {
        String propValue = NFAProperties.getInstance().getProperty(name);
        try {
            if (propValue != null) {
                int parsed = Integer.parseInt(propValue);
                if (parsed > 0) {
                    return parsed;
                }
            }
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Invalid value for property {0}, using default {1}", new Object[]{name, defaultValue});
        }
        return defaultValue;
    }

    public int getBufferRows() {
        return bufferRows;
    }

    public int getMaxBufferRows() {
        return maxBufferRows;
    }

    public int getMaxFlushRetries() {
        return maxFlushRetries;
    }
}
