package com.torberel.core.ui;

import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

/**
 * <code>UiListener</code> imposes a type on a component listener
 * featuring the complete set of utility listeners used by the
 * panels and windows of the user interface.
 */
public interface UiListener extends ActionListener, ChangeListener, DocumentListener, FocusListener {

}
