package com.torberel.core.ui;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

/**
 * <code>ConfirmDialog</code> defines a confirmation dialog based on
 * a form panel meant to enable the interactive exchange of information with
 * the user prior to fulfilling a service or a command, such as opening
 * or saving a file or a set of data on a resource, or carrying out an
 * irrevocable operation.
 */
public abstract class ConfirmDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    /**
     * <code>TYPE_OK_CANCEL</code> designates a dialog with an OK button
     * and a Cancel button.
     */
    public static final int TYPE_OK_CANCEL = 0;
    /**
     * <code>TYPE_OK</code> designates a dialog with an OK button
     * only.
     */
    public static final int TYPE_OK = 1;
    /**
     * <code>TYPE_MODAL</code> designates a dialog with an OK button
     * and a Cancel button of the same type as <code>TYPE_OK_CANCEL</code>,
     * but that prevents further use of the parent container until it
     * is dismissed.
     */
    public static final int TYPE_MODAL = 2;

    /**
     * <code>ALIGN_LEADING</code> designates a leading alignment.
     */
    public static final int ALIGN_LEADING = 0;
    /**
     * <code>ALIGN_CENTER</code> designates a centered alignment.
     */
    public static final int ALIGN_CENTER = 1;
    /**
     * <code>ALIGN_TRAILING</code> designates a trailing alignment.
     */
    public static final int ALIGN_TRAILING = 2;

    private static final String CANCEL_LABEL = "Cancel"; //$NON-NLS-1$
    private static final String OK_LABEL = "OK"; //$NON-NLS-1$

    /**
     * <code>BACK_ACTION</code> is the default action identifier used
     * by the dialog to cancel operations or discontinue use.
     */
    protected static final String BACK_ACTION = "back-action"; //$NON-NLS-1$
    /**
     * <code>FORE_ACTION</code> is the default action identifier used
     * by the dialog to confirm its purpose.  And close it.
     */
    protected static final String FORE_ACTION = "fore-action"; //$NON-NLS-1$
    /**
     * <code>FORE_ACTION_ALT</code> is the default action identifier used
     * by the dialog to confirm its purpose.  And close it.
     * It is an alternative, redundant to <code>FORE_ACTION</code>.
     */
    protected static final String FORE_ACTION_ALT = "fore-action"; //$NON-NLS-1$

    /**
     * <code>thread</code> is used to present the dialog from the
     * event-dispatching thread when requested from another thread.
     */
    private final DialogThread thread = new DialogThread();
    /**
     * <code>mode</code> is the dialog type, one of the
     * <code>TYPE_</code> constants.
     */
    protected int mode = 0;
    /**
     * <code>contentPanel</code> is the panel for the content section
     * of the dialog where information is to be exchanged with the user.
     */
    protected FormPanel contentPanel;
    /**
     * <code>buttonPanel</code> is the panel for the button section
     * of the dialog where operation buttons are expected to be found.
     */
    protected FormPanel buttonPanel;
    /**
     * <code>listener</code> is a top-level listener used by components
     * in the dialog window.
     */
    protected DialogPaneListener listener;
    /**
     * <code>handler</code> is a procedure handler that forwards dialog
     * events to the application so that it can react at the proper time.
     */
    protected PaneHandler handler;

    /**
     * built is cleared only by tearDown, and while it is set ensureBuilt does nothing. busy makes
     * the listener drop events while a build, teardown, confirm or earlier event is in progress.
     */
    private boolean built = false;
    private boolean busy = false;
    private JButton okButton, cancelButton, singleButton;
    /**
     * The defaults of okCommand and singleCommand are both FORE_ACTION, and FORE_ACTION_ALT holds
     * the same string. The listener cannot tell these buttons apart by command unless a setter
     * changes one.
     */
    protected String cancelCommand = BACK_ACTION;
    protected String okCommand = FORE_ACTION;
    protected String singleCommand = FORE_ACTION;

    /**
     * <code>state</code> reflects the current operating state of
     * the hosted component, and more particularly, indicates whether
     * or not the dialog has been accepted or cancelled by its user,
     * or has not been interracted with yet.
     */
    protected int state = 0;

    /**
     * <code>getState</code> returns the current operating state of
     * the dialog, namely whether or not the dialog has been accepted
     * or cancelled by its user, or has not yet been interracted with
     * (<code>0</code>).
     *
     * @return Returns the dialog's operating state as an integer value.
     * It can designate an unused dialog instance, an accepted operation,
     * a cancelled operation, or an application-specific result.
     */
    public int getState() {
        // This class uses three values: 0 is untouched, 1 is set by accept(), and 2 is tested by
        // isCancelled(). Nothing here sets 2 or resets to 0, and clicking OK or Cancel does not
        // change state, so a subclass must call accept() or assign state itself.
        return state;
    }

    /**
     * <code>isAccepted</code> returns <code>true</code> when the
     * underlying dialog has been accepted.
     *
     * @return Returns <code>true</code> if the dialog has been
     * accepted, <code>false</code> otherwise.
     */
    public boolean isAccepted() {
        // Any state other than 1, including application-specific values, reads as not accepted.
        return ((state == 1) ? true : false);
    }

    /**
     * <code>accept</code> assigns a value designating the dialog
     * as being accepted to the operating state of the dialog.
     */
    public void accept() {
        state = 1;
    }

    /**
     * <code>isCancelled</code> returns <code>true</code> when the
     * underlying dialog has been cancelled.
     *
     * @return Returns <code>true</code> if the dialog has been
     * cancelled, <code>false</code> otherwise.
     */
    public boolean isCancelled() {
        return ((state == 2) ? true : false);
    }

    /**
     * <code>isBusy</code> returns <code>true</code> when the
     * dialog is currently busy handling a task.
     *
     * @return Returns <code>true</code> if the dialog is busy
     * handling a service or a procedure, <code>false</code> otherwise.
     */
    protected boolean isBusy() {
        return busy;
    }

    /**
     * <code>isBuilt</code> returns <code>true</code> when the
     * underlying window has been built.
     *
     * @return Returns <code>true</code> if the window has been
     * built, <code>false</code> otherwise.
     */
    protected boolean isBuilt() {
        return built;
    }

    /**
     * <code>setOkCommand</code> associates a command to the OK
     * button used in the dialog.  
     *
     * @param command is the command identifier used to dispatch to
     * a right procedure action-handling method.
     */
    public void setOkCommand(String command) {
        // A null command is ignored, so okCommand never becomes null; actionPerformed calls equals
        // on it. Before the dialog is built the value is only stored, and createButtonPanel uses
        // it when it creates the button.
        if (command != null) {
            okCommand = command;
            if (okButton != null)
            okButton.setActionCommand(okCommand);
        }
    }

    /**
     * <code>setCancelCommand</code> associates a command to the
     * Cancel button used in the dialog.  
     *
     * @param command is the command identifier used to dispatch to
     * a right procedure action-handling method.
     */
    public void setCancelCommand(String command) {
        // Same rule as setOkCommand, for the Cancel button.
        if (command != null) {
            cancelCommand = command;
            if (cancelButton != null)
            cancelButton.setActionCommand(cancelCommand);
        }
    }

    /**
     * <code>setSingleCommand</code> associates a command to the
     * single button used in the type <code>TYPE_OK</code> dialog
     * mode.
     *
     * @param command is the command identifier used to dispatch to
     * a right procedure action-handling method.
     */
    public void setSingleCommand(String command) {
        // Same rule, for the only button made in TYPE_OK mode.
        if (command != null) {
            singleCommand = command;
            if (singleButton != null)
            singleButton.setActionCommand(singleCommand);
        }
    }


    /**
     * <code>populateContent</code> defines the content panel used in
     * the dialog window.
     *
     * @param panel is the content panel to be populated.
     */
    protected abstract void populateContent(FormPanel panel);

    /**
     * <code>onDispose</code> defines the procedure implementation
     * to be called to dispose of the service when the dialog is being
     * torn down.  It is called after the window is no longer visible.
     */
    protected abstract void onDispose();

    /**
     * <code>onConfirm</code> defines the procedure implementation to
     * be called when <code>confirm</code> is invoked.
     */
    protected void onConfirm() {}

    /**
     * <code>handleAction</code> handles an <code>ActionEvent</code>
     * specific to the underlying component and defined as a
     * special situation for the service offered by the component.
     *
     * @param ev is the action event resulting from a user action,
     * such as a click on a button.
     */
    protected void handleAction(ActionEvent ev) {}

    /**
     * <code>handleChange</code> handles a <code>ChangeEvent</code>
     * specific to the underlying component and defined as a special
     * situation for the service rendered by the component.
     *
     * @param ev is the change event resulting from the alteration
     * of data displayed on a user interface element.
     */
    protected void handleChange(ChangeEvent ev) {}

    /**
     * <code>ConfirmDialog</code> instantiates the target dialog
     * based on its title only in the case it is being used in
     * conjunction with an associated main window.
     * 
     * @param frame is the main frame to be used when operating
     * with other dialogs.
     * @param dialogTitle is the title given to the dialog window.
     * @param type is either <code>ConfirmDialog.TYPE_OK_CANCEL</code>,
     * to request a confirmation or a cancellation to the user, or
     * <code>ConfirmDialog.TYPE_OK</code>, when the dialog is purely
     * for informative use.
     */
    public ConfirmDialog(JFrame frame, String dialogTitle, int type) {
        // This constructor passes no handler, so action events reach only handleAction.
        super(frame, dialogTitle);
        initialize(null, type);
    }

    /**
     * <code>ConfirmDialog</code> instantiates the target dialog
     * based on its title only in the case it is being used in
     * conjunction with an associated main window.  A default OK-Cancel
     * panel is built in this case.
     * 
     * @param frame is the main frame to be used when operating
     * with other dialogs.
     * @param dialogTitle is the title given to the dialog window.
     */
    public ConfirmDialog(HelpFrame frame, String dialogTitle) {
        super(frame, dialogTitle);
        // frame must not be null, since its handler field is read here. The handler is stored as
        // it is at this moment.
        initialize(frame.handler, TYPE_OK_CANCEL);
    }

    /**
     * <code>ConfirmDialog</code> instantiates the target dialog
     * based on its title only in the case it is being used in
     * conjunction with an associated main window.  A default OK-Cancel
     * panel is built in this case.
     * 
     * @param paneHandler is the handler to receive forwarded
     * window events.
     * @param frame is the main frame to be used when operating
     * with other dialogs.
     * @param dialogTitle is the title given to the dialog window.
     */
    public ConfirmDialog(PaneHandler paneHandler, HelpFrame frame, String dialogTitle) {
        super(frame, dialogTitle);
        initialize(paneHandler, TYPE_OK_CANCEL);
    }

    /**
     * <code>ConfirmDialog</code> instantiates the target dialog
     * based on its title only in the case it is being used in
     * conjunction with an associated main window.
     * 
     * @param paneHandler is the handler to receive forwarded
     * window events.
     * @param frame is the main frame to be used when operating
     * with other dialogs.
     * @param dialogTitle is the title given to the dialog window. 
     * @param type is either <code>ConfirmDialog.TYPE_OK_CANCEL</code>,
     * to request a confirmation or a cancellation to the user, <code>
     * ConfirmDialog.TYPE_OK</code>, when the dialog is purely for
     * information use, or <code>ConfirmDialog.TYPE_MODAL</code>,
     * for modal use of associated panels.
     */
    public ConfirmDialog(PaneHandler paneHandler, HelpFrame frame, String dialogTitle, int type) {
        super(frame, dialogTitle);
        initialize(paneHandler, type);
    }

    /**
     * Listeners are registered once per instance; tearDown and a later rebuild reuse them.
     */
    private void initialize(PaneHandler paneHandler, int type) {
        this.handler = paneHandler;
        listener = new DialogPaneListener();
        addWindowListener(listener);
        addWindowFocusListener(listener);
        addWindowStateListener(listener);

        // Only TYPE_MODAL changes modality; any other value leaves the dialog modeless. A value
        // outside the three TYPE_ constants gives a button panel with no buttons.
        mode = type;
        switch (mode) {
            case TYPE_MODAL: {
                setModal(true);
                break;
            }
        }
    }


    /**
     * <code>createChild</code> creates a panel for the layout
     * based on the implementation-dependent component panel used
     * in the application.
     *
     * @return Returns a panel to be used to assemble widgets in the dialog.
     */
    protected FormPanel createChild() {
        // Panels made here report to the dialog's own listener, so their events pass through the
        // busy guard.
        FormPanel panel = new FormPanel(listener);
        if (panel != null)
        panel.activate();
        return panel;
    }

    /**
     * <code>createNamedPanel</code> creates a panel for the layout
     * based on the implementation-dependent component panel used
     * in the application.
     *
     * @param name is the layout identifier to name the panel.
     * @return Returns a panel to be used to assemble widgets in the dialog.
     */
    protected FormPanel createNamedPanel(String name) {
        FormPanel panel = new FormPanel(listener, name);
        if (panel != null)
        panel.activate();
        return panel;
    }

    /**
     * <code>createListenedPanel</code> creates a panel for the layout
     * based on the implementation-dependent component panel used
     * in the application.
     *
     * @param uiListener is a component listener to be attached to
     * the panel being created.
     * @return Returns a panel to be used to assemble widgets in the dialog.
     */
    protected FormPanel createListenedPanel(UiListener uiListener) {
        FormPanel panel = new FormPanel(uiListener);
        if (panel != null)
        panel.activate();
        return panel;
    }


    /**
     * <code>present</code> builds the dialog if needed and displays
     * it centered on its parent.
     */
    public void present() {
        ensureBuilt();
        setLocationRelativeTo(getParent());
        setVisible(true);
    }

    /**
     * <code>dismiss</code> hides the dialog window.  It can be
     * later shown again.
     */
    public void dismiss() {
        setVisible(false);
    }

    /**
     * <code>ensureBuilt</code> builds the dialog window unless it
     * has already been built.
     *
     * @return Returns <code>true</code> if the window had been
     * built.
     */
    public final boolean ensureBuilt() {
        // busy is raised so that events fired while components are created and packed are dropped
        // by the listener.
        busy = true;
        if (!isBuilt()) {
            // The button panel is made first and records the button references that the command
            // setters update. mode must already be set.
            buttonPanel = createButtonPanel();
            contentPanel = createContentPanel();
            populateContent(contentPanel);

            // Grid layout: rows 0 and 4 and columns 0 and 2 are hgap margins. Row 1 holds the
            // content with size -1.0, row 2 is a lineHeight gap, and row 3 holds the buttons with
            // size -2.0. Column 1 (-1.0) holds both.
            FormPanel mainPanel = createChild();
            mainPanel.setColumnSize(0, FormPanel.hgap);
            mainPanel.setColumnSize(1, TableLayout.FILL);
            mainPanel.setColumnSize(2, FormPanel.lineHeight);
            mainPanel.setColumnSize(3, TableLayout.PREFERRED);
            mainPanel.setColumnSize(4, FormPanel.hgap);

            mainPanel.setRowSize(0, FormPanel.hgap);
            mainPanel.setRowSize(1, TableLayout.FILL);
            mainPanel.setRowSize(2, FormPanel.hgap);

            mainPanel.add(contentPanel, "1,1");
            mainPanel.add(buttonPanel, "1,3");
            getContentPane().add(mainPanel);
            // pack sizes the window to these preferred sizes; present then centres it.
            pack();
            built = true;
        }
        busy = false;
        // Always true after a build, so callers can chain it with isBuilt().
        return built;
    }

    /**
     * <code>tearDown</code> hides the dialog and disposes of the
     * service, so that the dialog is built again on its next use.
     */
    public final void tearDown() {
        busy = true;
        if (isBuilt()) {
            // The window is hidden before onDispose runs, as onDispose expects.
            dismiss();

            // <tt>onDispose</tt> enables application-specific services to
            // be carried out when the dialog is being destroyed.

            onDispose();
            getContentPane().removeAll();
            // Clearing the flag makes the next present or showSafely build new panels and buttons.
            built = false;
        }
        busy = false;
    }

    /**
     * <code>showSafely</code> presents the dialog from the
     * event-dispatching thread, waiting for it when called from
     * another thread.
     */
    public final void showSafely() {
        // On the dispatch thread the dialog is shown directly. From any other thread,
        // invokeAndWait blocks the caller until present returns, which for a modal dialog is after
        // it has been dismissed.
        if (SwingUtilities.isEventDispatchThread()) {
            if (isBuilt() || ensureBuilt())
            present();
        } else
        try {
            SwingUtilities.invokeAndWait(thread);
        } catch (InterruptedException ix) {
            // Failures are only printed; the caller gets no sign that the dialog was not shown.
            ix.printStackTrace(System.err);
        } catch (InvocationTargetException itx) {
            itx.printStackTrace(System.err);
        }
    }

    /**
     * <code>close</code> hides the underlying window.
     */
    public final void close() {
        dismiss();
    }

    /**
     * <code>confirm</code> triggers an induced execution of
     * the confirm procedures for the underlying dialog.
     */
    public final void confirm() {
        // busy keeps listener events out while onConfirm runs.
        busy = true;
        onConfirm();
        busy = false;
    }

    /**
     * <code>setDialogTitle</code> changes the title of the
     * dialog to the specified value.
     *
     * @param title is the new title to be set to the dialog window.
     */
    public void setDialogTitle(String title) {
        setTitle(title);
    }
    
    private final FormPanel createContentPanel() {
        return createListenedPanel(listener);
    }
    private final FormPanel createButtonPanel() {
        FormPanel panel = createListenedPanel(listener);
        switch (mode) {
            case TYPE_OK: {
                // TYPE_OK uses a 3 by 3 grid with 0.5 borders, with the single button in the
                // centre cell.
                panel.setColumnSize(0, 0.5);
                panel.setColumnSize(1, TableLayout.PREFERRED);
                panel.setColumnSize(2, 0.5);
                panel.setRowSize(0, 0.5);
                panel.setRowSize(1, TableLayout.PREFERRED);
                panel.setRowSize(2, 0.5);
                singleButton = panel.addButton(OK_LABEL, singleCommand, "1,1", AbstractButton.CENTER);
                break;
            }
            case TYPE_OK_CANCEL:
            case TYPE_MODAL: {
                // In the two-button modes, columns 0 and 4 (-1.0) take the spare width on both
                // sides. Columns 1 and 3 hold OK and Cancel, and column 2 is a lineHeight gap
                // between them.
                panel.setColumnSize(0, FormPanel.hgap);
                panel.setColumnSize(1, TableLayout.PREFERRED);
                panel.setColumnSize(2, FormPanel.hgap);

                panel.setRowSize(0, TableLayout.FILL);
                panel.setRowSize(1, TableLayout.PREFERRED);
                panel.setRowSize(2, FormPanel.lineHeight);
                panel.setRowSize(3, TableLayout.PREFERRED);
                panel.setRowSize(4, TableLayout.FILL);

                okButton = panel.addButton(OK_LABEL, okCommand, "1,1", AbstractButton.CENTER);
                cancelButton = panel.addButton(CANCEL_LABEL, cancelCommand, "3,1", AbstractButton.CENTER);
                break;
            }
        }
        return panel;
    }

    /**
     * <code>DialogPaneListener</code> is a listener dedicated to default
     * dialog event handling.
     */
    public class DialogPaneListener extends WindowAdapter implements UiListener {
        /**
         * Reaching the enclosing dialog through this field lets the listener set its private busy
         * flag.
         */
        final ConfirmDialog dialog = ConfirmDialog.this;

        DialogPaneListener() {
        }

        public void windowOpened(WindowEvent ev) {
        }

        public void windowClosing(WindowEvent ev) {
            // Closing from the title bar tears the dialog down, so onDispose runs and the next use
            // rebuilds it.
            dialog.tearDown();
        }

        public void windowClosed(WindowEvent ev) {
        }

        public void windowIconified(WindowEvent ev) {
        }

        public void windowDeiconified(WindowEvent ev) {
        }

        public void windowActivated(WindowEvent ev) {
        }

        public void windowDeactivated(WindowEvent ev) {
        }

        public void windowStateChanged(WindowEvent ev) {
        }

        public void windowGainedFocus(WindowEvent ev) {
        }

        public void windowLostFocus(WindowEvent ev) {
        }

        public void actionPerformed(ActionEvent ev) {
            // Events that arrive while busy is set are dropped rather than queued, including ones
            // fired from handleAction or the handler.
            if (!dialog.isBusy()) {
                dialog.busy = true;
                // Any of the three commands hides the dialog before the handlers run, so
                // handleAction and the PaneHandler see it already hidden. Other commands leave it
                // shown, and an event with a null command never matches.
                if (dialog.okCommand.equals(ev.getActionCommand())
                    || (dialog.cancelCommand.equals(ev.getActionCommand()))
                    || (dialog.singleCommand.equals(ev.getActionCommand()))) {
                    dialog.dismiss(); // hide the question panel
                }
                dialog.handleAction(ev);
                // Only action events are forwarded to the PaneHandler.
                if (dialog.handler != null)
                dialog.handler.onAction(ev);
                dialog.busy = false;
            }
        }

        public void stateChanged(ChangeEvent ev) {
            if (!dialog.isBusy()) {
                dialog.busy = true;
                // Change events go only to handleChange.
                dialog.handleChange(ev);
                dialog.busy = false;
            }
        }

        /**
         * Document and focus events are ignored by this listener.
         */
        public void changedUpdate(DocumentEvent ev) {
        }

        public void insertUpdate(DocumentEvent ev) {
        }

        public void removeUpdate(DocumentEvent ev) {
        }

        public void focusGained(FocusEvent ev) {
        }

        public void focusLost(FocusEvent ev) {
        }
    }

    /**
     * <code>DialogThread</code> presents the dialog when run on the
     * event-dispatching thread.
     */
    private class DialogThread extends Thread {
        /**
         * Only run() is used: invokeAndWait calls it on the dispatch thread, and this thread is
         * never started.
         */
        final ConfirmDialog dialog = ConfirmDialog.this;

        private DialogThread() {
        }

        /**
         * <code>run</code> presents the dialog.
         */
        public void run() {
            dialog.present();
        }
    }
}
