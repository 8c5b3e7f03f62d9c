/*
 * Loads a comma-separated flow file, named by the first argument, into the open raw table. Each
 * non-blank line becomes a FlowMeta that is appended to the DedupBuffer singleton with a fresh UID
 * from the AssetRawDataTableHandler singleton. A line that fails to parse is reported on standard
 * error with its line number and skipped, so one bad line never stops the load. After the last
 * line the buffer is flushed twice and the handler stores its current UID; then the table, row
 * count, UID and dropped-flow count are printed.
 */
package com.adventnet.ndr.example;

import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.ndr.dedup.store.AssetRawDataTableHandler;
import com.adventnet.ndr.dedup.store.DedupBuffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the collector's part for the library: loads a file of flows, one a line, as
 * srcAddr,dstAddr,srcPort,dstPort,protocol,octets,packets,flowStartMillis,flowEndMillis[,srcMac,dstMac]
 * into the open NDR_Asset_Raw_* table.
 */
public final class FlowFileLoader {

    public static void main(String[] args) throws IOException {
        AssetRawDataTableHandler handler = AssetRawDataTableHandler.getInstance();
        DedupBuffer buffer = DedupBuffer.getInstance();
        // One collection time for the whole run, so every row from this file carries the same
        // value.
        long collectionTime = System.currentTimeMillis();
        // Counts blank lines too, so the number printed for a skipped line matches its line in the
        // file.
        int lineNumber = 0;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lineNumber++;
                if (line.isBlank()) {
                    continue;
                }
                FlowMeta flow;
                try {
                    // The -1 limit keeps trailing empty fields, so a 9-value line ending in a
                    // comma splits into 10 fields and is rejected instead of passing as 9.
                    flow = parseFlow(line.split(",", -1));
                } catch (IOException | RuntimeException e) {
                    System.err.println("Line " + lineNumber + " skipped: " + e);
                    continue;
                }
                flow.setCollectionTime(collectionTime);
                // A UID is taken only for a parsed line, so skipped lines use up no UID.
                buffer.appendFlow(flow, handler.nextUID());
            }
        }
        // As the evict scheduler does, then as at shutdown.
        buffer.flushRemaining(false);
        buffer.flushRemaining(true);
        // Runs after both flushes, once every UID of this run has been handed out.
        handler.updateAssetRawUIDInNDRSystemProperties();
        System.out.println("Table: " + handler.getCurrent_ASSET_Raw_Table() + ", rows: " + handler.getCurrent_ASSET_Raw_Table_RowCount()
            + ", current UID: " + handler.getCurrentUID() + ", dropped flows: " + buffer.getAndResetDroppedFlowCount());
    }

    private static FlowMeta parseFlow(String[] fields) throws IOException {
        // The MAC pair is all or nothing: a line with only a source MAC has 10 fields and is
        // rejected.
        if (fields.length != 9 && fields.length != 11) {
            throw new IllegalArgumentException(fields.length + " fields, expected 9 or 11");
        }
        FlowMeta flow = new FlowMeta();
        flow.setSrcAddr(parseAddr(fields[0]));
        flow.setDstAddr(parseAddr(fields[1]));
        flow.setSrcPort(Integer.parseInt(fields[2].trim()));
        flow.setDstPort(Integer.parseInt(fields[3].trim()));
        flow.setProtocol(Integer.parseInt(fields[4].trim()));
        flow.setOctets(Long.parseLong(fields[5].trim()));
        flow.setPackets(Long.parseLong(fields[6].trim()));
        flow.setFlowStartTime(Long.parseLong(fields[7].trim()));
        flow.setFlowEndTime(Long.parseLong(fields[8].trim()));
        // Without these fields both MACs stay null; the loading test expects such a MAC column to
        // read NA--.
        if (fields.length == 11) {
            flow.setSrcMac(parseMac(fields[9]));
            flow.setDstMac(parseMac(fields[10]));
        }
        return flow;
    }

    /**
     * Takes only literal addresses, so a bad field never becomes a name lookup.
     */
    private static byte[] parseAddr(String field) throws IOException {
        String addr = field.trim();
        if (!addr.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("not an IP address: " + addr);
        }
        // getAddress gives 4 bytes for an IPv4 literal and 16 for an IPv6 one.
        return InetAddress.getByName(addr).getAddress();
    }

    private static byte[] parseMac(String field) {
        // Each of the six colon-separated parts is read as hex, e.g. "00:1a:2b:3c:4d:e5" gives
        // 0x00, 0x1a, 0x2b, 0x3c, 0x4d and 0xe5.
        String[] parts = field.trim().split(":");
        if (parts.length != 6) {
            throw new IllegalArgumentException("not a MAC address: " + field);
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            // The cast keeps the low eight bits, so "e5" (229) is stored as the signed byte -27.
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return mac;
    }
}
