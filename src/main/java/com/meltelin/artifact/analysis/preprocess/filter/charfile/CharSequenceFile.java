/*
 * Exposes the char data file behind a CharFileHelper as a CharSequence, with the length taken from
 * the byte size and every char read through the helper's block cache. subSequence and toString
 * copy chars into new builders, saving and restoring the channel position that readCharAt moves.
 */
package com.meltelin.artifact.analysis.preprocess.filter.charfile;

import java.io.IOException;

/**
 * Implements a char sequence by operating on a CharFileHelper.
 */
public class CharSequenceFile implements CharSequence, AutoCloseable {
    protected final CharFileHelper channel;
    protected final boolean closeOnClose;
    protected final long length;

    public CharSequenceFile(CharFileHelper channel, boolean closeOnClose) throws IOException {
        this.channel = channel;
        this.closeOnClose = closeOnClose;
        // Each char takes two bytes, so an odd size cannot be a complete data file.
        if (channel.size() % 2 != 0) {
            throw new IOException("Refusing to read file: odd number of bytes indicates invalid char data file.");
        }
        this.length = channel.size() / 2;
        channel.position(0);
    }

    @Override
    public int length() {
        // Capped at Integer.MAX_VALUE because CharSequence lengths are ints; charAt(long) still
        // reaches chars beyond the cap.
        return (int) Math.min(length, Integer.MAX_VALUE);
    }

    @Override
    public char charAt(int charIndex) {
        return charAt((long) charIndex);
    }

    public char charAt(long charIndex) {
        return channel.readCharAt(charIndex);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0 || start > length())
            throw new IndexOutOfBoundsException("Start ouf of bounds: " + start);
        if (end < start || end > length())
            throw new IndexOutOfBoundsException("End index doesn't make sense: " + end);

        // The result is an independent copy held in a StringBuilder, not a view over the file.
        StringBuilder builder = new StringBuilder();
        try {
            long oldPos = channel.position();
            for (int i = start; i < end; i++) {
                char readChar = channel.readCharAt(i);
                builder.append(readChar);
            }
            channel.position(oldPos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            long oldPos = channel.position();
            // Reads at most length() chars, so data past Integer.MAX_VALUE chars is left out.
            for (long i = 0; i < length(); i++) {
                builder.append(channel.readCharAt(i));
            }
            channel.position(oldPos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return builder.toString();
    }

    @Override
    public void close() {
        // The helper is closed only when this sequence owns it, as set by closeOnClose.
        if (closeOnClose)
            channel.close();
    }
}
