/*
 * Builds the card-entry form of the signup and hands its two buttons to a BillingController. The
 * constructor lays everything out at once. It asks the controller for the chosen plan code, its
 * name and its fees, and shows a rate and a total that depend on that code. It also writes the
 * total into the account data through setBillingAmount. The card widgets are left protected so the
 * controller can read them when Submit is pressed, and actionPerformed routes Submit and Back by
 * their action commands.
 */
package com.torberel.utils.account;

import com.torberel.utils.ResourceLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import info.clearthought.layout.TableLayout;

public class BillingInfoPanel extends JPanel
    implements ActionListener
{
    protected Component owner = null;
    private BillingController controller = null;
	
    /**
     * These are read by the controller's saveCardFields and validateAndSubmit, and stay null until
     * buildBillingPanel runs inside the constructor.
     */
    protected JComboBox cardTypeBox = null;
    protected JComboBox expirationMonthBox = null;
    protected JComboBox expirationYearBox = null;
    protected JTextField cardNumberField = null;
	
    public static final String CARD_TYPE_VISA = "Visa",
	CARD_TYPE_MASTERCARD = "Mastercard";

    /**
     * The chosen plan is compared against these codes. Code 1 shows a per-image rate. Codes 2, 5,
     * 6 and 7 show fees from the controller with a prorated total. Any other code, including 4,
     * shows $0.00.
     */
    public static final String PLAN_CODE_5 = "5", PLAN_CODE_6 = "6";
    public static final String PLAN_CODE_2 = "2", PLAN_CODE_7 = "7";
    public static final String PLAN_CODE_1 = "1", PLAN_CODE_4 = "4";

	
    public BillingInfoPanel(Container owner, BillingController controller)
    {
	this.owner = owner;
	this.controller = controller;
	buildLayout();
    }

    private void buildLayout()
    {
	// In TableLayout the first array gives column sizes and the second gives row sizes; the single
	// content cell sits in row 1, below a 10-pixel gap.
	double rows[][] = {{TableLayout.PREFERRED},
	{10, TableLayout.PREFERRED}};
	setLayout(new TableLayout(rows));
	add(buildBillingPanel(), "0,1");
    }

    private JPanel buildBillingPanel()
    {
	// Odd rows hold content and even rows are fixed gaps. Constraints such as "1,1,3,1" span the
	// three middle columns of one row, between the 35-pixel margins.
	double cols[][] = {{35, TableLayout.FILL, TableLayout.PREFERRED,
			    TableLayout.FILL, 35},
			   {10, TableLayout.PREFERRED, 15,
			    TableLayout.PREFERRED, 30,
			    TableLayout.PREFERRED, 25,
			    TableLayout.PREFERRED, 45,
			    TableLayout.PREFERRED, 15}};
	JPanel panel = new JPanel(new TableLayout(cols));
	// The second argument 0 is SwingConstants.CENTER; the field labels below pass 4, which is
	// SwingConstants.RIGHT.
	panel.add(new JLabel(
		      "<html><font size=5><strong>Secure Storefront Signup", 0), "1,1,3,1");

	// plan name
	String plan = controller.getChosenPlan();
	String planName = controller.getPlanName();
	StringBuffer infoSB = new StringBuffer(
	    "<html><font size=3>In order to utilize the ").append(planName).
	    append(", you must submit your<p>");
	infoSB.append("credit card information to Acme Imaging for billing purposes. This information<p>");
	infoSB.append("is transmitted securely and can be changed at any time.");
	JLabel info = new JLabel(infoSB.toString(), 0);
	panel.add(info, "1,3,3,3");

	// credit card info
	double creditCardCols[][] = {{.5, TableLayout.PREFERRED, 5,
				      TableLayout.PREFERRED, 5,
				      TableLayout.PREFERRED, 100,
				      .5},
				     {TableLayout.PREFERRED, 5,
				      TableLayout.PREFERRED, 5,
				      TableLayout.PREFERRED}};
	JPanel creditCardPanel = new JPanel(new TableLayout(creditCardCols));

	JLabel cardTypeLabel = new JLabel(
	    "Card Type:", 4);
	creditCardPanel.add(cardTypeLabel, "1,0");
	cardTypeBox = new JComboBox();
	cardTypeBox.addItem(CARD_TYPE_VISA);
	cardTypeBox.addItem(CARD_TYPE_MASTERCARD);
	creditCardPanel.add(cardTypeBox, "3,0");

	JLabel cardNumberLabel = new JLabel(
	    "Card Number:", 4);
	creditCardPanel.add(cardNumberLabel, "1,2");
	cardNumberField = new JTextField();
	creditCardPanel.add(cardNumberField, "3,2,6,2");

	JLabel expirationLabel = new JLabel(
	    "Expiration Date:", 4);
	creditCardPanel.add(expirationLabel, "1,4");
	// expiration date
	double expirationCols[][] = {{TableLayout.PREFERRED, 5,
				      TableLayout.PREFERRED},
				     {TableLayout.PREFERRED}};
	JPanel expirationPanel = new JPanel(new TableLayout(expirationCols));
	expirationMonthBox = new JComboBox();
	// Fills 01 through 12; single-digit months get a leading zero, so 1 becomes "01" while 10
	// stays "10".
	for (int i = 1; i < 13; i++)
	{
	    String monthString = Integer.valueOf(String.valueOf(i)).toString();
	    if (monthString.length() < 2)
		monthString = new StringBuffer(String.valueOf(0)).
		    append(monthString).toString();
	    expirationMonthBox.addItem(monthString);
	}
	expirationPanel.add(expirationMonthBox, "0,0");
	expirationYearBox = new JComboBox();
	Calendar cal = Calendar.getInstance();
	int year = cal.get(Calendar.YEAR);
	// Offers the current year and the next five, six entries in all, so the range moves with the
	// system clock; cal is reused below for the month name.
	for (int i = year; i < year + 6; i++)
	{
	    String yearString = Integer.valueOf(String.valueOf(i)).toString();
	    expirationYearBox.addItem(yearString);
	}
	expirationPanel.add(expirationYearBox, "2,0");
	creditCardPanel.add(expirationPanel, "3,4,6,4");
	panel.add(creditCardPanel, "1,5,3,5");

	// total
	double totalCols[][] = {{.5, TableLayout.PREFERRED, 5,
				 TableLayout.PREFERRED, .5},
				{TableLayout.PREFERRED, 5,
				 TableLayout.PREFERRED, 15,
				 TableLayout.PREFERRED}};
	JPanel totalPanel = new JPanel(new TableLayout(totalCols));

	JLabel planNameLabel = new JLabel(new StringBuffer("<html><font size=3>" +
						 "<strong>").append(planName).append(":</strong>").toString(), 4);

	totalPanel.add(planNameLabel, "1,0");
	// top label shows pricing rate
	ArrayList pricingData = null;

	// pricingData is set only in the middle branch, and the total block below reads it only for
	// the same plan codes.
	if (PLAN_CODE_1.equals(plan))
	{
	    JLabel planLabel = new JLabel(
		"<html><font size=3><strong>5 cents/image</strong>");
	    totalPanel.add(planLabel, "3,0");
	}
	else if (PLAN_CODE_2.equals(plan) || PLAN_CODE_7.equals(plan) ||
		 PLAN_CODE_5.equals(plan) || PLAN_CODE_6.equals(plan))
	{
	    try
	    {
		pricingData = controller.getPlanFees();

		JLabel planLabel = new JLabel(
		    new StringBuffer("<html><font size=3><strong>$").append((String)
							  pricingData.get(0)).append("</strong>").toString());
		totalPanel.add(planLabel, "3,0");
	    }
	    catch (Exception e)
	    {
		JLabel planLabel = new JLabel(
		    "<html><font size=3><strong>Unknown</strong>");
		totalPanel.add(planLabel, "3,0");

	    }
	}
	else // any other plan shows $0.00
	{
	    JLabel planLabel = new JLabel(
		"<html><font size=3><strong>$0.00</strong>");
	    totalPanel.add(planLabel, "3,0");
	}

	// check if plan is subscription plan. if so, print prorated total
	String strMonth = null;
	String[] listOfMonths = {"January", "February", "March", "April",
				 "May", "June", "July", "August", "September", "October",
				 "November", "December"};
	String totalStringHTML = null;

	if (PLAN_CODE_2.equals(plan) || PLAN_CODE_7.equals(plan) ||
	    PLAN_CODE_5.equals(plan) || PLAN_CODE_6.equals(plan))
	{
	    // Calendar.MONTH is zero-based, so it indexes the array directly: 0 is January and 11 is
	    // December.
	    strMonth = listOfMonths[cal.get(Calendar.MONTH)];

	    totalStringHTML = new StringBuffer(
		"<html><font size=3><strong>Total (prorated for ").append(strMonth).append("):</strong>").toString();
	}
	else // shows only Total:
	    totalStringHTML = "<html><font size=3><strong>Total:</strong>";
	JLabel totalLabel = new JLabel(totalStringHTML, 4);
	totalPanel.add(totalLabel, "1,2");

	// show the dollar amount
	// show $0.00 if plan is per image or package pricing.
	JLabel totalDollarLabel = null;
	if (PLAN_CODE_2.equals(plan) || PLAN_CODE_7.equals(plan) ||
	    PLAN_CODE_5.equals(plan) || PLAN_CODE_6.equals(plan))
	{
	    try
	    {
		totalDollarLabel = new JLabel(
		    new StringBuffer("<html><font size=3><strong>$").
		    append(pricingData.get(1)).append("</strong>").toString());
		// The prorated fee, not the monthly one, becomes the stored BillingAmount; per-image and
		// other plans store 0.00 instead.
		controller.setBillingAmount((String) pricingData.get(1));
		totalPanel.add(totalDollarLabel, "3,2");
	    }
	    catch (Exception e)
	    {
		totalDollarLabel = new JLabel(
		    "<html><font size=3><strong>Unknown</strong>");
		totalPanel.add(totalDollarLabel, "3,2");
	    }
	}
	else
	{
	    totalDollarLabel = new JLabel(
		"<html><font size=3><strong>$0.00</strong>");
	    controller.setBillingAmount("0.00");
	    totalPanel.add(totalDollarLabel, "3,2");
	}
	totalPanel.add(new JLabel(
	    "<html><font size=3>Secure Connection (256-bit encryption)",
	    ResourceLoader.loadImageIcon("security_lock.gif"), 0), "0,4,4,4");

	panel.add(totalPanel, "1,7,3,7");

	double buttonCols[][] = {{TableLayout.PREFERRED, TableLayout.FILL,
				  TableLayout.PREFERRED},
				 {TableLayout.PREFERRED}};
	JPanel buttonPanel = new JPanel(new TableLayout(buttonCols));
	// Action commands, not button references, tie these buttons to actionPerformed.
	JButton backButton = new JButton(
	    "<html><font size=4>&lt;&nbsp;Back");
	backButton.addActionListener(this);
	backButton.setActionCommand("backbutton");
	buttonPanel.add(backButton, "0,0");

	JButton finishButton = new JButton(
	    "<html><font size=4>Submit Securely >");
	finishButton.addActionListener(this);
	finishButton.setActionCommand("billinginfosubmitted");
	buttonPanel.add(finishButton, "2,0");
	panel.add(buttonPanel, "1,9,3,9");
	return panel;
    }

    /**
     * Submit goes to validateAndSubmit and Back goes to goBack; a null or unknown command is
     * ignored.
     */
    public void actionPerformed(ActionEvent e)
    {
	String eventCommand = e.getActionCommand();
	if (eventCommand == null)
	{
	    return;
	}

	if (eventCommand.equals("billinginfosubmitted"))
	{
	    controller.validateAndSubmit(this);
	}
	else if (eventCommand.equals("backbutton"))
	{
	    controller.goBack();
	}
    }
}
