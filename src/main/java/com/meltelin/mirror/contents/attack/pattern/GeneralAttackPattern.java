/*
 * Turns advisory metadata into an attack pattern whose source identifier is looked up from the
 * metadata's source attribute under the attack-pattern implementation key, with a fixed unknown
 * source as fallback.
 */
package com.meltelin.mirror.contents.attack.pattern;

import com.meltelin.mirror.contents.store.ContentIdentifier;
import com.meltelin.mirror.contents.store.ContentImplementationType;
import com.meltelin.mirror.contents.store.ThreatTypeStore;

import org.meltelin.core.inventory.processor.model.AdvisoryMetaData;
import org.meltelin.core.inventory.processor.model.AttackPatternMetaData;

public class GeneralAttackPattern extends AttackPattern {
    @Override
    public void appendFromBaseModel(AttackPatternMetaData atmd) {
        super.appendFromBaseModel(atmd);
        // The source lookup runs only for non-null metadata; otherwise the source identifier stays
        // as it was.
        if (atmd != null) {
            String type = atmd.get(AdvisoryMetaData.Attribute.SOURCE.getKey());
            super.setSourceIdentifier(ThreatTypeStore.get().fromNameAndImplementation(type,
                    ContentImplementationType.ATTACK_PATTERN.getKey()));
        }
    }

    /**
     * Ignores the entry's state and always resolves the name UNKNOWN under the attack-pattern key.
     */
    @Override
    public ContentIdentifier resolveSource() {
        return ThreatTypeStore.get().fromNameAndImplementation("UNKNOWN",
                ContentImplementationType.ATTACK_PATTERN.getKey());
    }
}
