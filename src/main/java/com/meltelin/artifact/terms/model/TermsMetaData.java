package com.meltelin.artifact.terms.model;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * One term (a licence or a marker) of the terms metadata, read from its YAML file. The YAML keys
 * are the field names below; a relative {@code licenseFile} is resolved against the directory of
 * the YAML file.
 */
@Getter
@Setter
@EqualsAndHashCode
public class TermsMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Orders terms by canonical name, ignoring case first.
     */
    public static final Comparator<TermsMetaData> COMPARATOR = Comparator
            .comparing(TermsMetaData::getCanonicalName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(TermsMetaData::getCanonicalName);

    private String canonicalName;
    private String shortName;
    private String spdxIdentifier;
    private String spdxExpression;
    private String representedAs;

    /**
     * "license" or "marker".
     */
    private String type;
    private String category;

    /**
     * Path of the licence text; absolute once loaded.
     */
    private String licenseFile;

    /**
     * Further names of the term (synonyms), used by {@link NormalizationMetaData#findTermsMetaData(String)}.
     */
    private List<String> alternativeNames;

    /**
     * Former canonical names of the term.
     */
    private List<String> canonicalNameHistory;

    /**
     * Ids of the term in other catalogues, each as "catalogue:id", e.g. "scancode:mit".
     */
    private List<String> otherIds;

    private List<String> expectedMatches;

    private boolean deprecated;

    /**
     * The accessor is ignore() instead of isIgnore(); YAML reads and writes the field directly.
     */
    @Getter(AccessLevel.NONE)
    private boolean ignore;

    private boolean customerMetaData;

    /**
     * A Boolean, so an absent value stays null, distinct from false, and is left out when written.
     */
    private Boolean requiresCopyright;

    /**
     * Names of the variables of the licence text (e.g. year, owner).
     */
    private List<String> variables;

    /**
     * Phrases that identify the term in a text.
     */
    private MatchSet evidence;

    /**
     * Phrases masked in every analysed text before matching.
     */
    private Masks masks;

    private Segmentation segmentation;

    /**
     * The YAML file the term was read from; transient, so neither YAML content nor part of equals.
     */
    private transient File file;

    public boolean ignore() {
        return ignore;
    }

    public boolean hasVariables() {
        return variables != null && !variables.isEmpty();
    }

    /**
     * @param catalogue The catalogue prefix, e.g. "scancode".
     * @return The id of the term in the given catalogue; null if none is listed.
     */
    public String getOtherId(String catalogue) {
        if (otherIds != null) {
            // The colon belongs to the prefix, so "scan" does not match "scancode:mit";
            // getOtherId("scancode") gives "mit". The first matching entry wins.
            final String prefix = catalogue + ":";
            for (String otherId : otherIds) {
                if (otherId != null && otherId.startsWith(prefix)) {
                    return otherId.substring(prefix.length());
                }
            }
        }
        return null;
    }

    /**
     * Writes the term as YAML; null fields are left out. Parent directories are created.
     */
    public void writeToFile(File targetFile) throws IOException {
        // Made absolute first, because a bare file name has no parent and createDirectories would
        // get null.
        final File parent = targetFile.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());

        final DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        final Representer representer = new Representer(dumperOptions) {
            @Override
            protected NodeTuple representJavaBeanProperty(Object javaBean, Property property, Object propertyValue, Tag customTag) {
                // Returning null drops the property, so unset fields are not written as "null".
                return propertyValue == null ? null : super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
            }
        };
        // Field access writes fields that have no getter, such as ignore.
        representer.getPropertyUtils().setBeanAccess(BeanAccess.FIELD);
        // Written as a plain map without a class tag; readFromFile supplies the type from its root
        // class.
        representer.addClassTag(TermsMetaData.class, Tag.MAP);

        try (Writer writer = Files.newBufferedWriter(targetFile.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(representer, dumperOptions).dump(this, writer);
        }
    }

    /**
     * Reads a term from its YAML file; keys without a field are ignored.
     */
    static TermsMetaData readFromFile(File yamlFile) throws IOException {
        // The root type makes the top-level YAML map a TermsMetaData.
        final Constructor constructor = new Constructor(TermsMetaData.class, new LoaderOptions());
        constructor.getPropertyUtils().setBeanAccess(BeanAccess.FIELD);
        // Unknown keys are skipped instead of failing the load.
        constructor.getPropertyUtils().setSkipMissingProperties(true);

        final TermsMetaData termsMetaData;
        try (Reader reader = Files.newBufferedReader(yamlFile.toPath(), StandardCharsets.UTF_8)) {
            termsMetaData = new Yaml(constructor).load(reader);
        } catch (RuntimeException e) {
            throw new IOException("Cannot parse terms metadata file [" + yamlFile + "]: " + e.getMessage(), e);
        }
        // An empty file loads as null and is rejected like a missing canonicalName.
        if (termsMetaData == null || termsMetaData.getCanonicalName() == null || termsMetaData.getCanonicalName().isBlank()) {
            throw new IOException("Terms metadata file [" + yamlFile + "] has no canonicalName.");
        }

        termsMetaData.setFile(yamlFile);
        if (termsMetaData.getLicenseFile() != null) {
            final File licenseFile = new File(termsMetaData.getLicenseFile());
            if (!licenseFile.isAbsolute()) {
                // Resolved against the absolute YAML directory: "terms/mit.yaml" with licenseFile
                // "mit.txt" gives an absolute path ending in "terms/mit.txt".
                termsMetaData.setLicenseFile(new File(yamlFile.getAbsoluteFile().getParentFile(), termsMetaData.getLicenseFile()).getPath());
            }
        }
        return termsMetaData;
    }

    /**
     * Rules that split texts into segments before matching, and that merge split segments back.
     * The rules of every term apply to every analysed text.
     */
    @Getter
    @Setter
    public static class Segmentation implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Regular expressions (multi-line mode); a LICENSE-SEGMENT-MARKER is put before each match.
         */
        private List<String> split;

        /**
         * Pairs of patterns (end of a segment, start of the next one) whose segments are merged again.
         */
        private List<MatchSequence> revert;

        /**
         * Never null, so equals and hashCode treat an absent revert list like an empty one.
         */
        public List<MatchSequence> getRevert() {
            return revert == null ? new ArrayList<>() : revert;
        }

        // MatchSequence has no equals; revert entries are compared by their patterns.
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Segmentation)) {
                return false;
            }
            final Segmentation other = (Segmentation) o;
            if (!Objects.equals(split, other.split) || getRevert().size() != other.getRevert().size()) {
                return false;
            }
            for (int i = 0; i < getRevert().size(); i++) {
                final MatchSequence a = getRevert().get(i);
                final MatchSequence b = other.getRevert().get(i);
                if (!Objects.equals(a.getMatch(), b.getMatch()) || !Objects.equals(a.getMatchNext(), b.getMatchNext())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same parts as equals, so null and empty revert lists give the same
            // hash.
            int hash = Objects.hashCode(split);
            for (MatchSequence matchSequence : getRevert()) {
                hash = 31 * hash + Objects.hash(matchSequence.getMatch(), matchSequence.getMatchNext());
            }
            return hash;
        }
    }
}
