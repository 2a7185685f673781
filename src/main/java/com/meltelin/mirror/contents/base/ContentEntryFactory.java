package com.meltelin.mirror.contents.base;

import com.meltelin.mirror.contents.advisory.AdvisoryEntry;
import com.meltelin.mirror.contents.advisory.GeneralAdvisorEntry;
import com.meltelin.mirror.contents.attack.pattern.AttackPattern;
import com.meltelin.mirror.contents.store.AdvisoryTypeIdentifier;
import com.meltelin.mirror.contents.store.ContentIdentifier;
import com.meltelin.mirror.contents.store.ContentIdentifierStoreRegistry;
import com.meltelin.mirror.contents.store.ContentRef;
import com.meltelin.mirror.contents.store.OtherTypeIdentifier;
import com.meltelin.mirror.contents.store.ThreatTypeIdentifier;
import com.meltelin.mirror.contents.store.VulnerabilityTypeIdentifier;
import com.meltelin.mirror.contents.threat.Threat;
import com.meltelin.mirror.contents.vulnerability.Vulnerability;
import com.meltelin.mirror.contents.weakness.Weakness;

import java.util.Map;

import org.apache.lucene.document.Document;
import org.json.JSONObject;
import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;
import org.meltelin.core.inventory.processor.model.AttackPatternMetaData;
import org.meltelin.core.inventory.processor.model.ThreatMetaData;
import org.meltelin.core.inventory.processor.model.VulnerabilityMetaData;
import org.meltelin.core.inventory.processor.model.WeaknessMetaData;

/**
 * Factory class to create instances of {@link MatchableDetailsAmbDataClass} from various sources.
 */
public abstract class ContentEntryFactory {

