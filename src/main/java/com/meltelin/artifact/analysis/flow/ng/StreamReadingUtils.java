/*
 * Provides small blocking read helpers for archive streams: fill a buffer completely or fail, and
 * advance a ZipInputStream to a named entry.
 */
package com.meltelin.artifact.analysis.flow.ng;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StreamReadingUtils {
    /**
     * Loops because read may return fewer bytes than asked. For a 16-byte buffer, a read of 10
     * then 6 returns 16, while end of stream before that raises IOException. On success the result
     * equals toReadTo.length.
     */
    public static int readOrThrow(InputStream inputStream, byte[] toReadTo) throws IOException {
        int readPos = 0;
        while (readPos < toReadTo.length) {
            final int read = inputStream.read(toReadTo, readPos, toReadTo.length - readPos);
            if(read < 0) {
                throw new IOException("Could not read iv from content file.");
            }
            readPos += read;
        }
        if (readPos > toReadTo.length) {
            throw new RuntimeException("Sanity check failed: overrun while reading bytes");
        }
        return readPos;
    }

    /**
     * @param zipInputStream The zipfile to skip in
     * @param entryName The entry to skip to
     * @return whether we found the entry or not
     */
    public static boolean skipToEntry(ZipInputStream zipInputStream, String entryName) throws IOException {
        // Moves forward only. On true the stream is positioned at the entry's data; on false it
        // has been read to the end, and earlier entries cannot be revisited.
        ZipEntry entry = zipInputStream.getNextEntry();
        while (entry != null) {
            if (entry.getName().equals(entryName)) {
                return true;
            }
            entry = zipInputStream.getNextEntry();
        }
        return false;
    }
}
