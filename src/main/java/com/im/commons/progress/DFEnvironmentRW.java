package com.im.commons.progress;

/**
 * The read-write environment that a host hands to {@code applyChanges}.
 */
public interface DFEnvironmentRW {
}
