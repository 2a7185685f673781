/*
 * Fills in the "Notice Parameter" of each artifact from its "Derived Notice Parameter" YAML, and
 * then has the notices updated from those parameters. An artifact is changed only when its "Notice
 * Parameter" is still empty and the YAML parses. It also needs the artifact to have no license
 * yet, or the same set of licenses as the parameter. When it adopts, the license column is
 * overwritten with the parameter's licenses. The NoticeParameterProcessor runs only after all
 * artifacts have been visited. The inventory is changed in place and returned wrapped in a new
 * resource.
 */
package com.meltelin.artifact.analysis.flow.notice;

import com.meltelin.artifact.analysis.flow.InventoryResult;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.resource.InventoryResource;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.notice.NoticeParameterProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateNoticeFlow {

    private final static Logger LOG = LoggerFactory.getLogger(GenerateNoticeFlow.class);

    /**
     * Process the input parameter {@link GenerateNoticeFlowParam}, adopt derived notice parameters and update the
     * notices of the inventory.
     * @param generateNoticeFlowParam the input parameter
     * @return the resulting inventory
     */
    public InventoryResult process(GenerateNoticeFlowParam generateNoticeFlowParam) {

        // The artifacts of this inventory object are changed directly, and it is the same object
        // that is wrapped in the result.
        final Inventory inventory = generateNoticeFlowParam.getInventoryResource().getInventory();

        for (Artifact artifact : inventory.getArtifacts()) {
            // This may be null when no value was derived for the artifact, and the helper then
            // leaves the artifact untouched.
            final String derivedNoticeParameter = artifact.get("Derived Notice Parameter");
            adoptDerivedLicenseAndNoticeParameter(artifact, derivedNoticeParameter);
        }

        // This is built after the loop, so every parameter adopted above is already set on the
        // artifacts when the inventory is handed over.
        final NoticeParameterProcessor noticeParameterProcessor = new NoticeParameterProcessor(generateNoticeFlowParam.getNormalizationMetaData());
        noticeParameterProcessor.updateNoticeFromNoticeParameter(inventory, generateNoticeFlowParam.getProjectContext());

        return new InventoryResult(InventoryResource.fromInventory(inventory));
    }


    /**
     * A curated non-empty "Notice Parameter" always wins, and a value that cannot be parsed is
     * skipped after a warning.
     */
    private void adoptDerivedLicenseAndNoticeParameter(Artifact artifact, String derivedNoticeParameter) {
        // only proceed if the "Notice Parameter" is still empty
        if (derivedNoticeParameter != null && StringUtils.isEmpty(artifact.get("Notice Parameter"))) {
            final NoticeParameters noticeParameters = parseNoticeParameter(artifact, derivedNoticeParameter);
            if (noticeParameters != null) {
                // convert licenses of notice parameter to set
                final HashSet<String> noticeParameterAssociatedLicenses = new HashSet<>(noticeParameters.getAllAssociatedLicense());
                // Both sides are sets, so order and duplicates don't matter. For example, curated
                // [MIT, Apache-2.0] against a parameter with [Apache-2.0, MIT] adopts, while [MIT]
                // against [MIT, BSD] only logs warnings.
                final HashSet<String> currentAssociatedLicenses = new HashSet<>(artifact.getLicenses());

                // only adopt if there is no license explicitly defined or the licenses are consistent
                boolean adopt = StringUtils.isEmpty(artifact.getLicense())
                        ? true : CollectionUtils.isEqualCollection(noticeParameterAssociatedLicenses, currentAssociatedLicenses);
                if (adopt) {
                    // adopt licenses and notice parameter
                    adoptNoticeParameter(artifact, noticeParameters, derivedNoticeParameter);
                } else {
                    // Both license lists are sorted so the two warning lines can be compared by
                    // eye.
                    LOG.warn("Cannot adopt deduced notice parameter for [{}]. Inconsistency with curated license.", artifact.deriveQualifier());
                    LOG.warn("Curated: [{}]", currentAssociatedLicenses.stream().sorted().collect(Collectors.toList()));
                    LOG.warn("Notice Parameter: [{}]", noticeParameterAssociatedLicenses.stream().sorted().collect(Collectors.toList()));
                }
            }
        }
    }

    /**
     * This returns null for empty YAML, and also for any RuntimeException raised while reading it,
     * which is logged. The caller treats null as "nothing to adopt".
     */
    private static NoticeParameters parseNoticeParameter(Artifact artifact, String derivedNoticeParameterYaml) {
        try {
            if (StringUtils.notEmpty(derivedNoticeParameterYaml)) {
                return NoticeParameters.readYaml(derivedNoticeParameterYaml);
            } else {
                return null;
            }
        } catch (RuntimeException e) {
            LOG.warn("Cannot parse and process notice parameter for {}.", artifact.deriveQualifier());
            return null;
        }
    }

    private static void adoptNoticeParameter(Artifact artifact, NoticeParameters noticeParameters, String originalNoticeParameterYaml) {
        // adopt the license if the notice parameter exists into the Artifact
        if (noticeParameters != null) {
            // The set drops duplicate license names before they are joined into the single license
            // column.
            final Set<String> allAssociatedLicense = new HashSet<>(noticeParameters.getAllAssociatedLicense());

            // write back into artifact
            final String associatedLicensesFromNoticeParameter = InventoryUtils.joinLicenses(allAssociatedLicense);
            artifact.setLicense(associatedLicensesFromNoticeParameter);

            // adopt notice parameter as is
            artifact.set("Notice Parameter", originalNoticeParameterYaml);
        }
    }

}
