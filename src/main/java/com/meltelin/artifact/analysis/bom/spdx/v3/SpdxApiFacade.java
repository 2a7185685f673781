package com.meltelin.artifact.analysis.bom.spdx.v3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.SpdxModelFactory;
import org.spdx.library.model.v3_0_1.core.Element;
import org.spdx.library.model.v3_0_1.core.SpdxDocument;
import org.spdx.library.model.v3_0_1.software.Sbom;

public class SpdxApiFacade {

    private final static Logger log = LoggerFactory.getLogger(SpdxApiFacade.class);

    /**
     * Map the given names to the SPDX elements carrying them.
     *
     * @param sbom              sbom to get the elements from.
     * @param names             a list of names to look up
     *
     * @return returns a map of all found names and their respective elements
     *
     * @throws InvalidSPDXAnalysisException can be thrown when fetching elements from the model
     */
    public static Map<String, Element> mapNamesToElements(Sbom sbom, List<String> names) throws InvalidSPDXAnalysisException {
        final Map<String, Element> nameToElementMap = new HashMap<>();
        // The packages-then-roots order of this list decides which element wins for a duplicate
        // name.
        List<Element> elementList = getAllElements(sbom);
        for (Element element : elementList) {
            Optional<String> optionalElementName = element.getName();
            // Elements without a name are skipped, and requested names that match no element are
            // simply absent from the returned map.
            if (optionalElementName.isPresent() && names.contains(optionalElementName.get())) {
                // When several elements carry the same name, the later one in the list wins. Root
                // elements are appended after packages, so a root element overrides a package of
                // the same name.
                nameToElementMap.put(optionalElementName.get(), element);
            }
        }
        return nameToElementMap;
    }

    /**
     * Returns all packages and root elements from the sbom.
     *
     * @param sbom sbom to get the elements from.
     *
     * @return a List of all elements in the sbom.
     *
     * @throws InvalidSPDXAnalysisException can be thrown when fetching SPDX elements
     */
    public static List<Element> getAllElements(Sbom sbom) throws InvalidSPDXAnalysisException {
        // The query is by type over the sbom's whole model store, not limited to elements linked
        // from this sbom.
        final Stream<?> objects = SpdxModelFactory.getSpdxObjects(sbom.getModelStore(), sbom.getCopyManager(),
                "Software.SpdxPackage", null, null);
        // The stream is untyped, so only Element instances are kept.
        List<Element> elementList = objects.filter(Element.class::isInstance).map(Element.class::cast).collect(Collectors.toList());
        // Root elements are appended without de-duplication, so a root element that is also a
        // package appears twice.
        elementList.addAll(sbom.getRootElements());
        return elementList;
    }

    /**
     * Returns all packages and root elements from the document.
     *
     * @param spdxDocument document to get the elements from.
     *
     * @return a List of all elements in the document.
     *
     * @throws InvalidSPDXAnalysisException can be thrown when fetching SPDX elements
     */
    public static List<Element> getAllElements(SpdxDocument spdxDocument) throws InvalidSPDXAnalysisException {
        final Stream<?> objects = SpdxModelFactory.getSpdxObjects(spdxDocument.getModelStore(), spdxDocument.getCopyManager(),
                "Software.SpdxPackage", null, null);
        List<Element> elementList = objects.filter(Element.class::isInstance).map(Element.class::cast).collect(Collectors.toList());
        elementList.addAll(spdxDocument.getRootElements());
        return elementList;
    }

    /**
     * Returns a list of all relationships in the document.
     *
     * @param spdxDocument document to get the relationships from.
     *
     * @return a List of all relationships in the document.
     *
     * @throws InvalidSPDXAnalysisException can be thrown when fetching SPDX elements.
     */
    public static List<org.spdx.library.model.v3_0_1.core.Relationship> getAllRelationships(SpdxDocument spdxDocument)
            throws InvalidSPDXAnalysisException {
        final Stream<?> objects = SpdxModelFactory.getSpdxObjects(spdxDocument.getModelStore(), spdxDocument.getCopyManager(),
                "Core.Relationship", null, null);

        // filter relationships
        return objects.filter(org.spdx.library.model.v3_0_1.core.Relationship.class::isInstance)
                .map(org.spdx.library.model.v3_0_1.core.Relationship.class::cast)
                .collect(Collectors.toList());

    }
}
