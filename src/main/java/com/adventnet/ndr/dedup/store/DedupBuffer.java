package com.adventnet.ndr.dedup.store;

import com.adventnet.me.opmanager.operations.dbutil.ITOMDBParamUtil;
import com.adventnet.ndr.dedup.config.DedupConfig;
import com.adventnet.ndr.dedup.model.FlowMeta;
import com.adventnet.ndr.dedup.util.MacAddrUtil;
import com.adventnet.ndr.streamtodb.mssql.MssqlJdbcIngestor;
import com.adventnet.ndr.streamtodb.pgsql.PostgresCopyIngestor;
import com.adventnet.netflow.utils.CustomStrBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accumulates flow records and batch-loads them into the database.
 *
 * HOW IT WORKS
 *  1. appendFlow(flowMeta, uid) formats one CSV row and appends it to the active CustomStrBuilder
 *  2. When recordCount >= bufferRows: the active and standby buffers are swapped and the
 *     full buffer is flushed into the DB on the flush executor thread
 *  3. flushRemaining() swaps and flushes whatever is left in the active buffer
 *
 * THREAD SAFETY
 * swapLock guards appends into activeBuffer and the buffer swap. flushPermit allows
 * only one flush at a time; it is released once the flushed buffer has been cleared.
 *
 * ROW FORMAT
 * Columns match ASSET-Raw table. IPv4 addresses are written as dotted-decimal
 * strings. Timestamps are in "yyyy-MM-dd HH:mm:ss" format.
 *
 * appendFlow reuses a thread-local StringBuilder to format the row, then appends
 * chars directly into activeBuffer (CustomStrBuilder), bypassing any intermediate
 * String allocation.
 */
public final class DedupBuffer {

    private static final Logger LOGGER = Logger.getLogger("com.adventnet.ndr.dedup");

    // ---- batch size ----
    private final int bufferRows;    // rows before swap
    private static final int ESTIMATED_ROW_CHARS = 300;
    // ---- backpressure ----
    private final int maxBufferRows;  // when activeBuffer reaches this, appendFlow() drops flows

    // ---- flush retry ----
    private final int maxFlushRetries;
    private static final long INITIAL_BACKOFF_MS = 1_000L;

    // Alarm state: fires after 2+ consecutive failures (all retries exhausted) to warn operator that DB may be unreachable.
    private static final int FAILURE_ALARM_THRESHOLD = 2;
    private final AtomicInteger consecutiveFlushFailures = new AtomicInteger(0);

    // Total flows dropped by backpressure (buffer at max capacity).
    private final AtomicLong droppedFlowCount = new AtomicLong(0);

    private final AtomicInteger recordCount = new AtomicInteger(0);
    private final ReentrantLock swapLock = new ReentrantLock();
    private final Semaphore flushPermit = new Semaphore(1);

