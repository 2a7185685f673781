package com.meltelin.mirror.contents.attack.pattern;

import com.meltelin.mirror.contents.base.NamedMatchableEntry;

import org.meltelin.core.inventory.processor.model.AttackPatternMetaData;

/**
 * An attack pattern (CAPEC, MITRE ATT&CK, ATLAS, ...).
 */
public class AttackPattern extends NamedMatchableEntry<AttackPatternMetaData, AttackPattern> {
}
