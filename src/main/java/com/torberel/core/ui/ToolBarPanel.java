/*
 * A form panel with a BorderLayout that frames a swappable content panel in its centre, a tool bar
 * at the top and a progress panel at the bottom. activate builds the tool bar and the progress
 * panel, and only after that can showToolBar and showBottomPanel place them. Navigation checks and
 * every listener event pass straight to the current content, so content must be set first.
 */
package com.torberel.core.ui;

import com.torberel.core.ui.common.ProgressPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

class ToolBarPanel
    extends FormPanel {

    private static final long serialVersionUID = 0L;

    HelpFrame owner;
    FormPanel content;
    ButtonToolBar toolBar;
    ProgressPanel bottomPanel;

    /**
     * The window argument is kept as owner, and the toolbar and bottom panel are built with it.
     */
    public ToolBarPanel(HelpFrame window, UiListener listener) {
        owner = window;
        // Stored in the inherited handler, which createToolBar later hands to the tool bar's
        // buttons.
        setListener(listener);
    }

    private final void setListener(UiListener listener) {
        handler = listener;
    }

    public void setContent(FormPanel panel) {
        // Compares references, so setting the same panel again skips the removal and re-adding.
        if (content == panel) {
            return; // nothing to do here
        } else {
            removeContent();
            content = panel;
            add(content, BorderLayout.CENTER);
            // Only marks the layout invalid; the container still has to be validated before the
            // change shows.
            invalidate();
        }
    }

    @Override
    public void removeContent() {
        if (content != null) {
            remove(content);
            content = null;
        } else {
            // nothing to do here
        }
    }

    public ButtonToolBar getToolBar() {
        return(toolBar);
    }

    public ProgressPanel getBottomPanel() {
        return(bottomPanel);
    }

    @Override
    public boolean activate() {
        super.setLayout(new BorderLayout());
        // Short-circuit: if the tool bar's layout fails, no bottom panel is built and the result
        // is false.
        if (createToolBar() && createBottomPanel()) {
            return(true);
        } else {
            return(false);
        }
    }

    @Override
    public boolean deactivate() {
        // Both clear methods only null their field, so this always returns true. Removing the
        // components from the panel is left to hideToolBar and hideBottomPanel.
        if (clearToolBar() && clearBottomPanel()) {
            return(true);
        } else {
            return(false);
        }
    }

    @Override
    public boolean canGoNext() {
        // Throws NullPointerException if no content has been set.
        return(content.canGoNext());
    }

    @Override
    public boolean canGoBack() {
        return(content.canGoBack());
    }

    private final boolean createToolBar() {
        toolBar = new ButtonToolBar(owner, handler);
        if (toolBar != null && toolBar.initLayout()) {
            return(true);
        } else {
            return(false);
        }
    }

    private final boolean createBottomPanel() {
        bottomPanel = new ProgressPanel(owner);
        // The progress panel must activate successfully for this panel to count as ready.
        if (bottomPanel != null && bottomPanel.activate()) {
            return(true);
        } else {
            return(false);
        }
    }

    private final boolean clearToolBar() {
        toolBar = null;
        if (toolBar == null) {
            return(true);
        } else {
            return(false);
        }
    }

    private final boolean clearBottomPanel() {
        bottomPanel = null;
        if (bottomPanel == null) {
            return(true);
        } else {
            return(false);
        }
    }

    public void showToolBar() {
        // Needs activate to have run first; otherwise toolBar is null.
        add(toolBar, BorderLayout.NORTH);
        invalidate();
    }

    public void hideToolBar() {
        remove(toolBar);
        invalidate();
    }

    public void showBottomPanel() {
        add(bottomPanel, BorderLayout.SOUTH);
        invalidate();
    }

    public void hideBottomPanel() {
        remove(bottomPanel);
        invalidate();
    }

    // INTERFACE LISTENER
    @Override
    public void onAction(ActionEvent event) {
        // Each listener callback goes to the content panel only; nothing is handled here.
        content.onAction(event);
    }

    @Override
    public void onChange(ChangeEvent event) {
        content.onChange(event);
    }

    @Override
    public void onTextInserted(DocumentEvent event) {
        content.onTextInserted(event);
    }

    @Override
    public void onTextRemoved(DocumentEvent event) {
        content.onTextRemoved(event);
    }

    @Override
    public void onTextChanged(DocumentEvent event) {
        content.onTextChanged(event);
    }

    @Override
    public void onFocusGained(FocusEvent event) {
        content.onFocusGained(event);
    }

    @Override
    public void onFocusLost(FocusEvent event) {
        content.onFocusLost(event);
    }
}