    /**
     * Returns a new instance of {@link MatchableDetailsAmbDataClass} only with metadata, e.g. to perform queries.
     *
     * @param typeRef The type reference.
     * @return The new instance.
     */
    public static MatchableDetailsAmbDataClass<?, ?> fromRef(ContentRef typeRef) {
        return createBlankInstance(typeRef);
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a base model.
     *
     * @param baseModel The base model.
     * @return The new instance.
     */
    public static MatchableDetailsAmbDataClass<?, ?> fromBaseModel(AbstractModelBase baseModel) {
        // The concrete class comes from the model's own type reference, so the model always has a
        // matching entry type for the pairing check below.
        final MatchableDetailsAmbDataClass<?, ?> instance = createBlankInstance(ContentRef.fromBaseModel(baseModel));
        populateBaseModel(instance, baseModel);
        return instance;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a base model.
     *
     * @param baseModel The base model.
     * @param targetClass The target class.
     * @param <T> The type of the target.
     * @return The new instance.
     */
    public static <T extends MatchableDetailsAmbDataClass<?, ?>> T fromBaseModel(AbstractModelBase baseModel, Class<T> targetClass) {
        // Null in gives null out here, while the untyped overload has no such check.
        if (baseModel == null) {
            return null;
        }

        // The caller's class is used regardless of the model's type, so a mismatched pair only
        // fails in populateBaseModel.
        final T instance = instantiate(targetClass);
        populateBaseModel(instance, baseModel);
        return instance;
    }

    /**
     * Populates a {@link MatchableDetailsAmbDataClass} instance with data from a base model.
     *
     * @param instance  The instance to populate.
     * @param baseModel The base model.
     */
    @SuppressWarnings("unchecked")
    private static void populateBaseModel(MatchableDetailsAmbDataClass<?, ?> instance, AbstractModelBase baseModel) {
        // Both the entry class and the model class must match as a pair, e.g. a Threat with
        // VulnerabilityMetaData. Any other combination throws instead of leaving the entry empty.
        if (instance instanceof Vulnerability vul && baseModel instanceof VulnerabilityMetaData meta) {
            vul.appendFromBaseModel(meta);
        } else if (instance instanceof Threat threat && baseModel instanceof ThreatMetaData meta) {
            threat.appendFromBaseModel(meta);
        } else if (instance instanceof Weakness weakness && baseModel instanceof WeaknessMetaData meta) {
            weakness.appendFromBaseModel(meta);
        } else if (instance instanceof AttackPattern attack && baseModel instanceof AttackPatternMetaData meta) {
            attack.appendFromBaseModel(meta);
        } else if (instance instanceof AdvisoryEntry adv && baseModel instanceof AdvisoryMetaData meta) {
            adv.appendFromBaseModel(meta);
        } else {
            // Dereferences both arguments, so neither may be null when this is reached.
            throw new IllegalArgumentException("Incompatible instance/model pair: [" + instance.getClass() + "] / [" + baseModel.getClass() + "]");
        }
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a Lucene document.
     *
     * @param doc The Lucene document.
     * @return The new instance.
     */
    public static MatchableDetailsAmbDataClass<?, ?> fromDocument(Document doc) {
        // The document's type reference picks the class, and the document's fields are appended
        // afterwards onto that blank entry with its id already set.
        final MatchableDetailsAmbDataClass<?, ?> instance = createBlankInstance(ContentRef.fromDocument(doc));
        instance.appendFromDocument(doc);
        return instance;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a Lucene document.
     *
     * @param doc         The Lucene document.
     * @param targetClass The target class.
     * @param <T>         The type of the target.
     * @return The new instance.
     */
    public static <T extends MatchableDetailsAmbDataClass<?, ?>> T fromDocument(Document doc, Class<T> targetClass) {
        if (doc == null) {
            return null;
        }

        // Unlike the untyped overload, the document is not consulted for the class and no id or
        // source identifier is preset.
        final T instance = instantiate(targetClass);
        instance.appendFromDocument(doc);
        return instance;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a JSON object.
     *
     * @param json The JSON object.
     * @return The new instance.
     */
    public static MatchableDetailsAmbDataClass<?, ?> fromJson(JSONObject json) {
        final MatchableDetailsAmbDataClass<?, ?> instance = createBlankInstance(ContentRef.fromJson(json));
        instance.appendFromJson(json);
        return instance;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a JSON object.
     *
     * @param json        The JSON object.
     * @param targetClass The target class.
     * @param <T>         The type of the target.
     * @return The new instance.
     */
    public static <T extends MatchableDetailsAmbDataClass<?, ?>> T fromJson(JSONObject json, Class<T> targetClass) {
        if (json == null) {
            return null;
        }

        final T instance = instantiate(targetClass);
        instance.appendFromJson(json);
        return instance;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a map.
     *
     * @param map The map.
     * @return The new instance.
     */
    public static MatchableDetailsAmbDataClass<?, ?> fromMap(Map<String, Object> map) {
        final MatchableDetailsAmbDataClass<?, ?> instance = createBlankInstance(ContentRef.fromMap(map));
        instance.appendFromMap(map);
        return instance;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a map.
     *
     * @param map         The map.
     * @param targetClass The target class.
     * @param <T>         The type of the target.
     * @return The new instance.
     */
    public static <T extends MatchableDetailsAmbDataClass<?, ?>> T fromMap(Map<String, Object> map, Class<T> targetClass) {
        if (map == null) {
            return null;
        }

        final T instance = instantiate(targetClass);
        instance.appendFromMap(map);
        return instance;
    }

    /**
     * Returns a new instance of {@link Vulnerability} only with metadata, e.g. to perform queries.
     *
     * @param typeRef The type reference.
     * @return The new instance.
     */
    public static Vulnerability vulnerabilityFromRef(ContentRef typeRef) {
        // Throws ClassCastException when the reference resolves to any class other than
        // Vulnerability, e.g. an advisory or a threat.
        return (Vulnerability) createBlankInstance(typeRef);
    }

    /**
     * Creates a new instance of {@link Vulnerability} from a base model.
     *
     * @param baseModel The base model.
     * @return The new instance.
     */
    public static Vulnerability vulnerabilityFromBaseModel(VulnerabilityMetaData baseModel) {
        return fromBaseModel(baseModel, Vulnerability.class);
    }

    /**
     * Creates a new instance of {@link Vulnerability} from a Lucene document.
     *
     * @param doc The Lucene document.
     * @return The new instance.
     */
    public static Vulnerability vulnerabilityFromDocument(Document doc) {
        return fromDocument(doc, Vulnerability.class);
    }

    /**
     * Creates a new instance of {@link Vulnerability} from a JSON object.
     *
     * @param json The JSON object.
     * @return The new instance.
     */
    public static Vulnerability vulnerabilityFromJson(JSONObject json) {
        return fromJson(json, Vulnerability.class);
    }

    /**
     * Creates a new instance of {@link Vulnerability} from a map.
     *
     * @param map The map.
     * @return The new instance.
     */
    public static Vulnerability vulnerabilityFromMap(Map<String, Object> map) {
        return fromMap(map, Vulnerability.class);
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a type reference.
     *
     * @param typeRef The type reference.
     * @return The new instance.
     */
    private static MatchableDetailsAmbDataClass<?, ?> createBlankInstance(ContentRef typeRef) {
        final ContentIdentifier type = typeRef.getType();
        // The type's own factory is tried first, and the store-based fallback is used only when it
        // yields nothing.
        MatchableDetailsAmbDataClass<?, ?> instance = createInstanceFromType(type);

        if (instance == null) {
            instance = createFallbackInstance(typeRef);
        }

        // Only fills the source identifier when absent, so one set by the factory-created instance
        // is kept.
        instance.setSourceIdentifierIfAbsent(type);

        // A null id leaves whatever id the new instance already has.
        if (typeRef.getId() != null) {
            instance.setId(typeRef.getId());
        }

        return instance;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from a type identifier.
     *
     * @param type The source type identifier.
     * @return The new instance.
     */
    @SuppressWarnings("unchecked")
    private static MatchableDetailsAmbDataClass<?, ?> createInstanceFromType(ContentIdentifier type) {
        // The advisory and vulnerability branches call their factories without a null check, so
        // those identifiers must always carry a factory.
        if (type instanceof AdvisoryTypeIdentifier<?> advisory) {
            return advisory.getAdvisoryFactory().get();
        }
        if (type instanceof VulnerabilityTypeIdentifier<?> vulnerability) {
            return vulnerability.getVulnerabilityFactory().get();
        }
        // A missing threat factory, or one producing an object of another class, falls through to
        // the later checks and may end in the fallback.
        if (type instanceof ThreatTypeIdentifier<?> threat && threat.getThreatReferenceFactory() != null) {
            Object reference = threat.getThreatReferenceFactory().get();
            if (reference instanceof MatchableDetailsAmbDataClass) {
                return (MatchableDetailsAmbDataClass<?, ?>) reference;
            }
        }
        if (type instanceof OtherTypeIdentifier other && other.getFactory() != null) {
            return other.getFactory().get();
        }
        // Null here is the signal for createBlankInstance to use createFallbackInstance.
        return null;
    }

    /**
     * Creates a new instance of {@link MatchableDetailsAmbDataClass} from the source store of a type reference.
     * <p>
     * Fallback for the cases where the type identifier yields no instance.
     *
     * @param typeRef The type reference.
     * @return The new instance.
     */
    private static MatchableDetailsAmbDataClass<?, ?> createFallbackInstance(ContentRef typeRef) {
        final ContentIdentifierStoreRegistry store = typeRef.getSourceStore();

        // Enum constants are compared by identity. OTHER and a null store have no fallback and
        // reach the final exception.
        if (store == ContentIdentifierStoreRegistry.VULNERABILITY) {
            return new Vulnerability();
        } else if (store == ContentIdentifierStoreRegistry.ADVISORY) {
            // An advisory without a source name is rejected before the generic entry is built.
            if (typeRef.getSourceName() == null) {
                throw new IllegalArgumentException("Cannot create advisory entry without a source name: " + typeRef);
            }
            return new GeneralAdvisorEntry();
        } else if (store == ContentIdentifierStoreRegistry.THREAT) {
            return new Threat();
        } else {
            throw new IllegalArgumentException("Cannot determine entry class for " + typeRef.getClass().getSimpleName() + ": " + typeRef);
        }
    }

    /**
     * Instantiates a new instance of the given class.
     *
     * @param clazz The class to instantiate.
     * @param <T>   The type of the class.
     * @return The new instance.
     */
    private static <T extends MatchableDetailsAmbDataClass<?, ?>> T instantiate(Class<T> clazz) {
        try {
            // Requires a no-argument constructor. Missing, inaccessible or abstract classes and
            // exceptions thrown by the constructor all surface as IllegalArgumentException with
            // the original cause.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + clazz.getName(), e);
        }
    }

}