    // two buffers, one always free for real time flows
    private CustomStrBuilder activeBuffer;
    private CustomStrBuilder standbyBuffer;
    /**
     * A single thread keeps executor flushes in submission order. As a daemon it does not keep the
     * JVM alive.
     */
    private final ExecutorService flushExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DedupBuffer-flush");
        t.setDaemon(true);
        return t;
    });

    private static final ThreadLocal<StringBuilder> TL_ROW_BUILDER =
        ThreadLocal.withInitial(() -> new StringBuilder(512));
    private static final ThreadLocal<char[]> TL_CHAR_BUF =
        ThreadLocal.withInitial(() -> new char[512]);

    // timestamp formatting using thread local objects to avoid contention
    private static final ThreadLocal<SimpleDateFormat> TL_DATE_FORMAT =
        ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * SimpleDateFormat and its helpers are not thread-safe, so each thread reuses its own. Output
     * uses the JVM default time zone.
     */
    private static final ThreadLocal<Date> TL_DATE =
        ThreadLocal.withInitial(Date::new);
    private static final ThreadLocal<StringBuffer> TL_FORMAT_BUF =
        ThreadLocal.withInitial(() -> new StringBuffer(24));
    private static final ThreadLocal<FieldPosition> TL_FIELD_POS =
        ThreadLocal.withInitial(() -> new FieldPosition(0));

    // ---- IP formatting constants ----
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private AssetRawDataTableHandler assetRawDataTableHandler;


    /**
     * volatile is needed so the double-checked lock never publishes a half-built instance.
     */
    private static volatile DedupBuffer instance;
    public static DedupBuffer getInstance() {
        if (instance == null) {
            synchronized (DedupBuffer.class) {
                if (instance == null) {
                    instance = new DedupBuffer();
                }
            }
        }
        return instance;
    }

    /**
     * Config is read once; later changes to buffer sizes or retries do not apply to this instance.
     */
    private DedupBuffer() {
        DedupConfig config = DedupConfig.getInstance();
        this.bufferRows = config.getBufferRows();
        this.maxBufferRows = config.getMaxBufferRows();
        this.maxFlushRetries = config.getMaxFlushRetries();
        
        // For example, bufferRows 10,000 gives 3,000,000 chars per buffer, allocated twice. The
        // int product only fits while bufferRows stays below about 7.15 million.
        int initialCapacity = bufferRows * ESTIMATED_ROW_CHARS;

        this.activeBuffer = new CustomStrBuilder(initialCapacity);
        this.standbyBuffer = new CustomStrBuilder(initialCapacity);
        LOGGER.log(Level.INFO, "DedupBuffer initialized Dual Buffer with Batch Size {0} & initial Characters Capacity {1}, MaxBufferRows {2}. Flush BatchSize {3}",
            new Object[]{bufferRows, initialCapacity, maxBufferRows, bufferRows});
        assetRawDataTableHandler = AssetRawDataTableHandler.getInstance();
    }

    /**
     * Returns the total number of flows dropped by backpressure since the last reset.
     * Resets the counter to 0 after reading.
     */
    public long getAndResetDroppedFlowCount() {
        // getAndSet reads and resets in one step, so drops counted in between are not lost.
        return droppedFlowCount.getAndSet(0);
    }

    /**
     * Appends a flow record to the buffer.
     *
     * BACKPRESSURE: if the buffered row count has reached maxBufferRows, the flow is dropped
     * to prevent unbounded heap growth when the database cannot keep up with the ingest rate.
     * Logs a WARNING on the first drop and on every 100,000th drop.
     *
     * @param flowMeta Decoded flow
     * @param uid      Shared UID assigned to this flow in all dedup maps
     */
    public void appendFlow(FlowMeta flowMeta, long uid) {
        // backpressure is applied before formatting the row or touching any lock.
        if (recordCount.get() >= maxBufferRows) {
            long dropped = droppedFlowCount.incrementAndGet();
            // Logs on the first drop and then every 100,000th, which keeps sustained backpressure
            // from flooding the log.
            if (dropped == 1 || dropped % 100_000 == 0) {
                LOGGER.log(Level.WARNING, "DedupBuffer: backpressure dropping flows, buffer at {0} rows (max_limit {1}), dropped: {2}", new Object[]{recordCount.get(), maxBufferRows, dropped});
            }
            return;
        }

        StringBuilder sb = TL_ROW_BUILDER.get();
        sb.setLength(0);

        formatRowInto(flowMeta, uid, sb);

        int len = sb.length();
        char[] chars = TL_CHAR_BUF.get();
        // Grows to twice the row length (a 600-char row gives 1200) and never shrinks for this
        // thread.
        if (chars.length < len) {
            chars = new char[len * 2];
            TL_CHAR_BUF.set(chars);
        }
        sb.getChars(0, len, chars, 0);

        CustomStrBuilder bufferToFlush = null;
        int flushedCount = 0;

        boolean needsSwap = false;
        swapLock.lock();
        try {
            // The append and the count increment share the lock, so a swap never separates a row
            // from its count.
            activeBuffer.append(chars, 0, len);
            int count = recordCount.incrementAndGet();
            needsSwap = (count >= bufferRows);
        } finally {
            swapLock.unlock();
        }

        // A running flush holds the permit, so tryAcquire fails and this thread skips the swap
        // without blocking. Rows keep piling into activeBuffer until the permit is free or
        // maxBufferRows starts dropping flows.
        if (needsSwap && flushPermit.tryAcquire()) {
            swapLock.lock();
            try {
                // Re-checked under the lock because another thread may have swapped and reset the
                // count after our increment. If so, no flush will follow, so the permit must be
                // given back here.
                if (recordCount.get() >= bufferRows) {
                    bufferToFlush = activeBuffer;
                    // Reusing standbyBuffer is only valid while holding the permit. The previous
                    // flush cleared it before releasing the permit, so it is empty here.
                    activeBuffer = standbyBuffer;
                    standbyBuffer = bufferToFlush;
                    // This can exceed bufferRows, because other threads may append between the
                    // first unlock and this swap.
                    flushedCount = recordCount.get();
                    recordCount.set(0);
                } else {
                    flushPermit.release();
                }
            } finally {
                swapLock.unlock();
            }
        }

        if (bufferToFlush != null) {
            LOGGER.log(Level.FINER, "DedupBuffer: {0} rows accumulated, Buffers swapped and going to flush data into table", flushedCount);
            final CustomStrBuilder toFlush = bufferToFlush;
            flushExecutor.submit(() -> flush(toFlush, false));
        }
    }

    /**
     * Flushes the rows left in the active buffer, either on shutdown or from DedupEvictScheduler.
     * Waits for the flush permit so that it never overlaps with a running flush.
     */
    public void flushRemaining(boolean isShutdown) {
        // A shutdown call proceeds even with zero rows, so it still waits for any in-flight flush.
        if (!isShutdown && recordCount.get() == 0) return;

        if (isShutdown) {
           LOGGER.log(Level.INFO, "DedupBuffer: Going to flush {0} rows for shutdown", recordCount.get());
        } else {
            if (recordCount.get() > 0) {
                LOGGER.log(Level.INFO, "DedupBuffer: Going to flush {0} rows for DedupEvictScheduler", recordCount.get());
            }
        }

        // Waits for any executor flush to finish. That flush is still holding the permit, so the
        // two never overlap and the rows they write stay in order.
        flushPermit.acquireUninterruptibly();
        CustomStrBuilder bufferToFlush = null;
        swapLock.lock();
        try {
            if (recordCount.get() > 0) {
                bufferToFlush = activeBuffer;
                activeBuffer = standbyBuffer;
                standbyBuffer = bufferToFlush;
                recordCount.set(0);
            }
        } finally {
            swapLock.unlock();
        }
        if (bufferToFlush != null) {
            // Runs on the caller's thread, not the executor, so on shutdown the caller returns
            // only after this batch is written or discarded.
            flush(bufferToFlush, isShutdown);
        } else {
            flushPermit.release();
        }
    }

    /**
     * Copies the buffered stream into the current ASSET raw table.
     * Up to maxFlushRetries attempts are made on the same batch with exponential backoff
     * starting at INITIAL_BACKOFF_MS. If all attempts fail the batch is discarded with
     * a SEVERE log and the consecutiveFlushFailures counter is incremented; an unchecked exception
     * discards it the same way, without a retry.
     * Unless shutting down, the ingested row count is added to the current table's count and
     * the table is rotated once its row count threshold is exceeded.
     * The buffer is always cleared and the flush permit released afterwards.
     *
     * @param buffer The data to flush.
     */
    private void flush(CustomStrBuilder buffer, boolean isShutdown) {
        try {
            long backoffMs = INITIAL_BACKOFF_MS;
            // If maxFlushRetries is 0 or less, no attempt is made: the buffer is simply cleared
            // and the failure counter is left unchanged.
            for (int attempt = 1; attempt <= maxFlushRetries; attempt++) {
                try {
                    long rows;
                    // The DB type and current table are read on every attempt, so a retry goes to
                    // whatever table is current at that moment.
                    if (ITOMDBParamUtil.getInstance().isMSSQL()) {
                        rows = MssqlJdbcIngestor.getInstance().ingest(assetRawDataTableHandler.getCurrent_ASSET_Raw_Table(),
                            buffer, assetRawDataTableHandler.getCurrent_ASSET_Raw_Table_CopySQL());
                    } else {
                        rows = PostgresCopyIngestor.getInstance().ingest(assetRawDataTableHandler.getCurrent_ASSET_Raw_Table(),
                            buffer, assetRawDataTableHandler.getCurrent_ASSET_Raw_Table_CopySQL());
                    }

                    // On shutdown the row count and table rotation are skipped; only the write is
                    // done.
                    if (!isShutdown) {
                        assetRawDataTableHandler.incrementCurrent_ASSET_Raw_Table_RowCount(rows);

                        if (assetRawDataTableHandler.isRowCountExceededForCurrent_ASSET_Raw_Table()) {
                            LOGGER.log(Level.INFO, "DedupBuffer: Row count {0} exceeded for table {1}, rotating table",
                                    new Object[]{assetRawDataTableHandler.getCurrent_ASSET_Raw_Table_RowCount(),
                                            assetRawDataTableHandler.getCurrent_ASSET_Raw_Table()});
                            assetRawDataTableHandler.rotateAssetRawTable();
                        }
                    }
                    // Any successful batch resets the streak, so the alarm needs two discarded
                    // batches in a row.
                    consecutiveFlushFailures.set(0);
                    return;
                } catch (SQLException | IOException e) {
                    if (attempt < maxFlushRetries) {
                        LOGGER.log(Level.WARNING,
                                "DedupBuffer: flush attempt {0}/{1} failed, retrying in {2}ms",
                                new Object[]{attempt, maxFlushRetries, backoffMs});
                        // sleep with doubling backoff before the next attempt
                        try {
                            Thread.sleep(backoffMs);
                            // With maxFlushRetries 4, the waits are 1000, 2000 and 4000 ms, 7 s in
                            // all. There is no sleep after the last attempt.
                            backoffMs *= 2;
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag. The batch is dropped without counting
                            // toward consecutiveFlushFailures.
                            Thread.currentThread().interrupt();
                            LOGGER.log(Level.SEVERE,
                                    "DedupBuffer: flush retry interrupted, discarding batch", ie);
                            return;
                        }
                    } else {
                        int failures = consecutiveFlushFailures.incrementAndGet();
                        LOGGER.log(Level.SEVERE,
                                "DedupBuffer: all {0} flush attempts failed for table {1}, batch discarded",
                                new Object[]{maxFlushRetries, assetRawDataTableHandler.getCurrent_ASSET_Raw_Table()});
                        LOGGER.log(Level.SEVERE, "DedupBuffer: last exception", e);
                        if (failures >= FAILURE_ALARM_THRESHOLD) {
                            LOGGER.log(Level.SEVERE,
                                    "ALARM: DedupBuffer has {0} consecutive flush failures \u2014 DB may be unreachable or overloaded",
                                    failures);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            consecutiveFlushFailures.incrementAndGet();
            LOGGER.log(Level.SEVERE, "DedupBuffer: flush failed for table " + assetRawDataTableHandler.getCurrent_ASSET_Raw_Table() + ", batch discarded", e);
        } finally {
            // Clearing must come before the permit is released; otherwise the next swap could hand
            // a still-filled buffer back to appendFlow. A discarded batch is cleared too.
            buffer.clear();
            flushPermit.release();
        }
    }


    /**
     * Formats one CSV row directly into the provided StringBuilder.
     * The caller owns the StringBuilder lifecycle; this method only appends to it.
     *
     * Row format (delimiter=','):
     * uid,srcAddr,dstAddr,srcAssetId,dstAssetId,appId,protocol,
     * srcPort,dstPort,octets,packets,startTime,endTime,collectionTime,
     * srcAS,dstAS,tos,tcpFlags,nbarAppId,srcMac,dstMac
     * On MSSQL three trailing 0 columns are appended.
     */
    private void formatRowInto(FlowMeta flowMeta, long uid, StringBuilder sb) {
        sb.append(uid).append(',');
        appendIpAddr(flowMeta.getSrcAddr(), sb);
        sb.append(',');
        appendIpAddr(flowMeta.getDstAddr(), sb);

        sb.append(',').append(flowMeta.getSrcAssetId())
          .append(',').append(flowMeta.getDstAssetId())
          .append(',').append(flowMeta.getAppId())
          .append(',').append(flowMeta.getProtocol())
          .append(',').append(flowMeta.getSrcPort())
          .append(',').append(flowMeta.getDstPort())
          .append(',').append(flowMeta.getOctets())
          .append(',').append(flowMeta.getPackets())
          .append(',');
        appendTimestamp(flowMeta.getFlowStartTime(), sb);
        sb.append(',');
        appendTimestamp(flowMeta.getFlowEndTime(), sb);
        sb.append(',');
        appendTimestamp(flowMeta.getCollectionTime(), sb);

        sb.append(',').append(flowMeta.getSrcAS())
          .append(',').append(flowMeta.getDstAS())
          .append(',').append(flowMeta.getTos())
          .append(',').append(flowMeta.getTcpFlags())
          .append(',').append(flowMeta.getNbarAppID())
          .append(',');
        MacAddrUtil.appendMac(flowMeta.getSrcMac(), sb);
        sb.append(',');
        MacAddrUtil.appendMac(flowMeta.getDstMac(), sb);

        // Adds three zero columns, so MSSQL rows have 24 fields instead of 21.
        if (ITOMDBParamUtil.getInstance().isMSSQL()) {
            sb.append(',');
            sb.append(0).append(',');
            sb.append(0);
            sb.append(',').append(0);
        }
        sb.append('\n');
    }

    // ---- timestamp formatting ----
    private static void appendTimestamp(long epochMillis, StringBuilder sb) {
        Date date = TL_DATE.get();
        date.setTime(epochMillis);
        StringBuffer formatBuf = TL_FORMAT_BUF.get();
        formatBuf.setLength(0);
        TL_DATE_FORMAT.get().format(date, formatBuf, TL_FIELD_POS.get());
        sb.append(formatBuf);
    }

    // ---- IP formatting  (no String allocation) ----
    private static void appendIpAddr(byte[] addr, StringBuilder sb) {
        // Any other length writes an empty field but keeps the delimiters, so later columns do not
        // shift. A null array throws here.
        if (addr.length == 4) {
            appendIpv4(addr, sb);
        } else if (addr.length == 16) {
            appendIpv6(addr, sb);
        } else {
            sb.append("");
        }
    }
    

    private static void appendIpv4(byte[] bytes, StringBuilder sb) {
        // Masking turns signed bytes into 0–255; byte -64 prints as 192.
        sb.append(bytes[0] & 0xFF).append('.')
          .append(bytes[1] & 0xFF).append('.')
          .append(bytes[2] & 0xFF).append('.')
          .append(bytes[3] & 0xFF);
    }

    private static void appendIpv6(byte[] bytes, StringBuilder sb) {
        // Writes eight full four-digit lowercase groups with no "::" compression, e.g.
        // 2001:0db8:0000:0000:0000:0000:0000:0001.
        for (int i = 0; i < 16; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(HEX_CHARS[(bytes[i] >> 4) & 0xF]);
            sb.append(HEX_CHARS[bytes[i] & 0xF]);
            sb.append(HEX_CHARS[(bytes[i + 1] >> 4) & 0xF]);
            sb.append(HEX_CHARS[bytes[i + 1] & 0xF]);
        }
    }

}
