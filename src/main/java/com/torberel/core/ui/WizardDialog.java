/*
 * A help-framed wizard window that shows a multi-page step above a panel of Back, Cancel, Create
 * and Next buttons. It also serves as a progress view by forwarding every progress call to the
 * primary widget. Setup runs in order: a constructor calls initComponents, setStep supplies the
 * step, canOpen builds the buttons and lays both out, and finishLayout sizes and places the
 * window. Button clicks and the step's own control events reach the inner listener, which moves
 * across pages for Next and Back and then hands each event to the step; canClose tears everything
 * down.
 */
package com.torberel.core.ui;

import com.torberel.core.ui.common.ProgressView;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;

public class WizardDialog
    extends HelpFrame
    implements ProgressView {

    private static final long serialVersionUID = 0L;

    /**
     * Action commands: the listener interprets only Next and Back, while Cancel and Create simply
     * pass on to the step.
     */
    static final String CANCEL_LABEL = "Cancel";
    static final String CANCEL_ACTION = "stop-target";
    static final String CREATE_LABEL = "Create";
    static final String CREATE_ACTION = "make-target";
    static final String BACK_LABEL = "Back";
    static final String BACK_ACTION = "back-wizard";
    static final String NEXT_LABEL = "Next";
    static final String NEXT_ACTION = "next-wizard";

    /**
     * Listener wired to the button panel built in buildButtonPanel.
     */
    private WizardPaneListener paneListener = null;

    /**
     * The listener for the step's own controls; it hands their events to the current step.
     */
    public UiListener stepListener = null;

    /**
     * Set by setStep and nulled by closeStep; every event forwarder and navigation check assumes
     * it is non-null.
     */
    private TabbedFormPanel step = null;
    private FormPanel buttonPanel = null;
    private FormPanel rootPanel = null;

    private JButton nextButton = null;
    private JButton backButton = null;
    private JButton createButton = null;
    private JButton cancelButton = null;

    public WizardDialog() {
        initComponents();
    }

    public WizardDialog(String winTitle) {
        super(winTitle);
        initComponents();
    }

    public WizardDialog(String winTitle, String Icon) {
        super(null, winTitle, Icon);
        initComponents();
    }

    public void initComponents() {
        paneListener = new WizardPaneListener();
        stepListener = new WizardPaneListener();
        // The root panel is created only here, and canClose nulls it, so reopening needs
        // initComponents and setStep again.
        rootPanel = createLayout(stepListener);
    }

    public void setStep(TabbedFormPanel aStep) {
        step = aStep;
    }

    /**
     * Returns the result of layoutControls. The button panel must exist first, because
     * layoutControls checks it.
     */
    public boolean canOpen() {

        // prepare rootPanel
        // open up initial step
        layoutButtons();
        return layoutControls();
    }

    public void layoutButtons() {
        buttonPanel = buildButtonPanel();
    }

    /**
     * Opens the step and puts it above the button panel in the window. Returns true only when
     * both are present.
     */
    public boolean layoutControls() {
        // Activates the step before checking it, so a null step from setStep throws here.
        this.step = openStep();
        if (buttonPanel != null && step != null) {
            // go ahead and add them to the root panel
            rootPanel.setRowSize(0, TableLayout.FILL);

            rootPanel.setColumnSize(0, TableLayout.FILL);
            rootPanel.setColumnSize(1, TableLayout.PREFERRED);
            rootPanel.add(step, "0,0");
            rootPanel.add(buttonPanel, "0,1");

            setPrimaryLayout(rootPanel);

            // all done.
        }
        else {
            // On failure both fields are dropped, so canOpen reports false.
            buttonPanel = null;
            step = null;
            // oops.
        }
        return (buttonPanel != null && step != null);
    }

    /**
     * Ends the layout begun by layoutButtons and layoutControls: the tool bars (with the help
     * button) and the progress panels are shown, the window takes its preferred sizes, counts as
     * open and is packed with the primary pane only, ready to be shown.
     */
    public void finishLayout() {
        clearPanes();
        reloadPanes();
        // Copies the preferred sizes into the inherited size holders before the window is marked
        // active.
        paneSize.setSize(primaryPrefSize);
        secondarySize.setSize(contentPrefSize);
        active = true;
        showMainOnly();
        setLocationRelativeTo(null);
    }

    /** The primary pane's preferred size. */
    public void setDefaultSize(int width, int height) {
        setPrimaryPrefSize(width, height);
    }

    /** The primary pane's minimum size. */
    public void setMinimumSize(int width, int height) {
        setPrimaryMinSize(width, height);
    }

    /** The primary pane's preferred size, as setDefaultSize; the window itself is packed. */
    public void setPreferredSize(int width, int height) {
        setPrimaryPrefSize(width, height);
    }

    /** Builds the help pane (the banner beside the steps) at the given size. */
    public void setBannerSize(int width, int height) {
        buildHelpView(width, height);
    }

    /** A tool bar button; the command "show-help" shows and hides the help pane. */
    public void addHelpButton(javax.swing.Icon icon, String text, String command) {
        addHelpItem(icon, text, command);
    }

    /** Loads the page (relative to the help folder) into the help pane. */
    public void showHelpPage(String page) {
        loadHelpPage(page);
    }

    /** Goes back to the first step. */
    public void resetSteps() {
        // Selects page 0 and leaves the Back and Next buttons as they are.
        step.selectPage(0);
    }

    /**
     * Cancel, or Close after an order: the wizard closes as from its title bar, so Tools > Proofing
     * builds it again at its first step.
     */
    public void hideStepButtons() {
        // dispose runs only when tryClose agrees.
        if (tryClose())
            dispose();
    }

    public boolean canClose() {
        // Always true; teardown runs buttons first, then the step, then the root panel.
        boolean result = true;
        clearButtons();

        // clear out steps and content layout
        closeStep();
        rootPanel.deactivate();
        rootPanel = null;
        return (result);
    }

    private TabbedFormPanel openStep() {
        // The result of activate is ignored, and the step is returned as it is.
        step.activate();
        return (step);
    }

    private void closeStep() {
        step.release();
        step = null;
    }

    public boolean canDisplay() {
        // Both the step and the button panel must allow going back; canDismiss does the same for
        // going forward.
        return (step.canGoBack() && buttonPanel.canGoBack());
    }

    public boolean canDismiss() {
        return (step.canGoNext() && buttonPanel.canGoNext());
    }

    private FormPanel buildButtonPanel() {
        // Sizes follow TableLayout: values of 1 or more are pixels, so 30.00 is 30 pixels; values
        // below 1 are fractions of the remaining space, so 0.40 is 40%; FILL takes what is left.
        FormPanel buttonPanel = createLayout(paneListener);

        buttonPanel.setColumnSize(0, FormPanel.hgap);
        buttonPanel.setColumnSize(1, 30.00);
        buttonPanel.setColumnSize(2, FormPanel.hgap);

        buttonPanel.setRowSize(0, FormPanel.hgap);
        buttonPanel.setRowSize(1, TableLayout.PREFERRED);
        buttonPanel.setRowSize(2, 0.40);
        buttonPanel.setRowSize(3, TableLayout.PREFERRED);
        buttonPanel.setRowSize(4, TableLayout.FILL);
        buttonPanel.setRowSize(5, TableLayout.PREFERRED);
        buttonPanel.setRowSize(6, 0.40);
        buttonPanel.setRowSize(7, TableLayout.PREFERRED);
        buttonPanel.setRowSize(8, FormPanel.hgap);

        // The button places start with 1, 3, 5 and 7, the same indices that are sized PREFERRED
        // among the rows, with 0.40 and FILL rows between them.
        backButton = buttonPanel.addButton(BACK_LABEL, BACK_ACTION, "1,1", 4);
        cancelButton = buttonPanel.addButton(CANCEL_LABEL, CANCEL_ACTION, "3,1", 1);
        createButton = buttonPanel.addButton(CREATE_LABEL, CREATE_ACTION, "5,1", 1);
        nextButton = buttonPanel.addButton(NEXT_LABEL, NEXT_ACTION, "7,1", 4);
        // Back starts hidden and disabled; the listener enables it after the first Next.
        hideBackButton();

        return (buttonPanel);
    }

    private void clearButtons() {
        // Nulls the references, so any later button method throws NullPointerException until
        // buildButtonPanel runs again.
        nextButton = null;
        backButton = null;
        createButton = null;
        cancelButton = null;
        buttonPanel = null;
    }

    public void showCancelButton() {
        // Passes the label as the tool tip too, so the tip reads Cancel.
        setCancelButton(CANCEL_LABEL, CANCEL_LABEL);
    }

    public void setCancelButton(String cancelLabel, String cancelAction) {
        cancelButton.setText(cancelLabel);
        // The second argument becomes the tool tip, not the action command; setCreateButton and
        // setDisabledCreateButton do the same.
        cancelButton.setToolTipText(cancelAction);
        cancelButton.setEnabled(true);
        cancelButton.setVisible(true);
    }

    public void disableCancelButton() {
        // Leaves visibility alone, unlike hideCancelButton.
        cancelButton.setEnabled(false);
    }

    public void hideCancelButton() {
        cancelButton.setEnabled(false);
        cancelButton.setVisible(false);
    }

    public void enableCreateButton() {
        createButton.setEnabled(true);
        createButton.setVisible(true);
    }

    public void setCreateButton(String createLabel, String createAction) {
        createButton.setText(createLabel);
        createButton.setToolTipText(createAction);
        // Then made visible and enabled through enableCreateButton.
        createButton.invalidate();
        enableCreateButton();
    }

    public void setDisabledCreateButton(String createLabel, String createAction) {
        createButton.setText(createLabel);
        createButton.setToolTipText(createAction);
        createButton.setVisible(true);
        // Visible but disabled, the same end state as showDisabledCreateButton.
        createButton.setEnabled(false);
    }

    public void disableCreateButton() {
        createButton.setEnabled(false);
    }

    public void showDisabledCreateButton() {
        createButton.setVisible(true);
        createButton.setEnabled(false);
    }

    public void hideCreateButton() {
        createButton.setEnabled(false);
        createButton.setVisible(false);
    }

    public void enableBackButton() {
        backButton.setEnabled(true);
        backButton.setVisible(true);
    }

    public void disableBackButton() {
        backButton.setEnabled(false);
    }

    public void hideBackButton() {
        backButton.setEnabled(false);
        backButton.setVisible(false);
    }

    public void enableNextButton(boolean setFocus) {
        // Next stays visible when enabled or disabled; only hideNextButton takes it out of view.
        nextButton.setVisible(true);
        nextButton.setEnabled(true);
        if (setFocus) {
            // requestFocusInWindow can fail, for example when the window cannot take focus.
            nextButton.requestFocusInWindow();
        } else {
            // nothing to do here
        }
    }

    public void disableNextButton() {
        nextButton.setVisible(true);
        nextButton.setEnabled(false);
    }

    public void hideNextButton() {
        nextButton.setEnabled(false);
        nextButton.setVisible(false);
    }

    // INTERFACE LISTENER
    protected void handleAction(ActionEvent event) {
        // Each handler forwards to the current step, so a step must be set.
        step.onAction(event);
    }

    protected void handleChange(ChangeEvent event) {
        step.onChange(event);
    }

    protected void handleAttributeChange(DocumentEvent event) {
        step.onTextInserted(event);
    }

    protected void handleInsert(DocumentEvent event) {
        step.onTextRemoved(event);
    }

    protected void handleRemove(DocumentEvent event) {
        step.onTextChanged(event);
    }

    protected void handleFocusGained(FocusEvent event) {
        step.onFocusGained(event);
    }

    protected void handleFocusLost(FocusEvent event) {
        step.onFocusLost(event);
    }

    public int getProgress() {
        // Each progress call delegates to the primary widget from HelpFrame, so the wizard's
        // progress is that widget's progress.
        return (getPrimaryWidget().getProgress());
    }

    public int getMaxProgress() {
        return (getPrimaryWidget().getMaxProgress());
    }

    public void startProgress(int max) {
        getPrimaryWidget().startProgress(max);
    }

    public void stepProgress(int current) {
        getPrimaryWidget().stepProgress(current);
    }

    public void hideLabel() {
        getPrimaryWidget().hideLabel();
    }

    public void hideProgress() {
        getPrimaryWidget().hideProgress();
    }

    public void showLabel(String message) {
        getPrimaryWidget().showLabel(message);
    }

    public void setProgressText(String message) {
        getPrimaryWidget().setProgressText(message);
    }

    public HelpFrame getContext() {
        return (this);
    }

    public boolean isRunning() {
        return (getPrimaryWidget().isRunning());
    }

    public boolean andRunning(boolean aValue) {
        return (getPrimaryWidget().andRunning(aValue));
    }

    public void markRunning() {
        getPrimaryWidget().markRunning();
    }

    public void markStopped() {
        // Hides the bar before marking the widget stopped.
        getPrimaryWidget().hideProgress();
        getPrimaryWidget().markStopped();
    }

    /**
     * Static accessor the inner listener uses to reach the current step.
     */
    static TabbedFormPanel getStep(WizardDialog dialog) {

        return (dialog.step);
    }

    /**
     * Dispatches action, change, document and focus events to the step; document and focus
     * events only while the dialog shows. Closing the window tears the dialog down through
     * canClose.
     */
    class WizardPaneListener
        extends WindowAdapter
        implements UiListener {

        /**
         * Bound to the enclosing dialog at construction, so both listener instances point at the
         * same dialog.
         */
        final WizardDialog dialog;

        WizardPaneListener() {
            dialog = WizardDialog.this;
        }

        public void windowOpened(WindowEvent event) {
        }

        public void windowClosing(WindowEvent event) {
            // The boolean returned by canClose is discarded.
            dialog.canClose();
        }

        public void windowClosed(WindowEvent event) {
        }

        public void windowIconified(WindowEvent event) {
        }

        public void windowDeiconified(WindowEvent event) {
        }

        public void windowActivated(WindowEvent event) {
        }

        public void windowDeactivated(WindowEvent event) {
        }

        public void windowStateChanged(WindowEvent event) {
        }

        public void windowGainedFocus(WindowEvent event) {
        }

        public void windowLostFocus(WindowEvent event) {
        }

        public void actionPerformed(ActionEvent event) {
            // Events are dropped while the dialog is blocked. Otherwise dispatching stays true for
            // the whole handling and is reset to false afterwards.
            if (!dialog.isBlocked()) {
                dialog.dispatching = true;
                if (dialog.isVisible()) {
                    if (NEXT_ACTION.equals(event.getActionCommand())) {
                        // For example, Next on page 1 moves to page 2; a successful move disables
                        // Next.
                        if (getStep(dialog).selectNext()) {
                            dialog.disableNextButton();
                        } else {
                            // something went wrong
                        }
                        // Back is enabled whatever the outcome, even when selectNext fails.
                        dialog.enableBackButton();
                    } else if (BACK_ACTION.equals(event.getActionCommand())) {
                        // Mirror of Next: a successful move disables Back, and Next is enabled
                        // again without taking focus.
                        if (getStep(dialog).selectPrevious()) {
                            dialog.disableBackButton();
                        } else {
                            // something went wrong
                        }
                        dialog.enableNextButton(false);
                    }
                    // Every command, Next and Back included, then reaches the step, after any page
                    // change.
                    dialog.handleAction(event);
                } else {
                    // nothing to do here
                }
                dialog.dispatching = false;
            } else {
                // nothing to do here
            }
        }

        public void stateChanged(ChangeEvent event) {
            if (!dialog.isBlocked()) {
                dialog.dispatching = true;
                // Change events skip the visibility check that document and focus events apply.
                dialog.handleChange(event);
                dialog.dispatching = false;
            } else {
                // nothing to do here
            }
        }

        public void changedUpdate(DocumentEvent event) {
            if (!dialog.isBlocked() && dialog.isVisible())
                dialog.handleAttributeChange(event);
        }

        public void insertUpdate(DocumentEvent event) {
            if (!dialog.isBlocked() && dialog.isVisible())
                dialog.handleInsert(event);
        }

        public void removeUpdate(DocumentEvent event) {
            if (!dialog.isBlocked() && dialog.isVisible())
                dialog.handleRemove(event);
        }

        public void focusGained(FocusEvent event) {
            if (!dialog.isBlocked() && dialog.isVisible())
                dialog.handleFocusGained(event);
        }

        public void focusLost(FocusEvent event) {
            if (!dialog.isBlocked() && dialog.isVisible())
                dialog.handleFocusLost(event);
        }
    }
}
