package com.meltelin.artifact.analysis.flow.notice;

import com.meltelin.artifact.analysis.metascan.MergedScanResult;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.workbench.InventoryTransformer;
import com.meltelin.artifact.terms.model.MergedSegmentResult;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;
import com.meltelin.artifact.terms.model.Variables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.UnassignedInformation;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives notice parameters for the artifacts of an inventory from the merged scan results.
 */
public class NoticeParameterBuilderAnalysis {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * Default Artifact key (Inventory, column) for the analysis path.
     */
    private static final String KEY_ANALYSIS_PATH = "Analysis Path";

    /**
     * Default Artifact key (Inventory, column) for the source artifact path.
     */
    private static final String KEY_SOURCE_ANALYSIS_PATH = "Source Artifact - Path";

    /**
     * Default Artifact key (Inventory, column) for the source archive path.
     */
    private static final String KEY_SOURCE_ARCHIVE_PATH = "Source Archive - Path";

    private final NormalizationMetaData normalizationMetaData;

    private final InventoryTransformer transformer;

    public NoticeParameterBuilderAnalysis(final NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
        this.transformer = new InventoryTransformer(normalizationMetaData);
    }

    /**
     * One failing artifact is logged and skipped, so the rest of the inventory is still processed.
     */
    public void enrichInventoryWithNoticeParameter(Inventory inventory, PropertyProvider propertyProvider) {
        int i = 1;
        for (final Artifact artifact : inventory.getArtifacts()) {
            LOG.debug("Building notice parameter for {} ({}/{})", artifact.deriveQualifier(), i++, inventory.getArtifacts().size());

            try {
                final String noticeParam = buildNoticeParameter(artifact, propertyProvider);
                // A null result is also written, marking that nothing could be derived.
                artifact.set("Derived Notice Parameter", noticeParam);
            }
            catch (Exception e) {
                LOG.warn("Unable to build notice parameter for artifact {}.", artifact.deriveQualifier(), e);
            }
        }
    }

    public String buildNoticeParameter(final Artifact artifact, PropertyProvider propertyProvider) throws IOException {
        final MergedScanResult mergedScanResult = new MergedScanResult();
        // All five analysis paths feed one merged result; a null target file from a missing path
        // is passed through to the merge as is.
        mergedScanResult.mergeResults(artifact, getAnalysisTargetFile(artifact, "Binary Artifact - Analysis Path"), propertyProvider);
        mergedScanResult.mergeResults(artifact, getAnalysisTargetFile(artifact, "Source Artifact - Analysis Path"), propertyProvider);
        mergedScanResult.mergeResults(artifact, getAnalysisTargetFile(artifact, "Descriptor - Analysis Path"), propertyProvider);
        mergedScanResult.mergeResults(artifact, getAnalysisTargetFile(artifact, "Source Archive - Analysis Path"), propertyProvider);
        mergedScanResult.mergeResults(artifact, getAnalysisTargetFile(artifact, KEY_ANALYSIS_PATH), propertyProvider);
        final List<MergedSegmentResult> mergedScanResultList = mergedScanResult.getMergedScanResult();
        if (!mergedScanResultList.isEmpty()) {
            final List<ComponentSet> components = getComponentList(mergedScanResultList);
            if (!components.isEmpty()) {
                //write notice parameter yaml
                final NoticeParameters noticeParameters = writeNoticeParameter(components);
                // postprocessing
                NoticeParameterPostProcessing postProcessing = new NoticeParameterPostProcessing();
                postProcessing.postProcessNoticeParameter(noticeParameters);
                return noticeParameters.toYamlString();
            }
        }
        // Null when no scan result or no component was found.
        return null;
    }

    /**
     * A path only counts if its sibling "<path>-analysis" folder exists, e.g. "/x/lib.jar" needs
     * "/x/lib.jar-analysis".
     */
    private static File getAnalysisTargetFile(final Artifact artifact, final String keyAnalysisPath) {
        final String analysisDir = artifact.get(keyAnalysisPath);
        if (analysisDir == null) {
            return null;
        }

        final File analysisFile = new File(analysisDir); // target for analysis
        final File targetFolder = new File(analysisDir + "-analysis");
        if (!targetFolder.exists()) {
            return null;
        }

        return analysisFile;
    }

