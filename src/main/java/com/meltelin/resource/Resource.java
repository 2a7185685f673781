/*
 * Contract for content that writes itself to its own file or to a given one.
 */
package com.meltelin.resource;

import java.io.File;
import java.io.IOException;

public abstract class Resource {

    public abstract void sync() throws IOException;

    public abstract void sync(File inventoryFile) throws IOException;
}
