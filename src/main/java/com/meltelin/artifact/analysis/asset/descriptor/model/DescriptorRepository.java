package com.meltelin.artifact.analysis.asset.descriptor.model;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for a repository for a given asset descriptor, using the
 * {@code id} as a data point to access specific elements.
 * <p>
 * The repository is based on an unordered key-value store, where labels
 * are the value and keys are the associated {@code id} values. Additionally,
 * using a key, the associated units can be retrieved.
 * </p>
 */
public interface DescriptorRepository {
    Collection<String> getLabelsFor(String id);
    Collection<Unit> getUnitsFor(String id);

    class DefaultDescriptorRepository implements DescriptorRepository {

        private final Multimap<String, String> idToLabels;
        private final Multimap<String, Unit> idToUnits;

        private DefaultDescriptorRepository(
                Multimap<String, String> idToLabels,
                Multimap<String, Unit> idToUnits
        ) {
            this.idToLabels = idToLabels;
            this.idToUnits = idToUnits;
        }

        @Override
        public Collection<String> getLabelsFor(String id) {
            // Guava multimaps return an empty collection, never null, for an unknown id.
            return idToLabels.get(id);
        }

        @Override
        public Collection<Unit> getUnitsFor(String id) {
            return idToUnits.get(id);
        }

    }

    /** Static factory to build a new DescriptorRepository given an existing {@code descriptor}. */
    static DescriptorRepository createFrom(AssetDescriptor descriptor) {
        // Set-valued multimaps keep each label or unit once per image id, even when several units
        // repeat it.
        final Multimap<String, String> labelsByImage = MultimapBuilder.hashKeys().hashSetValues().build();
        final Multimap<String, Unit> unitsByImage = MultimapBuilder.hashKeys().hashSetValues().build();

        final List<Unit> units = descriptor.getUnits();

        final Map<String, ContainerImage> images = descriptor.getImages();

        // Each unit that lists an image adds all its labels and itself under that image id.
        for (Unit unit : units) {
            for (String imageId : unit.getImages()) {
                labelsByImage.putAll(imageId, unit.getLabels());
                unitsByImage.put(imageId, unit);
            }
        }

        // An image's own label joins the unit labels. An image that no unit lists gets labels here
        // but no units.
        for (String imageId : images.keySet()) {
            ContainerImage image = images.get(imageId);
            final String label = image.getLabel();
            // Images without a label add nothing, so no null entries enter the label sets.
            if (label != null) {
                labelsByImage.put(imageId, label);
            }
        }

        return new DescriptorRepository.DefaultDescriptorRepository(labelsByImage, unitsByImage);
    }

}