    /**
     * Building the component sets for the notice parameter using the MergedSegmentResults.
     */
    private List<ComponentSet> getComponentList(List<MergedSegmentResult> scanResult) {
        final List<ComponentSet> components = new ArrayList<>();

        // initialize once before iterating over the components
        InventoryUtils.initialize(normalizationMetaData);

        // First pass: one ComponentSet per segment, merging segments with equal license lists.
        for (MergedSegmentResult segmentResult : scanResult) {
            final ComponentSet componentSet = new ComponentSet();
            final List<String> resolvedLicenses = transformer.transformLicenses(segmentResult.getResolvedLicenses());
            InventoryUtils.removeMarkers(resolvedLicenses, normalizationMetaData);

            final List<String> copyrights = segmentResult.getCopyrights();
            if (resolvedLicenses.isEmpty()) {
                if (!segmentResult.getCopyrights().isEmpty()) {
                    // component (unassigned)
                    componentSet.addUnassignedCopyright(segmentResult.getCopyrights());
                    components.add(componentSet);
                }
                continue;
            }

            componentSet.setLicenses(resolvedLicenses);

            // Variables assigned to one component - both assigned via one license
            if (!segmentResult.getVariables().isEmpty()) {
                componentSet.addVariables(segmentResult.getVariables());
            }

            // Check whether split into subcomponents is required
            if (splitRequired(componentSet, normalizationMetaData)) {
                // Component found which requires writing status
                componentSet.setSimple(true);
            }

            // check existing ComponentSet for identical license assignments
            boolean componentSetAlreadyExisting = false;
            for (ComponentSet component : components) {
                // List equality, so the same licenses in a different order form a separate set.
                if (component.getLicenses().equals(resolvedLicenses)) {
                    // check the variables, if existing
                    // if none or equal - merge the copyrights
                    if (segmentResult.getVariables().isEmpty() || segmentResult.getVariables().equals(component.getVariables())) {
                        component.addCopyrights(copyrights);
                        componentSetAlreadyExisting = true;
                        break;
                    }
                }
            }

            // component not existing as set before
            if (!componentSetAlreadyExisting) {
                componentSet.setCopyrights(copyrights);
                components.add(componentSet);
            }
        }
        // split variables and license assignment into different components (only one level)
        // for each simple component
        for (ComponentSet component : new ArrayList<>(components)) {

            // relevant if the ComponentSet is simple
            if (component.isSimple()) {
                // Generate ComponentSets out of License Files, which are always split into separate components
                final List<String> licenses = new ArrayList<>();
                if (component.getLicenses() != null) {
                    licenses.addAll(component.getLicenses());
                }

                // generating a ComponentSet for each license and and removing it from licenses from current component
                if (!licenses.isEmpty() && component.getCopyrights().isEmpty()) {
                    final List<ComponentSet> newComponents = new ArrayList<>();
                    for (String license : new ArrayList<>(licenses)) {
                        TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(license);
                        if (termsMetaData != null) {
                            boolean tmdRequiresCopyright = termsMetaData.getRequiresCopyright() != null && termsMetaData.getRequiresCopyright();
                            if (termsMetaData.hasVariables() || tmdRequiresCopyright) {
                                final ComponentSet componentSet = new ComponentSet();
                                componentSet.setLicenses(new ArrayList<>(Collections.singleton(license)));
                                // Removes from the component's live list while iterating over the
                                // copy "licenses".
                                component.getLicenses().remove(license);
                                // generate new component for the variables
                                if (termsMetaData.hasVariables()) {
                                    transferVariables(license, component, componentSet);
                                }
                                newComponents.add(componentSet);
                            }
                        }
                    }
                    // the original set is appended again only if licenses remain in it
                    if (!component.getLicenses().isEmpty()) {
                        newComponents.add(component);
                    }
                    components.remove(component);
                    components.addAll(newComponents);
                } else { // generate new ComponentSets ONLY for the variables
                    int variableCount = 0;
                    for (String license : licenses) {
                        // generate new component Set for every variable
                        final TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(license);
                        // Pre-increment counts only licenses that have variables, e.g. three such
                        // licenses move the second and third.
                        if (termsMetaData != null && termsMetaData.hasVariables() && ++variableCount > 1) {
                            final ComponentSet componentSet = new ComponentSet();
                            componentSet.setSimple(true);
                            componentSet.setLicenses(Collections.singletonList(license));
                            component.getLicenses().remove(license);
                            transferVariables(license, component, componentSet); // move variable

                            componentSet.setCopyrights(component.getCopyrights());
                            components.add(componentSet);
                        }
                    }
                }
            }
        }
        return components;
    }

