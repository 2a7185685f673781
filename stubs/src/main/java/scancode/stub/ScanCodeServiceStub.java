/*
 * Stand-in for the ScanCode scan service (an outside HTTP server wrapping the ScanCode toolkit),
 * which cannot be had here. It answers the two calls of
 * com.meltelin.artifact.analysis.scancode.ScanCodeService:
 *   POST scan/        {"scan_path", "output_file"} -> {"scan_path", "output_file", "uuid"}
 *   GET  scan/{uuid}  200 {"uuid", "status": "running"} while the scan runs, 202 with status
 *                     "finished" or "failed" afterwards, 404 {"detail"} for an unknown UUID.
 * Instead of the ScanCode toolkit it uses its own plain detection: key phrases of a few licences
 * and copyright/author lines in the text of each file. It writes the result as ScanCode-style JSON
 * (headers[].options.input, files[].path/license_detections/copyrights/authors) to output_file.
 * Gson reads and writes the JSON.
 *
 * Start (Gson on the classpath):
 *   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar scancode.stub.ScanCodeServiceStub [port]
 *   (default port 8000)
 */
package scancode.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves a fake ScanCode scan service on the loopback address only, with one context under
 * "/scan/". Accepted scans run one at a time on a single background thread. Each scan's status
 * lives in an in-memory map, so it is lost when the process ends. Each report goes to a temporary
 * file that is then moved into place.
 */
public class ScanCodeServiceStub {

    /**
     * ScanCode licence key → key phrases (compared after lower-casing and reducing every run of
     * non-alphanumeric characters to one space). The score of a detection is the share of its
     * phrases found; at least half must be found.
     */
    private static final Map<String, String[]> LICENSE_PHRASES = new LinkedHashMap<>();

    static {
        LICENSE_PHRASES.put("apache-2.0", new String[]{
                "apache license version 2 0",
                "terms and conditions for use reproduction and distribution",
                "grant of patent license"});
        LICENSE_PHRASES.put("mit", new String[]{
                "permission is hereby granted free of charge to any person obtaining a copy",
                "the above copyright notice and this permission notice shall be included in all copies or substantial portions of the software"});
        LICENSE_PHRASES.put("bsd-new", new String[]{
                "redistribution and use in source and binary forms with or without modification are permitted",
                "redistributions in binary form must reproduce the above copyright notice",
                "may be used to endorse or promote products derived from this software without specific prior written permission"});
        LICENSE_PHRASES.put("lgpl-2.1", new String[]{
                "gnu lesser general public license version 2 1",
                "this license agreement applies to any software library or other program"});
        LICENSE_PHRASES.put("public-domain", new String[]{
                "to the public domain"});
    }

    private static final Pattern COPYRIGHT = Pattern.compile("(?i)\\b(copyright\\s*(?:\\(c\\)|©|\\d{4}).*)$");
    private static final Pattern AUTHOR = Pattern.compile("(?i)(?:@author|\\bauthors?\\s*:)\\s*(\\S.*)$");

    private static final long MAX_TEXT_SIZE = 10L * 1024 * 1024;

    /** Writes the members of the records below in ScanCode's snake case. */
    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls().setPrettyPrinting().create();

    private record ScanRequest(String scanPath, String outputFile) {}
    private record ScanResponse(String scanPath, String outputFile, String uuid) {}
    private record Status(String uuid, String status) {}
    private record Detail(String detail) {}
    private record Result(List<Header> headers, List<FileEntry> files) {}
    private record Header(String toolName, Options options, String startTimestamp, String endTimestamp, int filesCount) {}
    private record Options(List<String> input) {}
    private record FileEntry(String path, String type, long size, String detectedLicenseExpression,
            List<Detection> licenseDetections, List<Copyright> copyrights, List<Author> authors) {}
    private record Detection(String licenseExpression, List<Match> matches) {}
    /**
     * Each match carries only a score and a phrase count, while ScanCode's matches also give
     * fields such as matched_length, match_coverage, rule_identifier and start_line/end_line.
     */
    private record Match(String licenseExpression, double score, int matchedPhrases) {}
    private record Copyright(String copyright, int startLine, int endLine) {}
    private record Author(String author, int startLine, int endLine) {}

    private final HttpServer server;
    private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor();
    private final Map<UUID, String> status = new ConcurrentHashMap<>();

