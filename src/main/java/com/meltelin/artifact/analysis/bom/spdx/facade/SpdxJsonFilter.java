/*
 * Reads a JSON file into a tree and writes it back to the output file, pretty-printed and ending
 * with a newline, using a mapper set to leave out empty properties and arrays. Because the whole
 * input is read before writing, input and output may be the same file.
 */
package com.meltelin.artifact.analysis.bom.spdx.facade;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class SpdxJsonFilter {

    public static void filterJson(File inputFile, File outputFile) throws IOException {
        String jsonString = FileUtils.readFileToString(inputFile, StandardCharsets.UTF_8);

        ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        objectMapper.setDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY);
        objectMapper.configure(SerializationFeature.WRITE_EMPTY_JSON_ARRAYS, false);

        JsonNode jsonNode = objectMapper.readTree(jsonString);
        // This write replaces any earlier content of the output file.
        objectMapper.writer().withDefaultPrettyPrinter().writeValue(outputFile, jsonNode);

        // Reopens the file in append mode so the newline goes after the JSON just written.
        try (Writer writer = Files.newBufferedWriter(outputFile.toPath(),
                                                    StandardCharsets.UTF_8,
                                                    StandardOpenOption.APPEND)) {
            writer.append('\n');
        }
    }
}
