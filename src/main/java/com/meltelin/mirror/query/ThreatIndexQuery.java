package com.meltelin.mirror.query;

import com.meltelin.mirror.index.Index;

import java.io.File;

/**
 * Query over an index of threat content (attack patterns, weaknesses).
 *
 * @param <T> the entry class of the index
 */
public abstract class ThreatIndexQuery<T> extends IndexQuery {

    /**
     * The index class needs a public constructor taking a File, as IndexQuery requires.
     */
    protected ThreatIndexQuery(File baseMirrorDirectory, Class<? extends Index> indexClass) {
        super(baseMirrorDirectory, indexClass);
    }

    /**
     * @return the entry with the id; null when there is none
     */
    public abstract T findById(String id);
}
