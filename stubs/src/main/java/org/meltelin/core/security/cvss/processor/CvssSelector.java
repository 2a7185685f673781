// Stand-in for the maker's CVSS library (outside code that cannot be had): picks a vector from a
// set by the entity that provides it.
package org.meltelin.core.security.cvss.processor;

import java.util.List;

import org.meltelin.core.security.cvss.CvssSource;
import org.meltelin.core.security.cvss.CvssVector;

public class CvssSelector {

    private final List<CvssSource.CvssEntity> preferredEntities;

    /**
     * @param preferredEntities hosting entities in order of preference; an empty list prefers none
     */
    public CvssSelector(List<CvssSource.CvssEntity> preferredEntities) {
        this.preferredEntities = preferredEntities;
    }

    /**
     * @return the vectors of the first preferred entity that provides any; all vectors when no
     * preferred entity does (or none is preferred)
     */
    List<CvssVector> candidates(CvssVectorSet vectors) {
        for (CvssSource.CvssEntity entity : preferredEntities) {
            final List<CvssVector> provided = vectors.getCvssVectors().stream()
                    .filter(v -> v.getCvssSource() != null && entity.equals(v.getCvssSource().getHostingEntity()))
                    .toList();
            if (!provided.isEmpty()) {
                return provided;
            }
        }
        return vectors.getCvssVectors();
    }
}
