/*
 * Builds the settings file that NFAProperties reads, from nfa-test.properties plus per-call
 * overrides. It also gives tests direct JDBC access to the same database for setup and checks.
 * resetDatabase clears the raw tables, the metatable and stored properties so a test class starts
 * from an empty store. Because DedupConfig keeps the values it first reads, configure has to come
 * first. waitFor and queryEquals poll for the results of writes made on other threads, captureLog
 * collects the library's log messages, and ipv4Flow builds a fixed sample flow.
 */
package com.adventnet.ndr;

import com.adventnet.ndr.dedup.model.FlowMeta;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Settings, database state and log capture for the tests. Each test class runs in a JVM of its
 * own, so it calls configure before the first singleton reads the settings.
 */
public final class TestSupport {

    /**
     * Loaded once per JVM; besides being copied into every settings file, it supplies db.url,
     * db.user and db.password to connect.
     */
    private static final Properties BASE = new Properties();
    /**
     * Null until the first configure call, then the same temp file for the rest of the JVM.
     */
    private static Path settingsFile;

    static {
        try (InputStream in = new FileInputStream("src/test/resources/nfa-test.properties")) {
            BASE.load(in);
        } catch (IOException e) {
            // A missing resource file fails class loading, so every test that uses TestSupport
            // fails at once instead of running without settings.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestSupport() {}

    /**
     * Writes the tests' settings with the given key=value overrides and points NFAProperties at
     * them; a later call rewrites the same file.
     */
    public static void configure(String... overrides) throws IOException {
        Properties props = new Properties();
        // Each call starts again from BASE, so overrides from an earlier call are dropped;
        // configure("X=1") followed by configure() leaves X at its base value.
        props.putAll(BASE);
        for (String override : overrides) {
            // The limit of 2 splits at the first = only, so "a=b=c" sets a to "b=c"; an override
            // with no = throws ArrayIndexOutOfBoundsException.
            String[] pair = override.split("=", 2);
            props.setProperty(pair[0], pair[1]);
        }
        if (settingsFile == null) {
            settingsFile = Files.createTempFile("nfa-test", ".properties");
            settingsFile.toFile().deleteOnExit();
            // Set only on the first call, because the path never changes after that; later calls
            // just rewrite the file.
            System.setProperty("nfa.conf.file", settingsFile.toString());
        }
        try (OutputStream out = new FileOutputStream(settingsFile.toFile())) {
            props.store(out, null);
        }
    }

    /**
     * Drops every raw asset table and the metatable, and empties NDR_SYSTEM_PROPERTIES.
     */
    public static void resetDatabase() throws SQLException {
        // Names are collected first and dropped after the result set is closed, because executing
        // another statement on the same Statement closes its open ResultSet.
        List<String> tables = new ArrayList<String>();
        try (Connection con = connect(); Statement stmt = con.createStatement()) {
            // The backslashes make the underscores literal instead of LIKE's any-one-character
            // wildcard. The pattern is lower case because PostgreSQL stores unquoted names folded
            // to lower case, and it also matches ndr_asset_rawmetatable, which is how the
            // metatable gets dropped in this loop.
            try (ResultSet rs = stmt.executeQuery("select table_name from information_schema.tables where table_name like 'ndr\\_asset\\_raw%'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : tables) {
                stmt.execute("drop table " + table);
            }
            // Rows are deleted but the table is kept, so NDR_SYSTEM_PROPERTIES must already exist.
            stmt.execute("delete from NDR_SYSTEM_PROPERTIES");
        }
    }

    public static Connection connect() throws SQLException {
        // Opens a new connection on each call; the caller closes it.
        return DriverManager.getConnection(BASE.getProperty("db.url"), BASE.getProperty("db.user"), BASE.getProperty("db.password"));
    }

    public static void execute(String sql) throws SQLException {
        try (Connection con = connect(); Statement stmt = con.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * The first column of the first row, as text; null when there is no row.
     */
    public static String query(String sql) throws SQLException {
        try (Connection con = connect(); Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            // getString returns any column as text, so a count(*) comes back as "2"; that is why
            // the tests compare counts with strings.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s from the first check, polled every 50 ms, so a slow condition fails
        // with the AssertionError after roughly 300 checks.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 15 s");
            }
            Thread.sleep(50);
        }
    }

    public static BooleanSupplier queryEquals(String sql, String expected) {
        return () -> {
            try {
                // Written as expected.equals, so a null result, meaning no row yet, counts as not
                // met.
                return expected.equals(query(sql));
            } catch (SQLException e) {
                // A failing query counts as not met, so polling goes on, for example while a table
                // does not exist yet.
                return false;
            }
        };
    }

    /**
     * The messages that the library logs from now on, unformatted.
     */
    public static List<String> captureLog() {
        List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        // The handler is added and never removed, so it collects messages for the rest of the JVM;
        // the list is synchronized because publish can be called from the library's other threads.
        Logger.getLogger("com.adventnet.ndr.dedup").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage gives the pattern before parameters are filled in, e.g. "DedupBuffer:
                // all {0} flush attempts failed" with the {0} still in it.
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return messages;
    }

    /**
     * A TCP flow from 192.168.1.10:51514 to 10.0.0.5:443.
     */
    public static FlowMeta ipv4Flow() {
        FlowMeta flow = new FlowMeta();
        flow.setSrcAddr(new byte[]{(byte) 192, (byte) 168, 1, 10});
        flow.setDstAddr(new byte[]{10, 0, 0, 5});
        flow.setSrcPort(51514);
        flow.setDstPort(443);
        flow.setProtocol(6);
        flow.setOctets(1500);
        flow.setPackets(3);
        // The three times are read from the clock separately, so they can differ by a millisecond.
        flow.setFlowStartTime(System.currentTimeMillis());
        flow.setFlowEndTime(System.currentTimeMillis());
        flow.setCollectionTime(System.currentTimeMillis());
        return flow;
    }
}
