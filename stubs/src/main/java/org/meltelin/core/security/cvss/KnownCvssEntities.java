// Stand-in for the maker's CVSS library (outside code that cannot be had): the entities that
// publish or issue CVSS vectors.
package org.meltelin.core.security.cvss;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class KnownCvssEntities {

    private static final Map<String, CvssSource.CvssEntity> BY_NAME = new ConcurrentHashMap<>();

    public static final CvssSource.CvssEntity NVD = register("NVD");
    public static final CvssSource.CvssEntity GHSA = register("GitHub, Inc.");
    public static final CvssSource.CvssEntity OSV = register("OSV");
    public static final CvssSource.CvssEntity ANDROID = register("Android");
    public static final CvssSource.CvssEntity ALMA = register("AlmaLinux");
    public static final CvssSource.CvssEntity OSS_FUZZ = register("OSS-Fuzz");
    public static final CvssSource.CvssEntity DEBIAN = register("Debian");
    public static final CvssSource.CvssEntity ROCKY = register("Rocky Linux");
    public static final CvssSource.CvssEntity SUSE = register("SUSE");
    public static final CvssSource.CvssEntity RHEL = register("Red Hat");
    public static final CvssSource.CvssEntity PSF = register("Python Software Foundation");

    private static CvssSource.CvssEntity register(String name) {
        return BY_NAME.computeIfAbsent(name, CvssSource.CvssEntity::new);
    }

    /**
     * @return the known entity of that name, or a new entity registered under it
     */
    public static CvssSource.CvssEntity findByNameOrMailOrCreateNew(String name) {
        return register(name);
    }
}
