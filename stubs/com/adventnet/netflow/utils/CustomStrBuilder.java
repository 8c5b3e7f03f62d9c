package com.adventnet.netflow.utils;

/**
 * Stand-in for the host product's growable char buffer: the callers read its backing array
 * directly, so rows are handed to the database without a copy into a String.
 */
public class CustomStrBuilder {
    private char[] chars;
    private int count;

    public CustomStrBuilder(int capacity) {
        chars = new char[Math.max(capacity, 16)];
    }

    public CustomStrBuilder append(char[] src, int offset, int len) {
        if (count + len > chars.length) {
            chars = java.util.Arrays.copyOf(chars, Math.max(chars.length * 2, count + len));
        }
        System.arraycopy(src, offset, chars, count, len);
        count += len;
        return this;
    }

    public int length() {
        return count;
    }

    public char[] getCharArrRef() {
        return chars;
    }

    public int getCharCount() {
        return count;
    }

    /**
     * Keeps the backing array, so a cleared buffer is refilled without allocating.
     */
    public void clear() {
        count = 0;
    }
}
