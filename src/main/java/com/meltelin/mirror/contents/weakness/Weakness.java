package com.meltelin.mirror.contents.weakness;

import com.meltelin.mirror.contents.base.NamedMatchableEntry;

import org.meltelin.core.inventory.processor.model.WeaknessMetaData;

/**
 * A weakness, for example a CWE.
 */
public class Weakness extends NamedMatchableEntry<WeaknessMetaData, Weakness> {
}
