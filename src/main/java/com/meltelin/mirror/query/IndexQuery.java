package com.meltelin.mirror.query;

import com.meltelin.mirror.index.Index;

import java.io.File;

/**
 * Read access to one index of the mirror.
 */
public abstract class IndexQuery {

    protected final Index index;

    /**
     * @param indexClass the index to query; it must have been built in the mirror directory
     */
    protected IndexQuery(File baseMirrorDirectory, Class<? extends Index> indexClass) {
        try {
            // The index class needs a public constructor taking a File, since getConstructor finds
            // only public ones. Otherwise this throws IllegalStateException.
            this.index = indexClass.getConstructor(File.class).newInstance(baseMirrorDirectory);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + indexClass.getName(), e);
        }
    }

    public Index getIndex() {
        return index;
    }
}