    /**
     * Moves only the first Variables entry tied to this license; breaking right after remove
     * avoids a concurrent modification.
     */
    private void transferVariables(String license, ComponentSet fromComponentSet, ComponentSet toComponentSet) {
        for (Variables variable : fromComponentSet.getVariables()) {
            if (variable.getLicense().equals(license)) {
                // assign the variables
                final List<Variables> variablesList = new ArrayList<>();
                variablesList.add(variable);
                toComponentSet.addVariables(variablesList);
                fromComponentSet.getVariables().remove(variable);
                break;
            }
        }
    }

    /**
     * Writing found legal terms within a notice parameter yaml.
     */
    public NoticeParameters writeNoticeParameter(List<ComponentSet> components) {
        // First non-unassigned set becomes the main component, the rest subcomponents; order of
        // the list decides which.
        final NoticeParameters noticeParameters = new NoticeParameters();

        final List<ComponentDefinition> subcomponents = new ArrayList<>();
        final UnassignedInformation unassignedInformation = new UnassignedInformation();
        boolean mainComponent = false;
        boolean requiresCopyright = false;

        // iterate over ComponentSets (License + possible Copyright)
        for (ComponentSet componentSet : components) {
            if (!componentSet.getUnassignedCopyrights().isEmpty()) {
                unassignedInformation.addCopyrights(componentSet.getUnassignedCopyrights());
                continue;
            }

            final ComponentDefinition componentDefinition = new ComponentDefinition();

            // component can be assigned, e.g., one TMD-File containing one or several licenses
            if (!componentSet.isSimple()) {
                // check, if the TermsMetaData require copyright
                final String license = componentSet.getLicenses().get(0);
                final TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(license);

                if (termsMetaData != null) {
                    if (termsMetaData.getRequiresCopyright() != null && termsMetaData.getRequiresCopyright() && componentSet.getCopyrights() != null) {
                        // copyright required and exists - managed for the component
                        componentDefinition.setCopyrights(componentSet.getCopyrights());
                    }
                    if (termsMetaData.getRequiresCopyright() == null && !componentSet.getCopyrights().isEmpty()) {
                        // copyright not explicitly required but found - managed for the component
                        componentDefinition.setCopyrights(componentSet.getCopyrights());
                    }
                }

                componentDefinition.setAssociatedLicenses(componentSet.getLicenses());
                if (!componentSet.getVariables().isEmpty()) {
                    // Only the first variable set is written; simple sets were split earlier so
                    // one remains per license.
                    final Map<String, String> values = componentSet.getVariables().get(0).getValues();
                    componentDefinition.setVariables(values);
                }
            } else {
                componentDefinition.setComponentStatus("Segmentation Issue in this component. Split into subcomponents required.");
                componentDefinition.setAssociatedLicenses(componentSet.getLicenses());
                // copyrights can exist also for undefined licenses
                if (!componentSet.getCopyrights().isEmpty()) {
                    componentDefinition.setCopyrights(componentSet.getCopyrights());
                }
                if (!componentSet.getVariables().isEmpty()) {
                    final Map<String, String> values = componentSet.getVariables().get(0).getValues();
                    componentDefinition.setVariables(values);
                }
            }

            // if no mainComponent, the current ComponentSet is the mainComponent
            // if a mainComponent exists, the ComponentSet is written as subcomponent
            if (!mainComponent) {
                noticeParameters.setComponent(componentDefinition);
                mainComponent = true;
            } else {
                subcomponents.add(componentDefinition);
            }

            // check if a copyright must be managed in the unassignedInformation section
            // (do not managed if at least one TermsMetaData explicitly requires a copyright otherwise
            // managed copyright information exists from previous step)
            if (!requiresCopyright) {
                for (String license : componentSet.getLicenses()) {
                    TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(license);
                    if (termsMetaData != null && termsMetaData.getRequiresCopyright() != null && termsMetaData.getRequiresCopyright()) {
                        // requiresCopyright = true and valid copyright was already added
                        requiresCopyright = true;
                        break;
                    }
                }
            }
        }
        // add non-managed Copyrights (only if no Copyright requiring license exists)
        if (unassignedInformation.getCopyrights() != null && !requiresCopyright) {
            noticeParameters.setUnassignedInformation(unassignedInformation);
        }

        if (!subcomponents.isEmpty()) {
            noticeParameters.setSubcomponents(subcomponents);
        }
        return noticeParameters;
    }

