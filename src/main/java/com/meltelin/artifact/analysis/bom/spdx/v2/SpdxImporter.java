package com.meltelin.artifact.analysis.bom.spdx.v2;

import com.meltelin.artifact.analysis.bom.spdx.facade.SpdxApiFacade;
import com.meltelin.artifact.analysis.bom.spdx.mapper.InventoryModelBaseMapper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.meltelin.core.inventory.processor.model.AbstractModelBase;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.AssetMetaData;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.spdx.jacksonstore.MultiFormatStore;
import org.spdx.core.InvalidSPDXAnalysisException;
import org.spdx.library.ModelCopyManager;
import org.spdx.library.SpdxModelFactory;
import org.spdx.library.model.v2.Relationship;
import org.spdx.library.model.v2.SpdxDocument;
import org.spdx.library.model.v2.SpdxElement;
import org.spdx.library.model.v2.SpdxPackage;
import org.spdx.library.model.v2.enumerations.RelationshipType;
import org.spdx.storage.IModelStore;
import org.spdx.storage.simple.InMemSpdxStore;

public class SpdxImporter {

    /**
     * Filled by importAssetsAndArtifacts and read by importHierarchy, so the mapping step must run
     * first.
     */
    private final List<Artifact> artifacts = new ArrayList<>();
    private final List<AssetMetaData> assets = new ArrayList<>();
    private final Inventory inventory = new Inventory();

    public Inventory importFromFile(File spdxFilePath, MultiFormatStore.Format format) {
        // registers the SPDX model versions with the library before any model object is read
        SpdxModelFactory.init();
        try (IModelStore modelStore = new InMemSpdxStore();
             MultiFormatStore multiFormatStore = new MultiFormatStore(modelStore, format);
             InputStream inputStream = Files.newInputStream(spdxFilePath.toPath())) {

            multiFormatStore.deSerialize(inputStream, true);

            // Only the first document URI in the store is used, and a store without any throws.
            return importFromDocument(new SpdxDocument(multiFormatStore, multiFormatStore.getDocumentUris().stream().findFirst().orElseThrow(RuntimeException::new), new ModelCopyManager(), false));
        } catch (Exception e) {
            // Any read, parse or mapping failure reaches the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    public Inventory importFromDocument(SpdxDocument spdxDocument) {
        List<SpdxPackage> spdxPackages = SpdxApiFacade.getAllPackages(spdxDocument);

        // Must come before importHierarchy, which can only mark artifacts that are already in the
        // list.
        importAssetsAndArtifacts(spdxPackages);

        importHierarchy(spdxDocument, spdxPackages);
        inventory.setArtifacts(artifacts);
        inventory.setAssetMetaData(assets);
        return inventory;
    }

    private void importAssetsAndArtifacts(List<SpdxPackage> spdxPackages) {
        InventoryModelBaseMapper inventoryModelBaseMapper = new InventoryModelBaseMapper();
        AbstractModelBase abstractModelBase;
        for (SpdxPackage spdxPackage : spdxPackages) {
            // Anything the mapper returns that is not an Artifact is stored as AssetMetaData.
            abstractModelBase = inventoryModelBaseMapper.map(spdxPackage);

            if (abstractModelBase instanceof Artifact) {
                artifacts.add((Artifact) abstractModelBase);
            } else {
                assets.add((AssetMetaData) abstractModelBase);
            }
        }
    }

    private void importHierarchy(SpdxDocument spdxDocument, List<SpdxPackage> spdxPackages) {
        try {
            for (SpdxPackage spdxPackage : spdxPackages) {
                // Works on a copy of the package's relationships, so the loop does not read the
                // package's live collection.
                List<Relationship> relationships = new ArrayList<>(spdxPackage.getRelationships());

                // An unnamed package gives "" as the attribute name on related artifacts.
                Optional<String> packageName = spdxPackage.getName().isPresent() ? spdxPackage.getName() : Optional.of("");

                for (Relationship relationship : relationships) {
                    Optional<SpdxElement> relatedElement = relationship.getRelatedSpdxElement();
                    // A missing or unnamed related element gives "", which matches only an
                    // artifact whose ID is "".
                    String relatedElementName = relatedElement.isPresent() ? relatedElement.get().getName().orElse("") : "";

                    // For CONTAINS, the first artifact whose ID equals the related element's name
                    // gets an attribute named after this package, set to "c"; e.g. package "app"
                    // containing "lib-1" sets attribute "app" to "c" on artifact "lib-1".
                    if (relationship.getRelationshipType().equals(RelationshipType.CONTAINS)) {
                        artifacts.stream()
                                .filter(a -> relatedElementName.equals(a.get(Artifact.Attribute.ID)))
                                .findFirst()
                                .ifPresent(a -> a.set(packageName.orElse(""), "c"));
                    } else if (relationship.getRelationshipType().equals(RelationshipType.DESCRIBES)) {
                        artifacts.stream()
                                .filter(a -> relatedElementName.equals(a.get(Artifact.Attribute.ID)))
                                .findFirst()
                                .ifPresent(a -> a.set(packageName.orElse(""), "x"));
                    }

                }
            }
        } catch (InvalidSPDXAnalysisException e) {
            // A failure while reading names or relationships ends the import unchecked, leaving
            // earlier attributes in place.
            throw new RuntimeException(e);
        }
    }

}
