package com.im.commons.progress;

/**
 * Something that a host can lock while a customizer applies its changes.
 */
public interface DFLockable {
}
