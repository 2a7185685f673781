package com.meltelin.mirror.query;

import com.meltelin.mirror.index.nvd.NvdCveApiIndex;

import java.io.File;

/**
 * Query over the NVD CVE index ({@link NvdCveApiIndex}).
 */
public class NvdCveIndexQuery extends IndexQuery {

    public NvdCveIndexQuery(File baseMirrorDirectory) {
        // This class adds no queries of its own; use getIndex for access.
        super(baseMirrorDirectory, NvdCveApiIndex.class);
    }
}
