/*
 * Holds one named section of preference values keyed by string, beside a map of defaults that
 * subclasses fill in initDefaults while the object is being built. Subclasses parse XML in
 * readElement, usually through readValue or readValueAndStore, which convert child text with the
 * target class's static valueOf(String) and fall back to the default. save writes every current
 * value as a child element under an element named by getSectionName. A modified flag is set by
 * setValue when a value changes and is cleared after load and after save.
 */
package com.torberel.client.album.flush.prefs;

import com.torberel.utils.XmlUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PrefsNode {

	private Map values = new TreeMap();
	private Map defaults = new TreeMap();
	private boolean modified = false;
	
	public PrefsNode() {
		// Runs before subclass field initializers, so an override cannot rely on the subclass's
		// own fields.
		initDefaults();
	}
	
	public abstract String getSectionName();
	
	//
	// All preferences should have their default values set.
	//
	public final void applyDefaults() {
		// Overwrites any current value for every key that has a default, and leaves the modified
		// flag as it is.
		for (Iterator it = defaults.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			values.put(entry.getKey(), entry.getValue());
		}
	}
	
	protected abstract void initDefaults();
	
	protected final void putDefault(String key, Object def) {
		defaults.put(key, def);
	}
	
	public final void load(Element node) {
		readElement(node);
		setModified(false);
	}
	
	protected abstract void readElement(Element node);
	
	protected final Object readValue(Element node, String key, Class valueClass) {
		Object retVal = null;
		String s = XmlUtils.getChildText(node, key);
		
		// Missing or empty text skips conversion and takes the default.
		if (s != null && !s.equals("")) {
			try {
				// For Integer.class and text "12" this calls Integer.valueOf("12") and gives 12;
				// for "abc" the NumberFormatException arrives wrapped in
				// InvocationTargetException, is printed, and the default is used instead.
				retVal = valueClass.getMethod("valueOf", new Class[] { String.class }).invoke(null, new String[] { s });
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
		
		if (retVal == null) {
			retVal = defaults.get(key);
		}
		
		return retVal;
	}

	protected final Object readValueAndStore(Element node, String key, Class valueClass, boolean store) {
		Object retVal = readValue(node, key, valueClass);
		
		if (store) {
			this.values.put(key, retVal);	
		}
		
		return retVal;
	}	
	
	public final void save(Document document, Element parent) {
		Element node = document.createElement(this.getSectionName());
		
		// TreeMap iteration writes the child elements in sorted key order.
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry)it.next();
			Element valueChild = 
				XmlUtils.createTextElement(document, String.valueOf(entry.getKey()), entry.getValue());
			node.appendChild(valueChild);
		}
		
		parent.appendChild(node);
		setModified(false);
	}

	public final boolean hasValue(String key) {
		return values.containsKey(key);
	}
	
	public final Object getValue(String key) {
		return values.get(key);
	}
	
	public final void setValue(String key, Object value) {
		Object oldValue = values.put(key, value);
		// Storing a value equal to the old one leaves the modified flag unchanged.
		if (!value.equals(oldValue)) {
			setModified(true);
		}
	}
	
	/**
	 * Returns the live map itself, so changes made through it skip the modified flag.
	 */
	protected Map getValues() {
		return values;
	}

	protected void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public boolean isModified() {
		return modified;
	}
}
