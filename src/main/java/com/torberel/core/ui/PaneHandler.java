package com.torberel.core.ui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * <code>PaneHandler</code> is a descriptor that identifies the single
 * listener class whose events are forwarded to the application.  The
 * class determines an application-specific procedure to implement
 * when an event has occured in the underlying interface layout.
 */
public interface PaneHandler {
    /**
     * <code>onAction</code> handles action events from the
     * application layout or its components.
     *
     * @param ev is the action event whose source and command identify
     * the type of action and the pane component.
     */
    public void onAction(ActionEvent ev);
    /**
     * <code>onChange</code> handles state-change events from within
     * the parent pane.
     *
     * @param ev is the state-change event whose source and procedures
     * allow the action to be consequently analyzed.
     */
    public void onChange(ChangeEvent ev);
    /**
     * <code>onTextChanged</code> handles text-change events from
     * the parent pane.
     *
     * @param ev is the attribute alteration event whose source and
     * procedures allow the action to be consequently analyzed.
     */
    public void onTextChanged(DocumentEvent ev);
    /**
     * <code>onTextInserted</code> handles text-insert events from
     * the parent pane.
     *
     * @param ev is the insert event whose source and procedures
     * allow the action to be consequently analyzed.
     */
    public void onTextInserted(DocumentEvent ev);
    /**
     * <code>onTextRemoved</code> handles text-remove events from
     * the parent pane.
     *
     * @param ev is the remove event whose source and procedures
     * allow the action to be consequently analyzed.
     */
    public void onTextRemoved(DocumentEvent ev);
    /**
     * <code>onFocusGained</code> handles focus-gained events from
     * the parent pane.
     *
     * @param ev is the focus event whose source and procedures
     * allow the action to be consequently analyzed.
     */
    public void onFocusGained(FocusEvent ev);
    /**
     * <code>onFocusLost</code> handles focus-lost events from
     * the parent pane.
     *
     * @param ev is the focus event whose source and procedures
     * allow the action to be consequently analyzed.
     */
    public void onFocusLost(FocusEvent ev);
}
