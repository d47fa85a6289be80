/*
 * Runs the billing step of an account signup. It reads plan data and attributes from the shared
 * AccountData, copies the card fields of a BillingInfoPanel into it, and reports the user's choice
 * to one listener. Every outcome is sent as a "change_credit_card" property change whose old value
 * is "operation_status_none" and whose new value is "operation_continue", "operation_goback" or
 * "operation_cancelled". Because old and new always differ, PropertyChangeSupport always delivers
 * the event. The panel calls back here for its plan name, fees and billing amount while it is
 * being built, so the AccountData must hold the chosen plan before the panel is created.
 */
package com.torberel.utils.account;

import com.torberel.utils.SwingUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

public class BillingController
{
    // next component to listen to a property change on this panel.
    // this property change is a change in credit card info.
    PropertyChangeListener listener = null;
    PropertyChangeSupport changeSupport = null;
    private AccountData settings = null;

    public BillingController(PropertyChangeListener propertyChangeListener,
			     AccountData settings)
    {
	listener = propertyChangeListener;
	this.settings = settings;
	changeSupport = new PropertyChangeSupport(this);
	// The listener is registered only for "change_credit_card", and no other property is ever
	// fired here.
	changeSupport.addPropertyChangeListener("change_credit_card", listener);
    }

    /**
     * Saves the card fields first, so even a rejected number is stored. It then accepts only text
     * made wholly of digits with exactly 16 of them. For example "4111 1111 1111 1111" contains
     * spaces and is refused, and an empty field has 0 digits and is refused too.
     */
    protected void validateAndSubmit(BillingInfoPanel panel)
    {
	saveCardFields(panel);
	char[] carr = panel.cardNumberField.getText().toCharArray();
	int numDig = 0;
	boolean notOnlyNum = false;
	for (int i = 0; i < carr.length; i++)
	{
	    if (!(Character.isDigit(carr[i])))
	    {
		notOnlyNum = true;
	    }
	    else
	    {
		numDig++;
	    }
	}

	if (notOnlyNum == false && numDig == 16)
	    // next page
	    changeSupport.firePropertyChange("change_credit_card",
					     "operation_status_none", "operation_continue");
	else
	{
	    SwingUtils.showMessageLater(panel.owner,
					"<html>Please enter a valid credit card number,<p>" +
					"excluding spaces and dashes.",
					"Enter VALID credit card number", JOptionPane.WARNING_MESSAGE);
	}
    }

    /**
     * Returns a two-element list [monthly, prorated] taken from the chosen plan's map in the extra
     * data. If the plan code is absent or either fee is null, it returns ["0.00", "0.00"] instead.
     */
    protected ArrayList getPlanFees()
    {
	// monthly and prorated fee of the chosen plan
	String chosenPlanCode = getChosenPlan();
	HashMap planData = settings.getExtraData();
	ArrayList<String> feeList = new ArrayList<String>();

	if (planData.containsKey(chosenPlanCode))
	{
	    String monthly = (String) ((HashMap) planData.get(chosenPlanCode)).
		get("monthly_fee");
	    String prorated = (String) ((HashMap) planData.get(chosenPlanCode)).
		get("prorated_fee");
	    if (monthly != null && prorated != null)
	    {
		feeList.add(0, monthly);
		feeList.add(1, prorated);
		return feeList;
	    }
	}
	// if error condition occurs...
	feeList.add(0, "0.00");
	feeList.add(1, "0.00");
	return feeList;
    }

    protected String getPlanName()
    {
	// name of the chosen plan
	String chosenPlanCode = getChosenPlan();
	HashMap planData = settings.getExtraData();

	if (planData.containsKey(chosenPlanCode))
	{
	    String name = ((String) ((HashMap) planData.
				     get(chosenPlanCode)).get("plan_name"));
	    return name;
	}
	return null;
    }

    protected void goBack()
    {
	changeSupport.firePropertyChange("change_credit_card",
					 "operation_status_none", "operation_goback");
    }

    /**
     * Turns a missing attribute into "", so callers can compare it or look it up without a null
     * check.
     */
    protected String getChosenPlan()
    {
	String plan = settings.getAttribute("ChosenBillingPlan");
	if (plan == null || "".equals(plan))
	    return "";
	else
	    return plan;
    }

    protected void setBillingAmount(String amount)
    {
	settings.putAttribute("BillingAmount", amount);
    }

    private void saveCardFields(BillingInfoPanel panel)
    {
	settings.putAttribute("CCCardType", (String)
			      panel.cardTypeBox.getSelectedItem());
	settings.putAttribute("CCNum", panel.cardNumberField.getText());
	settings.putAttribute("CCExpirationMonth", (String)
			      panel.expirationMonthBox.getSelectedItem());
	settings.putAttribute("CCExpirationYear", (String)
			      panel.expirationYearBox.getSelectedItem());
    }

    protected void cancel()
    {
	// cancel billing panel.
	changeSupport.firePropertyChange("change_credit_card",
					 "operation_status_none", "operation_cancelled");
    }
}