    /**
     * Helper method, when components are managed as whole notice entry.
     *
     * @param component The component to be analyzed.
     * @return True, if component-split is required, otherwise false.
     */
    private boolean splitRequired(ComponentSet component, NormalizationMetaData normalizationMetaData) {
        if (component.getLicenses().size() > 1) {
            // one TMD-file requiring copyright assignment or more than one TMD-file with variables
            int tmdWithVariablesCount = 0;
            for (String license : component.getLicenses()) {
                TermsMetaData termsMetaData = normalizationMetaData.getTermsMetaData(license);
                if (termsMetaData != null) {
                    if (termsMetaData.hasVariables()) {
                        tmdWithVariablesCount++;
                    }
                    Boolean tmdRequiresCopyright = termsMetaData.getRequiresCopyright();
                    if (tmdRequiresCopyright != null && tmdRequiresCopyright) {
                        return true;
                    }
                }

                // Checked per license, so the second license with variables triggers the split.
                if (tmdWithVariablesCount > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Generate ComponentSets with pre-defined licenses, copyrights and pre-calculation of
     * detected components/subcomponents. These sets are used to generate YAML entries for
     * the notice parameter.
     * A ComponentSet is set to simple, when multiple licenses with multiple variable sets are detected or a license is found that requires a copyright entry.
     */
    public static class ComponentSet {

        protected final List<String> licenses = new ArrayList<>();
        protected final List<String> copyrights = new ArrayList<>();
        protected final List<Variables> variables = new ArrayList<>();
        protected boolean simple;
        protected final List<String> unassignedCopyrights = new ArrayList<>();

        public void setLicenses(List<String> licenses) {
            this.licenses.clear();
            this.licenses.addAll(licenses);
        }


        public void setCopyrights(List<String> copyrights) {
            this.copyrights.clear();
            this.copyrights.addAll(copyrights);
        }

        public void addUnassignedCopyright(List<String> unassignedCopyrights) {
            this.unassignedCopyrights.addAll(unassignedCopyrights);
        }

        public void addCopyrights(List<String> copyrights) {
            this.copyrights.addAll(copyrights);
        }

        public void addVariables(List<Variables> variables) {
            this.variables.addAll(variables);
        }

        public List<String> getLicenses() {
            return licenses;
        }

        public List<String> getCopyrights() {
            return copyrights;
        }

        public List<Variables> getVariables() {
            return variables;
        }

        public boolean isSimple() {
            return simple;
        }

        public List<String> getUnassignedCopyrights() {
            return unassignedCopyrights;
        }

        public void setSimple(boolean simple) {
            this.simple = simple;
        }
    }

}
