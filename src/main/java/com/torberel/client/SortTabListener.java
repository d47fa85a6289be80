/*
 * Listens to the tool box's tabbed pane and, on reaching the Rename tab, reads the project's file
 * version through GroupPanel's package accessor to decide what the rename panel does.
 */
package com.torberel.client;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * When the Rename tab is selected, projects below file version 1.3 get a warning from a separate
 * thread; newer projects get their rename fields reset.
 */
final class SortTabListener implements ChangeListener {
    private final RenamePanel renamePanel;
    final GroupPanel.ToolBox toolBox;

    SortTabListener(final GroupPanel.ToolBox toolBox, final RenamePanel renamePanel) {
        super();
        this.toolBox = toolBox;
        this.renamePanel = renamePanel;
    }

    public void stateChanged(ChangeEvent e) {
        JTabbedPane pane = (JTabbedPane) e.getSource();
        // Identity check against the panel passed in from buildTabs, which is the Rename tab's own
        // component; selecting Sort, Relink or Print does nothing here.
        if (pane.getSelectedComponent() == renamePanel) {
            // The version is reread on every switch, so it follows whichever project is currently
            // set on the panel.
            if (GroupPanel.imageGroupListOf(toolBox.getGroupPanel()).getFileVersion() < 1.3) {
                new Thread() {
                    private final RenamePanel renamePanelCopy;

                    {
                        this.renamePanelCopy = SortTabListener.this.renamePanel;
                    }


                    public void run() {
                        renamePanelCopy.showVersionWarning();
                    }
                }.start();
            } else {
                renamePanel.resetFields();
            }

        }
    }
}
