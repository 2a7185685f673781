package com.meltelin.artifact.analysis.utils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * An {@link Appendable} that writes into a file with the given charset, so that large HTML documents can be
 * rendered straight to disk instead of being built up as one string in memory.
 */
public class FileAppendable implements Appendable, Flushable, Closeable {

    /**
     * Buffered, so text reaches the file only on flush, close or a full buffer; callers close this
     * to keep the tail.
     */
    private final Writer writer;

    /**
     * @param file    the file to write into
     * @param charset the charset used to encode the text
     * @param overwrite true to replace the content of an existing file, false to add to its end
     * @throws IOException if the file cannot be opened for writing
     */
    public FileAppendable(File file, Charset charset, boolean overwrite) throws IOException {
        // The stream's second argument means append, hence the negation. A missing file is created
        // either way.
        this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, !overwrite), charset));
    }

    @Override
    public FileAppendable append(CharSequence csq) throws IOException {
        writer.append(csq);
        return this;
    }

    @Override
    public FileAppendable append(CharSequence csq, int start, int end) throws IOException {
        writer.append(csq, start, end);
        return this;
    }

    @Override
    public FileAppendable append(char c) throws IOException {
        writer.append(c);
        return this;
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing flushes the buffer first and closes the file stream underneath.
        writer.close();
    }
}
