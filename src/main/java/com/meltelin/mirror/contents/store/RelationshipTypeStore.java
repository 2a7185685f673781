/*
 * Keeps a process-wide table of RelationshipType instances keyed by name, so the same name always
 * maps to one shared object. The nested classes declare MITRE-style and STIX relationship
 * constants, registering forward and inverse names as linked pairs. The static block forces both
 * nested classes to initialize, so their names are in the table before any lookup. register
 * returns the stored instance for a known name and creates a new one, without an inverse, for an
 * unknown name.
 */
package com.meltelin.mirror.contents.store;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationshipTypeStore {

    private static final Logger log = LoggerFactory.getLogger(RelationshipTypeStore.class);

    /**
     * Keys are exact, case-sensitive names; LinkedHashMap keeps them in registration order.
     */
    private static final Map<String, RelationshipType> BY_NAME = new LinkedHashMap<>();

    public static abstract class MitreRelation {

        /**
         * Each registerPair must run before the get of its inverse name on the following line; get
         * returns null for a name that has not been registered yet.
         */
        public static final RelationshipType CHILD_OF = registerPair("ChildOf", "ParentOf");
        public static final RelationshipType PARENT_OF = get("ParentOf");

        public static final RelationshipType CAN_PRECEDE = registerPair("CanPrecede", "CanFollow");
        public static final RelationshipType CAN_FOLLOW = get("CanFollow");

        public static final RelationshipType REQUIRED_BY = registerPair("RequiredBy", "Requires");
        public static final RelationshipType REQUIRES = get("Requires");

        /**
         * Forward and inverse names are equal here, so a single instance is its own inverse.
         */
        public static final RelationshipType PEER_OF = registerPair("PeerOf", "PeerOf");
        public static final RelationshipType CAN_ALSO_BE = registerPair("CanAlsoBe", "CanAlsoBe");
        /**
         * Registered without an inverse.
         */
        public static final RelationshipType STARTS_WITH = registerKnown("StartsWith");

        /**
         * The empty body is enough, because calling a static method initializes the class and runs
         * every field initializer above.
         */
        static void init() {
            // triggers static initialization
        }
    }

    public static abstract class StixRelation {

        public static final RelationshipType USES = registerPair("uses", "used-by");
        public static final RelationshipType USED_BY = get("used-by");

        public static final RelationshipType MITIGATES = registerPair("mitigates", "mitigated-by");
        public static final RelationshipType MITIGATED_BY = get("mitigated-by");

        public static final RelationshipType SUBTECHNIQUE_OF = registerPair("subtechnique-of", "has-subtechnique");
        public static final RelationshipType HAS_SUBTECHNIQUE = get("has-subtechnique");

        public static final RelationshipType TECHNIQUE_OF = registerPair("technique-of", "has-technique");
        public static final RelationshipType HAS_TECHNIQUE = get("has-technique");

        public static final RelationshipType DETECTS = registerPair("detects", "detected-by");
        public static final RelationshipType DETECTED_BY = get("detected-by");

        public static final RelationshipType REVOKED_BY = registerPair("revoked-by", "revokes");
        public static final RelationshipType REVOKES = get("revokes");

        public static final RelationshipType ATTRIBUTED_TO = registerPair("attributed-to", "attributed-from");
        public static final RelationshipType ATTRIBUTED_FROM = get("attributed-from");

        public static final RelationshipType HAS_ANALYTICS = registerPair("has-analytics", "analytic-for");
        public static final RelationshipType ANALYTIC_FOR = get("analytic-for");

        public static final RelationshipType HAS_DATA_COMPONENT = registerPair("has-data-component", "data-component-for");
        public static final RelationshipType DATA_COMPONENT_FOR = get("data-component-for");

        public static final RelationshipType TARGETS = registerPair("targets", "targeted-by");
        public static final RelationshipType TARGETED_BY = get("targeted-by");

        static void init() {
            // triggers static initialization
        }
    }

    static {
        // BY_NAME is declared above this block, so the map exists when the nested constants
        // register into it.
        MitreRelation.init();
        StixRelation.init();
    }

    /**
     * Replaces any entry already stored under the same name and sets no inverse.
     */
    static RelationshipType registerKnown(String name) {
        RelationshipType type = new RelationshipType(name);
        BY_NAME.put(name, type);
        return type;
    }

    /**
     * For example registerPair("uses", "used-by") creates two instances, each the other's inverse,
     * stores both names and returns "uses"; equal names give one self-inverse instance instead.
     */
    static RelationshipType registerPair(String forwardName, String inverseName) {
        RelationshipType forward = new RelationshipType(forwardName);

        if (forwardName.equals(inverseName)) {
            forward.setInverse(forward); // self-inverse
            BY_NAME.put(forwardName, forward);
            return forward;
        }

        RelationshipType inverse = new RelationshipType(inverseName);
        forward.setInverse(inverse);
        inverse.setInverse(forward);

        BY_NAME.put(forwardName, forward);
        BY_NAME.put(inverseName, inverse);
        return forward;
    }

    /**
     * A null name gives null; repeated calls with the same unknown name return the instance
     * created by the first call, so the warning is logged only once per name.
     */
    public static RelationshipType register(String name) {
        if (name == null) return null;
        RelationshipType existing = BY_NAME.get(name);
        if (existing != null) {
            return existing;
        }
        log.warn("Registering unknown relationship type: [{}]", name);
        return registerKnown(name);
    }

    /**
     * Returns null for a name that has not been registered.
     */
    private static RelationshipType get(String name) {
        return BY_NAME.get(name);
    }
}
