package com.im.commons.ui.beans;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A {@link DocumentListener} that reports every kind of change to {@link #change(DocumentEvent)}.
 */
public abstract class DocumentAdapter implements DocumentListener {

    /**
     * Inserts, removals and attribute changes all arrive here, so use the event's type to tell
     * them apart.
     */
    public abstract void change(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        change(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        change(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        change(e);
    }
}
