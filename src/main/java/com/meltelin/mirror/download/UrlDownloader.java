/*
 * Reads a URL's whole body through URL.openStream, either as UTF-8 text, as lines, or copied into
 * a file.
 */
package com.meltelin.mirror.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * Reads response bodies from URLs (http, https or file).
 */
public class UrlDownloader {

    public String fetchResponseBodyFromUrlAsString(URL url) {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + url, e);
        }
    }

    public List<String> fetchResponseBodyFromUrlAsList(URL url) {
        // Splits on LF or CRLF; split drops trailing empty strings, so "a\nb\n\n" gives [a, b],
        // and an empty body gives one empty string. The list is fixed-size.
        return Arrays.asList(fetchResponseBodyFromUrlAsString(url).split("\\r?\\n"));
    }

    public void fetchResponseBodyFromUrlToFile(URL url, File file) {
        try (InputStream in = url.openStream()) {
            // Uses the absolute path, so a bare relative file name still has a parent to create.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot download " + url + " to " + file, e);
        }
    }
}
