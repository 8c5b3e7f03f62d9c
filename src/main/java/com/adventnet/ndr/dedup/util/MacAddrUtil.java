package com.adventnet.ndr.dedup.util;

/**
 * Formats MAC addresses for DedupBuffer's rows without allocating a String.
 */
public final class MacAddrUtil {

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private MacAddrUtil() {}

    /**
     * Six bytes give aa:bb:cc:dd:ee:ff in lower case. Null or any other length gives NA--, the
     * MAC columns' own default.
     */
    public static void appendMac(byte[] mac, StringBuilder sb) {
        if (mac == null || mac.length != 6) {
            sb.append("NA--");
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(HEX_CHARS[(mac[i] >> 4) & 0xF]);
            sb.append(HEX_CHARS[mac[i] & 0xF]);
        }
    }
}
