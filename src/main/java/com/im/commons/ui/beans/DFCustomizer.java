package com.im.commons.ui.beans;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;

import java.awt.event.FocusEvent;
import java.beans.Customizer;

/**
 * A bean customizer shown in a host dialog. The host listens for the "modified", "dataValid" and
 * "errorMessage" property events and calls {@link #applyChanges()} or {@link #cancelChanges()} when it closes.
 */
public interface DFCustomizer extends Customizer {

    /**
     * Hosts with a read-write environment call this one; the tests pass null and expect it to
     * work.
     */
    void applyChanges(DFEnvironmentRW env);

    void applyChanges();

    void cancelChanges();

    boolean isModified();

    boolean isDataValid();

    String getErrorMessage();

    DFLockable getLockable();

    void focusGained(FocusEvent e);
}
