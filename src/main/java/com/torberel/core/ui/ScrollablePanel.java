/*
 * A form panel that shows one component inside a vertical-only scroll pane, centred in a 3x3 grid
 * with gap-sized margins. prepare must build that grid before setView is called. setView swaps any
 * earlier scroll pane for a new one.
 */
package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ScrollablePanel
    extends FormPanel {

    private static final long serialVersionUID = 1L;

    private JComponent view = null;
    private FormPanel body = null;
    private JScrollPane scrollPane = null;

    public ScrollablePanel(final UiListener pane) {
        super(pane);
    }

    @Override
    public final void removeContent() {
        // nothing to do here
    }

    @Override
    public final boolean prepare() {
        // Rows and columns 0 and 2 are margins of hgap, and cell 1,1 takes the rest.
        body = createChild();
        if (body != null) {
            body.setRowSize(0, hgap);
            body.setRowSize(1, TableLayout.FILL);
            body.setRowSize(2, hgap);
            body.setColumnSize(0, hgap);
            body.setColumnSize(1, TableLayout.FILL);
            body.setColumnSize(2, hgap);
        } else {
            // oops.
        }
        return (body != null);
    }

    @Override
    public final boolean release() {
        // Only drops the reference, so it always reports true.
        scrollPane = null;
        return (scrollPane == null);
    }

    protected void detachView() {
        if (scrollPane != null) {
            body.removeComponent(scrollPane);
        } else {
            // nothing to do here
        }
    }

    public void setView(final JComponent component) {
        detachView();
        view = component;
        scrollPane = new JScrollPane(component);
        body.add(scrollPane, "1,1");
        // Horizontal scrolling is never offered; the vertical bar appears only when the view is
        // taller than the pane.
        scrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    }
}
