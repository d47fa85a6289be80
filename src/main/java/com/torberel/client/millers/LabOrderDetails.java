/*
 * Holds one lab order's unique id, order id, lab address, lab port and option list on top of the
 * inherited order details; all five start out null and are filled in through the setters.
 */
package com.torberel.client.millers;

import com.torberel.utils.order.OrderDetails;

import java.util.ArrayList;
import java.util.Map;

public class LabOrderDetails extends OrderDetails {
	/**the unique order id*/
	private String uniqueId = null;
	/**the order id associated with the details*/
	private String orderId = null;
	
	/**the lab's port*/
	private String port = null;
	/**the lab's address*/
	private String address = null;

	/**
	 * Stored by reference as given, so getOptions returns the same list instance, or null if
	 * setOptions was never called.
	 */
	private ArrayList options = null;
	
	/**
	 * Only the superclass uses the map; the lab-specific fields here stay null until their setters
	 * run.
	 */
	public LabOrderDetails(Map detailsNodes) {
		super(detailsNodes);
	}
	
	public LabOrderDetails() {
		super();
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getAddress() {
		// A null address comes back as an empty string; getUniqueId and getOrderId, by contrast,
		// return null when unset.
		return (this.address == null ? "" : this.address);
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	
	public String getPort() {
		return (this.port == null ? "" : this.port);
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getOrderId() {
		return this.orderId;
	}
	
	public void setOptions(ArrayList options) {
		this.options = options;
	}
	
	public ArrayList getOptions() {
		return this.options;
	}
}
