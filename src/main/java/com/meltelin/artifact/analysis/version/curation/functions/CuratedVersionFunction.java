package com.meltelin.artifact.analysis.version.curation.functions;

import com.meltelin.artifact.analysis.version.curation.ExtractedCuratedVersionParts;
import com.meltelin.artifact.analysis.version.token.VersionToken;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

public abstract class CuratedVersionFunction {

    /**
     * The part of the version that the function applies to.
     */
    private final String partName;

    /**
     * A missing "part" becomes the string "null", which apply() rejects as an unsupported part.
     */
    protected CuratedVersionFunction(LinkedHashMap<String, Object> yaml) {
        this.partName = String.valueOf(yaml.get("part"));
    }

    public String getPartName() {
        return partName;
    }

    /**
     * Applies the function to the specified parts of the version.
     * <p>
     * The part to apply to is specified in the 'partName', which is set in the constructor. The subclasses of
     * {@link CuratedVersionFunction} must implement the {@link #applyToPart(VersionToken)} method so that applying it
     * on the appropriate part is possible.
     * </p>
     *
     * @param parts version parts on which to apply the function
     */
    public void apply(ExtractedCuratedVersionParts parts) {
        // The chosen part is replaced with whatever applyToPart returns, including null, which
        // clears that part.
        switch (partName) {
            case "spec":
                parts.setSpecVersion(applyToPart(parts.getSpecVersion()));
                break;
            case "sem":
                parts.setSemVersion(applyToPart(parts.getSemVersion()));
                break;
            case "build":
                parts.setBuildVersion(applyToPart(parts.getBuildVersion()));
                break;
            case "modifier":
                parts.setVersionModifier(applyToPart(parts.getVersionModifier()));
                break;
            case "other":
                parts.setOtherVersionPart(applyToPart(parts.getOtherVersionPart()));
                break;
            case "after-all":
                parts.setAfterAllPart(applyToPart(parts.getAfterAllPart()));
                break;
            default:
                throw new IllegalArgumentException("Unsupported part: " + partName);
        }
    }

    /**
     * Applies the function onto the specified token.
     * <p>
     * Subclasses of {@link CuratedVersionFunction} should use this method for implementing their logic. The token
     * will be replaced by the token derived from this method.
     * </p>
     * <p>
     * The input might not be necessarily instances of the same type, i.e. since the derived token is a new object,
     * one should not assume that the input and output are the same type or instances.
     * </p>
     *
     * @param token version part on which to apply the function. Can be null!
     * @return new version part on which the function was applied
     */
    protected abstract VersionToken applyToPart(VersionToken token);

    /**
     * Derived from the class name: CuratedVersionFunctionReplaceRegex gives "replace_regex",
     * matching its key in the registry. Renaming a subclass changes the name written by toJson.
     */
    public String getFunctionName() {
        return getClass().getSimpleName()
                .replace("CuratedVersionFunction", "")
                // replace camel case with snake case
                .replaceAll("(?<!^)(?=[A-Z])", "_")
                .toLowerCase();
    }

    public JSONObject toJson() {
        return new JSONObject().put("part", partName).put("function", getFunctionName());
    }

    // Utility methods

    private static final Map<String, Function<LinkedHashMap<String, Object>, CuratedVersionFunction>> CURATION_FUNCTIONS = createCurationFunctionMap();

    /**
     * Creates a map of curation functions, mapping {@link CuratedVersionFunction} names to their constructors.
     * <p>
     * The constructors are called with the parameters from the {@link LinkedHashMap} that represents a specific function
     * defined in the YAML file, i.e. one of the entries presented in the {@code functions} list. The signature of the
     * created objects must be identical to {@link CuratedVersionFunction#CuratedVersionFunction(LinkedHashMap)}.
     * </p>
     *
     * @return map of curation functions
     */
    private static Map<String, Function<LinkedHashMap<String, Object>, CuratedVersionFunction>> createCurationFunctionMap() {
        Map<String, Function<LinkedHashMap<String, Object>, CuratedVersionFunction>> map = new LinkedHashMap<>();
        map.put("segments_count", CuratedVersionFunctionSegmentsCount::new);
        map.put("replace", CuratedVersionFunctionReplace::new);
        map.put("replace_regex", CuratedVersionFunctionReplaceRegex::new);
        map.put("fill_empty", CuratedVersionFunctionFillEmpty::new);
        map.put("clear_if_matches", CuratedVersionFunctionClearIfMatches::new);
        return map;
    }

    /**
     * An existing name is overwritten, which allows a built-in function to be replaced.
     */
    public static void registerCurationFunction(String name, Function<LinkedHashMap<String, Object>, CuratedVersionFunction> constructor) {
        CURATION_FUNCTIONS.put(name, constructor);
    }

    public static void unregisterCurationFunction(String name) {
        CURATION_FUNCTIONS.remove(name);
    }

    /**
     * Creates a new {@link CuratedVersionFunction} from a {@link LinkedHashMap} that represents a function defined
     * in the YAML file.
     *
     * @param yaml The function definition as a {@link LinkedHashMap}.
     * @return The created {@link CuratedVersionFunction}.
     */
    public static CuratedVersionFunction fromYaml(LinkedHashMap<String, Object> yaml) {
        // A missing "function" key is looked up as "null" and fails with the unsupported-function
        // error unless something is registered under that name.
        String functionName = String.valueOf(yaml.get("function"));
        Function<LinkedHashMap<String, Object>, CuratedVersionFunction> functionConstructor = CURATION_FUNCTIONS.get(functionName);
        if (functionConstructor == null) {
            throw new IllegalArgumentException("Unsupported curation function: " + functionName);
        }
        return functionConstructor.apply(yaml);
    }

    protected String getStringProperty(LinkedHashMap<String, Object> yaml, String key, String defaultValue) {
        Object value = yaml.get(key);
        if (value == null) {
            return defaultValue;
        }
        return String.valueOf(value);
    }

    protected String getStringPropertyOrThrow(LinkedHashMap<String, Object> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing property on function " + getFunctionName() + ": " + key);
        }
        return String.valueOf(value);
    }

    protected int getIntProperty(LinkedHashMap<String, Object> yaml, String key, int defaultValue) {
        Object value = yaml.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Non-numeric text throws NumberFormatException rather than falling back to the default.
        return Integer.parseInt(String.valueOf(value));
    }

    protected int getIntPropertyOrThrow(LinkedHashMap<String, Object> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing property on function " + getFunctionName() + ": " + key);
        }
        return Integer.parseInt(String.valueOf(value));
    }

    protected boolean getBooleanProperty(LinkedHashMap<String, Object> yaml, String key, boolean defaultValue) {
        Object value = yaml.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Any text other than "true", ignoring case, yields false, including typos.
        return Boolean.parseBoolean(String.valueOf(value));
    }

    protected boolean getBooleanPropertyOrThrow(LinkedHashMap<String, Object> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing property on function " + getFunctionName() + ": " + key);
        }
        return Boolean.parseBoolean(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    protected LinkedHashMap<String, Object> getSubMap(LinkedHashMap<String, Object> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null) {
            return null;
        }
        // Unchecked cast; a non-map value fails with ClassCastException here, not at first use.
        return (LinkedHashMap<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    protected LinkedHashMap<String, Object> getSubMapOrThrow(LinkedHashMap<String, Object> yaml, String key) {
        Object value = yaml.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing property on function " + getFunctionName() + ": " + key);
        }
        return (LinkedHashMap<String, Object>) value;
    }
}
