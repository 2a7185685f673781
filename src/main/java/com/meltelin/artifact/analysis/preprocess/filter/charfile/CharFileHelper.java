/*
 * Decodes a text file with a given charset into a data file that stores every char as two
 * big-endian bytes, then serves chars by index from that file. createDataFile refuses a non-empty
 * target, makes the parent directories and writes the data through prepareCharDataFile and
 * writeChars. Only then does it construct the helper, which opens the file read-only. readCharAt
 * loads 32K-char blocks into a 16-entry LRU cache and moves the shared channel position to do so,
 * while the channel methods pass through to that same channel. close optionally deletes the data
 * file and then closes the channel.
 */
package com.meltelin.artifact.analysis.preprocess.filter.charfile;

import java.io.BufferedReader;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides cached random access to a char data file written by createDataFile().
 */
public class CharFileHelper implements SeekableByteChannel, AutoCloseable {
    /**
     * Capacity of the LRU cache in blocks; adding a seventeenth block evicts the least recently
     * used one.
     */
    protected static final int CACHE_BLOCK_NUMBER = 16;
    /**
     * Block length in chars, so a full block spans 65536 bytes of the data file; the converter
     * also reads in chunks of four blocks.
     */
    protected static final int CACHE_BLOCK_SIZE = 32 * 1024;
    private static final Logger LOG = LoggerFactory.getLogger(CharFileHelper.class);

    protected final File original;
    protected final File charDataFile;
    protected final Charset inCharset;
    protected final boolean deleteDataOnClose;
    protected final SeekableByteChannel channel;
    /**
     * Keyed by the char index of a block's first char, always a multiple of CACHE_BLOCK_SIZE.
     */
    protected final LRUMap<Long, CharBuffer> charCache = new LRUMap<>(CACHE_BLOCK_NUMBER);
    /**
     * Set on the first close so repeated calls skip deletion and channel closing.
     */
    private volatile boolean closed = false;

    protected CharFileHelper(File original, File charDataFile, Charset inCharset, boolean deleteDataOnClose) throws IOException {
        this.original = original;
        this.charDataFile = charDataFile;
        this.inCharset = inCharset;
        this.deleteDataOnClose = deleteDataOnClose;
        channel = Files.newByteChannel(charDataFile.toPath(), StandardOpenOption.READ);
    }

    public static CharFileHelper createDataFile(File original, File charDataFile, Charset inCharset, boolean deleteDataOnClose) throws IOException {
        // Only a non-empty existing file is refused; a missing or empty one is filled.
        if (charDataFile.exists() && charDataFile.length() != 0)
            throw new FileAlreadyExistsException("File already exists: '" + charDataFile.getPath() + "'");

        createParentDirectories(charDataFile);

        FileUtils.touch(charDataFile);

        // The data is complete before the constructor opens the read channel, so size() reflects
        // the whole file.
        prepareCharDataFile(original, charDataFile, inCharset);

        return new CharFileHelper(original, charDataFile, inCharset, deleteDataOnClose);
    }

    private static void createParentDirectories(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    protected static void prepareCharDataFile(File original, File charDataFile, Charset inCharset) throws IOException {
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(original.toPath()), inCharset);
             Reader originalReader = new BufferedReader(in, CACHE_BLOCK_SIZE * 4)) {
            // Holds 131072 chars, so each full read becomes one 262144-byte write.
            char[] buf = new char[CACHE_BLOCK_SIZE * 4];
            int numRead;

            // Without TRUNCATE_EXISTING, existing bytes are overwritten but not cut;
            // createDataFile calls this on an empty file.
            OpenOption[] openOptions = {StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.SPARSE};
            try (DataOutputStream myChannel = new DataOutputStream(Files.newOutputStream(charDataFile.toPath(), openOptions))) {
                // The loop ends when read returns -1 at end of input.
                while ((numRead = originalReader.read(buf)) > 0) {
                    writeChars(myChannel, buf, numRead);
                }
            }
        }
    }

    /**
     * Writes the first length chars high byte first, the order ByteBuffer.asCharBuffer reads back
     * by default; for example 'é' (0x00E9) becomes the bytes 0x00, 0xE9.
     */
    protected static void writeChars(DataOutput channel, char[] c, int length) throws IOException {
        byte[] bytesOut = new byte[2 * length];
        int bytesWritten = 0;
        for (int i = 0; i < length; i++) {
            bytesOut[bytesWritten++] = (byte) (0xFF & (c[i] >>> 8));
            bytesOut[bytesWritten++] = (byte) (0xFF & (c[i]));
        }
        channel.write(bytesOut);
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    /**
     * Closes the resources and deletes the file if requested.
     * This method does never throw.
     */
    @Override
    public void close() {
        // Cleanup runs only on the first call, and failures are logged rather than thrown.
        if (!closed) {
            if (deleteDataOnClose) {
                // The file is deleted before the channel is closed.
                if (!charDataFile.delete()) {
                    LOG.warn("Failed to delete temporary file: '" + charDataFile.getPath() + "'.");
                }
            }
            try {
                this.channel.close();
            } catch (IOException e) {
                LOG.warn("Cannot close channel: {}", e.getMessage());
            }
        }
        closed = true;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
    }

    @Override
    public long position() throws IOException {
        return channel.position();
    }

    /**
     * Skips the seek when the channel is already there; either way the underlying channel is
     * returned, not this helper.
     */
    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        if (channel.position() != newPosition) {
            return channel.position(newPosition);
        }
        return channel;
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        return channel.truncate(size);
    }

    /**
     * Maps the index to its block and offset, loading the block on a cache miss. For index 70000,
     * mod is 70000 % 32768 = 4464 and the block starts at char 65536, read from byte 131072.
     */
    public char readCharAt(long charIndex) {
        int mod = (int) (charIndex % CACHE_BLOCK_SIZE);
        long cacheIndex = charIndex - mod;
        CharBuffer cacheResult = charCache.get(cacheIndex);
        if (cacheResult == null) {
            try {
                // the last block may be shorter than a full cache block
                int charOverrun = (int) ((cacheIndex + CACHE_BLOCK_SIZE) - (channel.size() / 2));
                int charsToAllocate = charOverrun > 0 ? CACHE_BLOCK_SIZE - charOverrun : CACHE_BLOCK_SIZE;
                int bytesToAllocate = 2 * charsToAllocate;

                ByteBuffer newBuffer = ByteBuffer.allocate(bytesToAllocate);
                cacheResult = newBuffer.asCharBuffer();
                // This moves the shared channel position; callers that depend on it, such as
                // CharSequenceFile, save and restore it around reads.
                channel.position(cacheIndex * 2);
                int numRead = channel.read(newBuffer);
                // A single read is expected to fill the buffer; a short read is reported rather
                // than retried.
                if (numRead != bytesToAllocate) {
                    throw new IOException("Could not read all " + bytesToAllocate + " required bytes (read " + numRead + ").");
                }
            } catch (IOException e) {
                // Unchecked so readCharAt can back CharSequence.charAt, which cannot throw
                // IOException.
                throw new RuntimeException(e);
            }
            charCache.put(cacheIndex, cacheResult);
        }
        // An offset beyond the end of a short last block raises IndexOutOfBoundsException here.
        return cacheResult.get(mod);
    }
}
