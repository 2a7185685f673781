/*
 * Static helpers for the worker protocol messages. Tasks are written to and read from UTF-8 JSON
 * files through protobuf's JsonFormat. File messages pair a base directory and relative path with
 * the file's Base64 content, and timestamps carry the current time as ISO-8601 text with
 * millisecond precision.
 */
package com.meltelin.artifact.analysis.workbench;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.meltelin.artifact.analysis.flow.grpc.worker.FileLocation;
import com.meltelin.artifact.analysis.flow.grpc.worker.IsoTimestamp;
import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TimeUnit;
import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TaskUtils {

    private static final Logger log = LoggerFactory.getLogger(TaskUtils.class);

    public static String toJsonString(Message message) throws InvalidProtocolBufferException {
        return JsonFormat.printer().print(message);
    }

    public static IsoTimestamp createIsoTimestamp() {
        return IsoTimestamp.newBuilder()
                .setIso8601(DateTime.now().toDateTimeISO().toString())
                .setPrecision(TimeUnit.MILLIS).build();
    }

    /**
     * Any failure, whether reading the file or parsing the JSON, is logged and turned into null,
     * so callers must check the result; unknown JSON fields are skipped rather than rejected.
     */
    public static Task parseTask(File waitingTaskFile) {
        try {
            final Task.Builder builder = Task.newBuilder();
            final String jsonString = FileUtils.readFileToString(waitingTaskFile, "UTF-8");
            JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
            return builder.build();
        } catch (Exception e) {
            log.warn("Cannot parse task file [{}].", waitingTaskFile.getAbsolutePath());
            return null;
        }
    }

    public static void toJsonFile(File file, Task task) throws IOException {
        FileUtils.writeStringToFile(file, toJsonString(task), "UTF-8");
    }

    /**
     * The location is the absolute base directory plus the file's path relative to it, and the
     * content is the whole file read into memory.
     */
    public static com.meltelin.artifact.analysis.flow.grpc.worker.File createFile(File baseDir, File file) throws IOException {
        final com.meltelin.artifact.analysis.flow.grpc.worker.File.Builder builder =
                com.meltelin.artifact.analysis.flow.grpc.worker.File.newBuilder();
        builder.setLocation(createFileLocation(baseDir, file));
        builder.setBased64Content(toBase64EncodedString(file));
        return builder.build();
    }

    /**
     * Unlike createFile, the location comes from the given target-side strings and is not derived
     * from localFile, which only supplies the content.
     */
    public static com.meltelin.artifact.analysis.flow.grpc.worker.File createTargetFile(
            String targetBaseDir, String targetRelativePath, File localFile) throws IOException {
        final com.meltelin.artifact.analysis.flow.grpc.worker.File.Builder builder =
                com.meltelin.artifact.analysis.flow.grpc.worker.File.newBuilder();

        builder.setLocation(createFileLocation(targetBaseDir, targetRelativePath));
        builder.setBased64Content(toBase64EncodedString(localFile));

        return builder.build();
    }

    public static FileLocation createFileLocation(File baseDir, File file) {
        final String baseDirPath = baseDir.getAbsolutePath();
        final String relativePath = FileUtils.asRelativePath(baseDir, file);

        return createFileLocation(baseDirPath, relativePath);
    }

    public static FileLocation createFileLocation(String baseDirPath, String relativePath) {
        return FileLocation.newBuilder()
                    .setBaseDir(baseDirPath)
                    .setRelativePath(relativePath).build();
    }

    /**
     * Reads the entire file into a byte array before encoding, so memory use grows with the file
     * size, and the Base64 text adds about a third again.
     */
    public static String toBase64EncodedString(File inputFile) throws IOException {
        return Base64.toBase64String(FileUtils.readFileToByteArray(inputFile));
    }

}
