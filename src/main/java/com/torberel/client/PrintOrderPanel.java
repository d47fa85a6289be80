/*
 * Shows a fixed-size modal Print dialog for a project's current order, with a title, a short
 * explanation and Print and Close buttons. The constructor builds the dialog and then shows it.
 * Each button's action command is routed through actionPerformed to startPrint or closeDialog, and
 * both print paths build an OrderSummaryPrinter from project.getCurrentOrder().
 */
package com.torberel.client;

import com.torberel.utils.PrintPreviewDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import info.clearthought.layout.TableLayout;

public class PrintOrderPanel extends JPanel implements ActionListener
{
  private Window parentWindow = null;
  private JDialog printDialog = null;
  private ImageProject project = null;

  public PrintOrderPanel(Window parentWindow_, ImageProject project_)
  {
    parentWindow=parentWindow_;
    project=project_;

    buildDialog();

    // The dialog is modal, so setVisible returns only after the dialog is closed or disposed.
    printDialog.setVisible(true);
  }

  private void buildDialog()
  {
    // A parent that is not a Dialog must be a Frame, or the cast fails.
    if(parentWindow instanceof Dialog)
      printDialog = new JDialog((Dialog)parentWindow, "Print", true);
    else
      printDialog = new JDialog((Frame)parentWindow, "Print", true);
    printDialog.setSize(350,225);

    Container contentPane = printDialog.getContentPane();

    // The explanation row is 100 pixels high on Mac OS and 60 elsewhere; the title sits in row 1
    // and the buttons in the 28-pixel row 5.
    int createOrderRowHeight;
    if(SystemPreferences.isMacOs)
      createOrderRowHeight = 100;
    else
      createOrderRowHeight = 60;

    double[][] dataRows =
          {{10,TableLayout.FILL, 10},
           {10, 35, 20, createOrderRowHeight, TableLayout.FILL, 28, 10}
          };

    contentPane.setLayout(new TableLayout(dataRows));
    JLabel label = null;

    label = new JLabel("<html><font size=4><b>Print Order Summary");
    contentPane.add(label,"1,1,c,c");


	label = new JLabel("<html>The Order Summary will print the size totals for the entire order, as well as the order and service details for each image in the order. " +
    	"Press the Print button to begin the printing.");
	contentPane.add(label,"1,3,l,t");

    // Two 75-pixel columns with a 10-pixel gap sit between filling columns, keeping Print and
    // Close centred.
    double[][] dataRows2 =
          {{TableLayout.FILL, 75, 10, 75, TableLayout.FILL},
           {TableLayout.FILL}};

    JPanel createButtons = new JPanel(new TableLayout(dataRows2));

    JButton button = null;

    // the preview button is created but not shown
    button = new JButton("Print Preview");
    button.setActionCommand("printpreview");
    button.addActionListener(this);

    button = new JButton("Print");
    button.setActionCommand("print");
    button.addActionListener(this);
    createButtons.add(button,"1,0");

    button = new JButton("Close");
    button.setActionCommand("close");
    button.addActionListener(this);
    createButtons.add(button,"3,0");

    contentPane.add(createButtons,"1,5");

    printDialog.setResizable(false);
    // The position is computed after sizing, so the 350 by 225 dialog is placed relative to its
    // parent.
    printDialog.setLocation(SwingUtils.getLocationRelativeTo(printDialog, parentWindow));
  }

  private void showPreview()
  {
    // Progress display is off here, and wait cursors show on both dialogs while the preview
    // receives the printer as its pageable.
    OrderSummaryPrinter summaryPrinter = new OrderSummaryPrinter(project.getCurrentOrder(), project, printDialog);
    summaryPrinter.setShowProgress(false);

    printDialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
    PrintPreviewDialog preview = new PrintPreviewDialog(printDialog, PrintPreviewDialog.MODE_CLOSE);
    preview.setCursor(new Cursor(Cursor.WAIT_CURSOR));

    preview.setPageable(summaryPrinter);

    preview.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    printDialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }

  private void startPrint()
  {
    OrderSummaryPrinter summaryPrinter = new OrderSummaryPrinter(project.getCurrentOrder(), project, printDialog);
    // Printing shows progress, unlike the preview; project must be non-null for either path.
    summaryPrinter.setShowProgress(true);
    summaryPrinter.start();
  }

  private void closeDialog()
  {
    printDialog.dispose();
  }

  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();

    // A null command and any unknown command do nothing.
    if(command==null)
      return;
    else if(command.equals("printpreview"))
      showPreview();
    else if(command.equals("print"))
      startPrint();
    else if(command.equals("close"))
      closeDialog();
  }
}
