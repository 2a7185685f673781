package org.meltelin.core.maven.kernel;

import org.apache.maven.plugin.AbstractMojo;

/**
 * Stand-in for the maker's Maven kernel (outside code that cannot be had): base of the goals that
 * work on the Maven project they run in.
 */
public abstract class AbstractProjectAwareMojo extends AbstractMojo {
}
