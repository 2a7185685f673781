package com.meltelin.artifact.analysis.asset;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.utils.WildcardUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import lombok.Data;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a transformation to apply to the asset model using filter criteria and a replacement.
 * <p>
 * This class allows applying structured mappings to transform asset data consistently without the need
 * to provide an additional host of JVM extensions. Use to adapt asset metadata to the required final
 * state, which can be more general or specialized or a transition model - depending on use case.
 */
@Data
public class AssetAttributeTransformer {

    private final static Logger log = LoggerFactory.getLogger(AssetAttributeTransformer.class);

    /**
     * Optional condition, based on which the transformation is applied - either 1) all the transformer is executed
     * or 2) nothing is executed. If left empty, all transformations are executed.
     */
    private final List<Map<String, String>> activation = new ArrayList<>();

    /**
     * Mappings to apply to the asset model.
     */
    private final List<Mapping> mappings = new ArrayList<>();

    /**
     * Applies the transformation if the activation criteria are matched.
     * @param input the complete transformer input model to use for the transformation operation.
     */
    public void apply(TransformerInput input) {
        // check whether we can skip transformation
        final boolean active = activation.isEmpty() || applies(input);
        if (!active) {
            log.debug("Asset attribute transformer activation conditions not met, skipping");
            return;
        }

        // Counts asset/mapping pairs that matched, not distinct assets; one asset hit by two
        // mappings adds two.
        int matchCount = 0;

        // try to match the mapping
        for (AssetMetaData asset : input.getAssets()) {
            // Every mapping is tried against every asset, so one asset can be changed by several
            // mappings in list order; a later mapping sees attributes written by an earlier one
            // and may overwrite them.
            for (Mapping mapping : mappings) {
                final Mapping.MatchResult matchResult = mapping.match(asset);

                if (matchResult.isMatch()) {
                    mapping.apply(asset, matchResult);
                    matchCount += 1;
                }
            }
        }

        if (matchCount > 0) {
            log.info("Asset attribute transformer applied [{}] mappings", matchCount);
        }
    }

