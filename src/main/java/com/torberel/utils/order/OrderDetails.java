/*
 * Holds one order's customer contact, shipping and billing addresses, notes, output file, flags
 * and product lines as plain mutable fields, each read and written through its own getter and
 * setter. Most string getters turn null into an empty string, so callers can use the result
 * without a null check; getAttributes, getItems and getOutputFile can still return null. Nothing
 * is validated or copied: setters keep exactly the values they receive, and the collection getters
 * return the live lists and map.
 */
package com.torberel.utils.order;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JToolBar;

public class OrderDetails
{
    private Map attributes = null;
    private ArrayList items = null;
    private String orderNumber = null;
    private String customerName = null;
    private String customerEmail = null;
    private String customerPhone = null;
    private String shippingAddress = null;
    private String billingAddress = null;
    private boolean expedited = false;
    /**
     * Starts at 700 ms, and setPollIntervalMillis stores any long it is given, including zero or
     * negative values.
     */
    private long pollIntervalMillis = 700;
    private String notes = null;
    private File outputFile = null;
	private String description = null;
	private JToolBar toolBar = null;
	/**
	 * This is the only collection created up front, so getProductLines and getProductLineCount
	 * work on a new object, while items and attributes stay null until they are set.
	 */
	private ArrayList productLines = new ArrayList();
	
	public Map getAttributes()
	{
		return attributes;
		
	}

	/**
	 * Keeps the caller's list itself, so any change the caller makes to it later shows through
	 * getItems.
	 */
	public void setItems(ArrayList exists)
	{
		this.items = exists;
		
		
	}

	public ArrayList getItems()
	{
		return items;
		
	}

	public void setAttributes(HashMap attributes)
	{
		this.attributes = attributes;
	}

    public void setExpedited( boolean ex)
    {
    		expedited = ex;
    }

    public boolean isExpedited()
    {
    		return expedited;
    }

	public void setOrderNumber(String s)
	{
		orderNumber = s;
	}

	public String getOrderNumber()
	{
		return orderNumber == null ? "" : orderNumber;
	}

	public void setCustomerName(String s)
	{
		customerName = s;		
	}

	public String getCustomerName()
	{
        return customerName == null ? "" : customerName;
	}

	public void setCustomerEmail(String s)
	{
		customerEmail = s;
		
	}

	public String getCustomerEmail()
	{
        return customerEmail == null ? "" : customerEmail;
	}

	public void setCustomerPhone(String s)
	{
		customerPhone = s;	
	}

	public String getCustomerPhone()
	{
        return customerPhone == null ? "" : customerPhone;
	}

	public void setDescription(String s)
	{
		description = s;
	}

	public String getDescription()
	{
		return description == null ? "" : description;
	}

	public void setShippingAddress(String s)
	{
		shippingAddress = s;	
	}

	public String getShippingAddress()
	{
		return shippingAddress == null ? "" : shippingAddress;		
	}

	public void setOutputFile(File file)
	{
		outputFile = file;
	}

	public File getOutputFile()
	{
		return outputFile;
	}

	public void setBillingAddress(String s)
	{
		billingAddress = s;
	}

	public String getBillingAddress()
	{
		return billingAddress == null ? "" : billingAddress;	
	}

	public void setPollIntervalMillis(long l)
	{
		pollIntervalMillis = l;
		
	}

	public long getPollIntervalMillis()
	{
        return( pollIntervalMillis);
	}
	
	/**
	 * Each product line is itself a list, added as given; adding the same list twice counts it
	 * twice in getProductLineCount.
	 */
	public void addProductLine(ArrayList child)
	{
		productLines.add(child);
	}

	public void clearProductLines()
	{
		productLines.clear();
	}

	public ArrayList getProductLines()
	{
		return productLines;
	}

	public int getProductLineCount()
	{
		return productLines.size();
	}
	
	/**
	 * Once an attributes map is present, getNotes replaces this value on every call; a map with no
	 * "Notes" entry sets it to null, so getNotes then returns "".
	 */
	public void setNotes(String notes2)
	{
		notes = notes2;
	}

	/**
	 * Reads the notes from the "Notes" attribute when attributes are set, replacing any value set before.
	 */
	public String getNotes()
	{
		// After the no-argument constructor attributes is null, so the lookup is skipped.
		if (attributes != null)
			notes = (String) attributes.get("Notes");
		return notes == null ? "" : notes;
	}
	/**
	 * Holds the given map as is, so a later change to the map shows through getNotes and
	 * getAttributes.
	 */
	public OrderDetails(Map attributes2) 
	{
		this.attributes = attributes2;
	}
	public OrderDetails()
	{
		
	}

}