    public ScanCodeServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scan/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        final ScanCodeServiceStub stub = new ScanCodeServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        stub.start();
        System.out.println("ScanCode service stand-in listening on http://127.0.0.1:" + stub.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/scan/")) {
                requestScan(exchange);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.length() > "/scan/".length()) {
                scanStatus(exchange, path.substring("/scan/".length()));
            } else {
                respond(exchange, 404, new Detail("Not Found"));
            }
        } catch (RuntimeException e) {
            respond(exchange, 500, new Detail(String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void requestScan(HttpExchange exchange) throws IOException {
        final ScanRequest request = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), ScanRequest.class);
        final String scanPath = request == null ? null : request.scanPath();
        final String outputFile = request == null ? null : request.outputFile();
        if (scanPath == null || outputFile == null) {
            respond(exchange, 422, new Detail("scan_path and output_file are required."));
            return;
        }
        if (!new File(scanPath).exists()) {
            respond(exchange, 404, new Detail("Scan path " + scanPath + " does not exist."));
            return;
        }

        final UUID uuid = UUID.randomUUID();
        status.put(uuid, "running");
        scanExecutor.submit(() -> {
            try {
                scan(new File(scanPath), new File(outputFile));
                status.put(uuid, "finished");
            } catch (Exception e) {
                System.err.println("Scan " + uuid + " of " + scanPath + " failed: " + e);
                status.put(uuid, "failed");
            }
        });

        respond(exchange, 200, new ScanResponse(scanPath, outputFile, uuid.toString()));
    }

    private void scanStatus(HttpExchange exchange, String id) throws IOException {
        String state = null;
        try {
            state = status.get(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            // not a UUID, hence unknown
        }
        if (state == null) {
            respond(exchange, 404, new Detail("UUID " + id + " not found."));
            return;
        }
        respond(exchange, "running".equals(state) ? 200 : 202, new Status(id, state));
    }

    /**
     * Scans the file or the files below the folder and writes the result; the file appears at
     * once complete (written aside, then moved).
     */
    static void scan(File scanPath, File outputFile) throws IOException {
        final String start = Instant.now().toString();
        final Path root = scanPath.toPath().toAbsolutePath();
        final List<Path> files;
        try (Stream<Path> stream = Files.walk(root)) {
            files = stream.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }

        final List<FileEntry> fileEntries = new ArrayList<>();
        for (Path file : files) {
            // ScanCode reports paths starting with the name of the scanned folder (or file)
            final String reportedPath = root.getFileName() + (file.equals(root) ? "" : "/" + root.relativize(file).toString().replace(File.separatorChar, '/'));
            fileEntries.add(scanFile(file, reportedPath));
        }

        final Header header = new Header("scancode-toolkit (stand-in)", new Options(List.of(root.toString())), start,
                Instant.now().toString(), files.size());

        final Path target = outputFile.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        final Path temp = Files.createTempFile(target.getParent(), ".scancode-", ".tmp");
        Files.writeString(temp, GSON.toJson(new Result(List.of(header), fileEntries)), StandardCharsets.UTF_8);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static FileEntry scanFile(Path file, String reportedPath) throws IOException {
        final List<String> keys = new ArrayList<>();
        final List<Detection> detections = new ArrayList<>();
        final List<Copyright> copyrights = new ArrayList<>();
        final List<Author> authors = new ArrayList<>();

        final String text = readText(file);
        if (text != null) {
            final String normalized = " " + text.toLowerCase().replaceAll("[^\\p{Alnum}]+", " ").trim() + " ";
            for (Map.Entry<String, String[]> entry : LICENSE_PHRASES.entrySet()) {
                int found = 0;
                for (String phrase : entry.getValue()) {
                    if (normalized.contains(" " + phrase + " ")) {
                        found++;
                    }
                }
                if (found * 2 >= entry.getValue().length && found > 0) {
                    keys.add(entry.getKey());
                    // The score is the share of phrases found, for example 2 of the 3 apache-2.0
                    // phrases gives round(666.7)/10 = 66.7, unlike ScanCode, whose score comes
                    // from the matched share of a rule's text and the rule's relevance.
                    final double score = Math.round(1000.0 * found / entry.getValue().length) / 10.0;
                    detections.add(new Detection(entry.getKey(), List.of(new Match(entry.getKey(), score, found))));
                }
            }

            final String[] lines = text.split("\\R", -1);
            for (int i = 0; i < lines.length; i++) {
                final Matcher copyright = COPYRIGHT.matcher(lines[i]);
                if (copyright.find()) {
                    copyrights.add(new Copyright(copyright.group(1).trim(), i + 1, i + 1));
                }
                final Matcher author = AUTHOR.matcher(lines[i]);
                if (author.find()) {
                    authors.add(new Author(author.group(1).trim(), i + 1, i + 1));
                }
            }
        }

        return new FileEntry(reportedPath, "file", Files.size(file), keys.isEmpty() ? null : String.join(" AND ", keys),
                detections, copyrights, authors);
    }

    /**
     * @return the text of the file; null for large files and binary files (NUL in the first 8 KiB)
     */
    private static String readText(Path file) throws IOException {
        if (Files.size(file) > MAX_TEXT_SIZE) {
            return null;
        }
        final byte[] bytes = Files.readAllBytes(file);
        for (int i = 0; i < Math.min(bytes.length, 8192); i++) {
            if (bytes[i] == 0) {
                return null;
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, Object response) throws IOException {
        final byte[] bytes = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
