package com.meltelin.artifact.analysis.bom.cyclonedx;

import com.meltelin.artifact.analysis.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import org.apache.commons.lang3.ObjectUtils;
import org.cyclonedx.exception.ParseException;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;
import org.cyclonedx.model.Property;
import org.cyclonedx.parsers.BomParserFactory;
import org.cyclonedx.parsers.Parser;
import org.mozilla.universalchardet.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for using CycloneDX models and creating models from CycloneDX.
 */
public class CycloneDxUtils {

    private static final Logger log = LoggerFactory.getLogger(CycloneDxUtils.class);

    /**
     * Fetches all components from a {@link Bom} object and collects them into a List. This includes
     * all top level components and their children components, recursively.
     *
     * @param bom The {@link Bom} component containing all other components
     * @return A List of {@link Component}s from the bom
     */
    public static List<Component> getAllComponents(Bom bom) {
        // Iterative depth-first walk with a stack. The result starts with the last top-level
        // component. Example: top-level [A, B] where A has child A1 gives [B, A, A1].
        List<Component> allComponents = new ArrayList<>();
        Stack<Component> componentStack = new Stack<>();
        List<Component> components = bom.getComponents();
        // The metadata component is never included. A BOM without components yields an empty
        // mutable list.
        if (components == null) return allComponents;
        for (Component component : components) {
            componentStack.push(component);
        }

        while (!componentStack.isEmpty()) {
            Component currentComponent = componentStack.pop();
            allComponents.add(currentComponent);

            if (currentComponent.getComponents() != null) {
                for (Component childComponent : currentComponent.getComponents()) {
                    componentStack.push(childComponent);
                }
            }
        }
        return allComponents;
    }

    /**
     * Checks if the given {@link Component} represents an asset
     * @param component the component to be checked
     * @return true when the component is an asset
     */
    public static boolean isAsset(Component component) {
        List<Property> properties = component.getProperties();

        // An explicit class property decides on its own, and only the exact value "asset" counts.
        // Without that property, the name prefix decides, and a null name counts as empty.
        if (properties != null) {
            final Optional<Property> classProperty = component.getProperties().stream()
                    .filter(p -> p.getName().equals("com.meltelin.component.class"))
                    .findFirst();

            if (classProperty.isPresent()) {
                return classProperty.get().getValue().equals("asset");
            }
        }

        String componentName = ObjectUtils.firstNonNull(component.getName(), "");
        return componentName.startsWith("CID") || componentName.startsWith("AID");
    }

    /**
     * Checks if a {@link File} is a valid CycloneDx file
     *
     * @param inputFile file to validate
     * @return true if it is a valid CycloneDX file, false otherwise.
     */
    public static boolean isFileValidCycloneDx(File inputFile) {
        try {
            final Parser parser = BomParserFactory.createParser(inputFile);
            final List<ParseException> errors = parser.validate(inputFile);

            if (errors.isEmpty()) {
                return true;
            }
            log.warn("File [{}] it not a valid CycloneDX file: {}", inputFile.getAbsolutePath(), errors);

            return false;
        } catch (ParseException | IOException e) {
            return false;
        }
    }

    /**
     * Reads the file using its detected encoding, skips a leading byte order mark if the content does not
     * start with '{' or '&lt;' and returns the content encoded as UTF-8.
     *
     * @param inputBom The file to read the bytes from.
     * @return The file content as UTF-8 bytes.
     * @throws IOException in case the file cannot be read
     */
    public static byte[] filterByteOrderMark(File inputBom) throws IOException {
        Path inputPath = inputBom.toPath();
        String encoding = FileUtils.detectEncoding(inputBom);
        byte[] bytes = Files.readAllBytes(inputPath);

        // Content starting with '{' or '<' is only re-encoded. Any other content is decoded past
        // its byte-order mark, if any, and trimmed.
        if (bytes.length > 0 && (bytes[0] == '{' || bytes[0] == '<')) {
            // no byte-order mark relevant
            String converted = new String(bytes, encoding);
            return converted.getBytes(StandardCharsets.UTF_8);
        }

        // only a real byte-order mark (U+FEFF at the start) is skipped
        int byteOrderOffset = new String(bytes, encoding).startsWith("\uFEFF") ? handleByteOrderMark(inputBom) : 0;
        String converted = new String(Arrays.copyOfRange(bytes, byteOrderOffset, bytes.length), encoding);
        return converted.trim().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the byte-order mark length of the detected encoding: 3 for UTF-8, 2 for UTF-16, 4
     * for UTF-32, and 0 for any other encoding.
     */
    private static int handleByteOrderMark(File inputBom) throws IOException {
        String encoding = FileUtils.detectEncoding(inputBom);

        if (encoding.equals(Constants.CHARSET_UTF_8)) {
            return 3;
        } else if (encoding.equals(Constants.CHARSET_UTF_16LE) ||
                encoding.equals(Constants.CHARSET_UTF_16BE)) {
            return 2;
        } else if (encoding.equals(Constants.CHARSET_UTF_32BE) ||
                encoding.equals(Constants.CHARSET_UTF_32LE)) {
            return 4;
        }
        return 0;
    }
}
