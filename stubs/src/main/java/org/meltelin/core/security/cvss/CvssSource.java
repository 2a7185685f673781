// Stand-in for the maker's CVSS library (outside code that cannot be had): where a CVSS vector
// comes from.
package org.meltelin.core.security.cvss;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The origin of a CVSS vector: the entity that hosts (publishes) it and optionally the entity that
 * issued it. The vector class that the constructors take is not kept.
 */
public class CvssSource {

    /**
     * An organisation that publishes or issues CVSS vectors; entities are equal by name.
     */
    public static class CvssEntity {
        private final String name;

        public CvssEntity(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CvssEntity && Objects.equals(name, ((CvssEntity) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final CvssEntity hostingEntity;
    private final CvssEntity issuingEntity;

    public CvssSource(CvssEntity hostingEntity, Class<? extends CvssVector> vectorClass) {
        this(hostingEntity, null, vectorClass);
    }

    public CvssSource(CvssEntity hostingEntity, CvssEntity issuingEntity, Class<? extends CvssVector> vectorClass) {
        this.hostingEntity = hostingEntity;
        this.issuingEntity = issuingEntity;
    }

    /**
     * @return a source with the same entities for vectors of another version
     */
    public CvssSource deriveSource(Class<? extends CvssVector> vectorClass) {
        return new CvssSource(hostingEntity, issuingEntity, vectorClass);
    }

    public CvssEntity getHostingEntity() {
        return hostingEntity;
    }

    public CvssEntity getIssuingEntity() {
        return issuingEntity;
    }

    public JSONObject toJson() {
        return new JSONObject()
                .put("host", hostingEntity == null ? null : hostingEntity.getName())
                .put("issuer", issuingEntity == null ? null : issuingEntity.getName());
    }

    public static CvssSource fromJson(JSONObject json) {
        final String host = json.optString("host", null);
        final String issuer = json.optString("issuer", null);
        return new CvssSource(host == null ? null : KnownCvssEntities.findByNameOrMailOrCreateNew(host),
                issuer == null ? null : KnownCvssEntities.findByNameOrMailOrCreateNew(issuer), null);
    }

    @Override
    public String toString() {
        return hostingEntity + (issuingEntity != null ? "-" + issuingEntity : "");
    }
}