    /**
     * Activation entries are alternatives and the conditions inside one entry must all hold: the
     * transformer runs if any single non-empty entry is fully met. A list holding only empty
     * entries never activates.
     */
    private boolean applies(TransformerInput input) {
        for (Map<String, String> activationConditions : activation) {

            if (activationConditions.isEmpty()) {
                continue;
            }

            boolean allConditionsMet = true;

            for (Map.Entry<String, String> condition : activationConditions.entrySet()) {
                final String referenceValue = condition.getValue();
                // A null reference value cannot be compared, so it fails the whole entry instead
                // of matching anything.
                if (referenceValue == null) {
                    allConditionsMet = false;
                    break;
                }

                final String resolvedValue = input.accessActivationKey(condition.getKey());

                // treat null values during resolution as false conditions
                if (resolvedValue == null) {
                    allConditionsMet = false;
                    break;
                }

                final boolean conditionMatches;
                // Wildcard references must match the resolved value in full; plain references use
                // exact, case-sensitive equality.
                if (WildcardUtilities.isWildcardPattern(referenceValue)) {
                    conditionMatches = WildcardUtilities
                            .convertWildcardStringToPattern(referenceValue)
                            .matcher(resolvedValue).matches();
                } else {
                    conditionMatches = resolvedValue.equals(referenceValue);
                }

                if (!conditionMatches) {
                    allConditionsMet = false;
                    break;
                }
            }

            if (allConditionsMet) {
                log.debug("Activation matches: {}", activationConditions);
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the files designated by the provided file/directory. If the argument is a directory, all contained files
     * ending with .json will be loaded, including those in subdirectories. If it is a file, it is loaded, regardless
     * of the ending. May handle multiple mappings in a single file.
     * @param file the file or directory to load mappings from
     * @return the loaded content or an empty list if the file or directory does not contain suitable data.
     */
    public static List<AssetAttributeTransformer> fromFile(File file) {
        final List<AssetAttributeTransformer> transformers = new ArrayList<>();
        final Gson gson = new Gson();

        // Directories are walked recursively and each .json file is parsed through the file
        // branch, so one unreadable or malformed file aborts the whole load with an exception.
        if (file.isDirectory()) {
            // scan all the files with .json ending in the directory
            for (File jsonFile : FileUtils.listFiles(file, new String[]{"json"}, true)) {
                transformers.addAll(fromFile(jsonFile));
            }
        } else if (file.isFile()) {
            // use Gson to parse the JSON content, skip if the file is empty
            final Type listType = new TypeToken<ArrayList<AssetAttributeTransformer>>() {}.getType();

            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // Gson returns null for a file with no JSON content; that case adds nothing
                // instead of failing.
                final List<AssetAttributeTransformer> fileTransformers = gson.fromJson(reader, listType);

                if (fileTransformers != null) {
                    log.info("Loaded [{}] asset attribute transformers from file://{}",
                            fileTransformers.size(),
                            FileUtils.canonicalOrAbsolutePath(file));
                    transformers.addAll(fileTransformers);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to read asset transformer file://"
                        + FileUtils.canonicalOrAbsolutePath(file), e);
            } catch (JsonSyntaxException e) {
                throw new RuntimeException("Failed to parse asset transformer JSON content from file://"
                        + FileUtils.canonicalOrAbsolutePath(file), e);
            }

        } else {
            log.warn("File is neither a directory, nor a file: file://{}", FileUtils.canonicalOrAbsolutePath(file));
        }

        return transformers;
    }

    /**
     * A selector names asset attributes and the values they must have; a replacement names
     * attributes to set, where square-bracket placeholders are filled from groups captured by the
     * selector.
     */
    @Data
    public static class Mapping {

        private final Map<String, String> selector = new LinkedHashMap<>();

        private final Map<String, String> replacement = new LinkedHashMap<>();

        /**
         * Matches all entries of the selector against attributes of the provided asset.
         * @param asset the asset to check against
         * @return match results, including a boolean match indicator and a map of captured groups from matching the selector
         * map entries against the asset attributes
         */
        public MatchResult match(AssetMetaData asset) {
            final MatchResult matchResult = new MatchResult();

            // An empty selector yields a non-match, so a mapping without selector never applies to
            // any asset.
            if (selector.isEmpty()) {
                return matchResult;
            }

            // we need to ensure that ALL selector conditions are matched
            for (Map.Entry<String, String> selectorEntry : selector.entrySet()) {
                final String assetValue = asset.get(selectorEntry.getKey());

                // A missing or empty attribute fails the selector even when its pattern could
                // match an empty string.
                if (StringUtils.isEmpty(assetValue)) {
                    // an empty asset value never matches
                    return matchResult;
                }

                final String selectorValue = selectorEntry.getValue();

                if (WildcardUtilities.isWildcardPattern(selectorValue)) {
                    final Matcher matcher =
                            WildcardUtilities.convertWildcardStringToPattern(selectorValue).matcher(assetValue);

                    if (matcher.matches()) {

                        // Group names taken from the pattern may not exist in the compiled
                        // pattern; Matcher.group then throws IllegalArgumentException, which is
                        // logged and skipped. Groups that took part in no match return null and
                        // are left out.
                        for (String groupName : WildcardUtilities.getNamedGroupCandidates(selectorValue)) {
                            try {
                                final String groupValue = matcher.group(groupName);

                                if (groupValue != null) {
                                    // Captured groups from all selector entries go into one map,
                                    // so a name reused in a later entry overwrites the earlier
                                    // value.
                                    matchResult.getCapturedGroups().put(groupName, groupValue);
                                }

                            } catch (IllegalArgumentException e) {
                                log.trace("Group [{}] not found in match for asset value [{}]", groupName, assetValue);
                            }
                        }

                    } else {
                        return matchResult;
                    }
                } else {
                    if (!assetValue.equals(selectorValue)) {
                        return matchResult;
                    }
                }
            }

            // Set only after every selector entry passed; any early return above leaves match
            // false.
            matchResult.setMatch(true);

            return matchResult;
        }

        /**
         * Writes every replacement attribute, even when the value is unchanged; only the debug log
         * is skipped in that case.
         */
        public void apply(AssetMetaData asset, MatchResult matchResult) {
            if (!matchResult.isMatch()) {
                return;
            }

            for (Map.Entry<String, String> replacementEntry : replacement.entrySet()) {
                final String attributeKey = replacementEntry.getKey();
                final String oldValue = asset.get(attributeKey);

                // Placeholders are resolved against the captured groups, e.g. a selector value
                // capturing group "v" as "1.2" turns a replacement written with that group in
                // brackets into "1.2".
                final String newValue = StringUtils.replaceSquare(
                        replacementEntry.getValue(), matchResult.getCapturedGroups());

                if (!Objects.equals(oldValue, newValue)) {
                    log.debug("Updating asset attribute [{}] from [{}] to [{}]", attributeKey, oldValue, newValue);
                }

                asset.set(attributeKey, newValue);
            }
        }

        @Data
        public static class MatchResult {

            private boolean match = false;

            private final Map<String, String> capturedGroups = new HashMap<>();

        }

    }

    @Data
    public static class TransformerInput {

        private Inventory inventory;

        private List<AssetMetaData> additionalAssets;

        private Map<String, String> inventoryContext;

        public List<AssetMetaData> getAssets() {
            // Copies the inventory's asset list so additional assets are appended without changing
            // the inventory; the assets themselves are shared and changed in place. Requires a
            // non-null inventory.
            final List<AssetMetaData> assets = new ArrayList<>(inventory.getAssetMetaData());
            if (additionalAssets != null) {
                assets.addAll(additionalAssets);
            }
            return assets;
        }

        /**
         * Resolves the information requested by the key from inventory context or inventory information. Can
         * be used to facilitate resolving data when checking for activation conditions.
         * @param key the key to access, has to start with either {@code ctx:} (for inventory context) or
         *            {@code inf:} (for inventory information). Use {@code ctx:some.key} or {@code inf:namespace:some.key},
         *            to access context or inventory information respectively.
         * @return the requested value or null.
         */
        public String accessActivationKey(String key) {
            if (StringUtils.isEmpty(key)) {
                return null;
            }

            if (key.startsWith("ctx:")) {
                return accessInventoryContext(key.substring(4));
            } else if (key.startsWith("inf:")) {
                // Splits on the first colon only, so "inf:ns:a:b" reads namespace "ns" and key
                // "a:b"; "inf:ns" without a second part is rejected.
                final String[] split = key.substring(4).split(":", 2);
                if (split.length == 2) {
                    return accessInventoryInfo(split[0], split[1]);
                } else {
                    log.warn("Incorrectly formatted [inf:] activation key, must provide two arguments separated" +
                            " using a colon (':') for the inventory info namespace and key to access," +
                            " but was: [{}]", key);
                    return null;
                }
            } else {
                // Keys without a known prefix resolve to null, which the activation check treats
                // as a failed condition.
                return null;
            }
        }

        public String accessInventoryInfo(String namespace, String key) {
            if (inventory == null) {
                return null;
            }

            // Looked up twice; a missing namespace gives null instead of an exception.
            if (inventory.findInventoryInfo(namespace) == null) {
                return null;
            }

            return inventory.findInventoryInfo(namespace).get(key);
        }

        public String accessInventoryContext(String key) {
            // Requires inventoryContext to be set when any "ctx:" key is used; unlike the
            // inventory, a null map here is not guarded.
            return inventoryContext.get(key);
        }

    }
}
