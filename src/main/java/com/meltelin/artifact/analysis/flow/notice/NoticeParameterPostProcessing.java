package com.meltelin.artifact.analysis.flow.notice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.UnassignedInformation;

/**
 * Tidies the copyrights of a derived notice parameter before it is written: copyrights are
 * trimmed, blank and repeated ones (within a component or the unassigned information) are dropped,
 * and an empty list is removed. Unassigned copyrights that a component already names are dropped,
 * and unassigned information without copyrights is removed.
 */
public class NoticeParameterPostProcessing {

    public void postProcessNoticeParameter(NoticeParameters noticeParameters) {
        final Set<String> assignedCopyrights = new LinkedHashSet<>();
        for (ComponentDefinition component : noticeParameters.allComponents()) {
            final List<String> copyrights = tidy(component.getCopyrights());
            component.setCopyrights(copyrights);
            if (copyrights != null) {
                assignedCopyrights.addAll(copyrights);
            }
        }

        final UnassignedInformation unassignedInformation = noticeParameters.getUnassignedInformation();
        if (unassignedInformation != null) {
            final List<String> copyrights = tidy(unassignedInformation.getCopyrights());
            if (copyrights != null) {
                // The match is by exact string after both sides are trimmed. Entries that differ
                // in case or inner spacing are kept.
                copyrights.removeAll(assignedCopyrights);
            }
            if (copyrights == null || copyrights.isEmpty()) {
                noticeParameters.setUnassignedInformation(null);
            } else {
                unassignedInformation.setCopyrights(copyrights);
            }
        }
    }

    /**
     * Trimmed, without blanks and repeats, in first-seen order; null when nothing remains.
     */
    private static List<String> tidy(List<String> copyrights) {
        if (copyrights == null) {
            return null;
        }
        final Set<String> tidied = new LinkedHashSet<>();
        for (String copyright : copyrights) {
            if (copyright != null && !copyright.trim().isEmpty()) {
                tidied.add(copyright.trim());
            }
        }
        // Null rather than an empty list, so callers test only for null. Example: [" A ", "", "A",
        // null] gives ["A"].
        return tidied.isEmpty() ? null : new ArrayList<>(tidied);
    }

}
