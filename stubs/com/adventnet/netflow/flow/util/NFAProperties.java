package com.adventnet.netflow.flow.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host product's settings: reads conf/nfa.properties, or the file that the
 * system property nfa.conf.file names. The file is read on every call, so an edited setting
 * applies to whatever reads it next.
 */
public class NFAProperties {
    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");
    private static final NFAProperties INSTANCE = new NFAProperties();

    public static NFAProperties getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the property, or the file itself, is absent.
     */
    public String getProperty(String name) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("nfa.conf.file", "conf/nfa.properties"))) {
            props.load(in);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Settings file could not be read", e);
        }
        return props.getProperty(name);
    }
}
