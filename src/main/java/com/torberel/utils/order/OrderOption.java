/*
 * Describes one order option, such as a service with a price, grouping, exclusivity and size
 * rules, and builds it from an XML service element. fromElement reads each setting from a named
 * child of the element and collects the text of every exclusive-id and size element below it. It
 * then passes all the values to the full constructor. The getters expose the result, and
 * createView wraps the option in an OrderOption2. Only selected is public, so callers can change
 * it; no shown method changes the other fields after construction.
 */
package com.torberel.utils.order;

import com.torberel.client.OrderProcessor;
import com.torberel.utils.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrderOption {

	public static final String BUTTON_GROUP = "button-group";
	public static final String UNSELECTABLE_BUTTON_GROUP = "unselectable-button-group";
	public static final String DESCRIPTION = "description";
	public static final String EXCLUSIVE_ID = "exclusive-id";
	public static final String PRICE = "price";
	public static final String ID = "id";
	public static final String INITIALLY_SELECTED = "initially-selected";
	public static final String MUTUALLY_EXCLUSIVE_TO = "mutually-exclusive-to";
	public static final String EXCLUDE_SIZE = "exclude-size";
	public static final String INCLUDE_SIZE = "include-size";
	public static final String SIZE = "size";
	/**
	 * Unlike the tag names above, this is a value: a size text equal to it makes fromElement
	 * disable the order level and empty the size list.
	 */
	public static final String ORDER_LEVEL_ONLY_MARKER = "ORDER_LEVEL_ONLY";
	public static final String GROUP = "group";
	public static final String SIZE_LEVEL_ONLY = "size-level-only";
	public static final String DISABLED_ON_SIZE_LEVEL = "disabled-on-size-level";
	public static final String OFFERED_ON_CROP_LEVEL = "offered-on-crop-level";
	public static final String MASTER_PAPER_TYPE = "master-paper-type";
	public static final String PAPER_TYPE = "paper-type";
	public static final String ACTION = "action";	
	public static final String PRINT_LEVEL_ONLY = "print-level-only";
	
		
	/**
	 * These lists hold the text of each exclusive-id and size element in document order; both stay
	 * null when the two-argument constructor is used.
	 */
	protected ArrayList exclusiveIds = null;
	protected ArrayList sizes = null;
	protected String description = null;
	private String id = null;
	private int buttonGroup = 0;
	private double price = 0.0;
	/**
	 * Starts true; fromElement sets it to false only when a size carries ORDER_LEVEL_ONLY_MARKER.
	 */
	private boolean orderLevelEnabled = true;
	/**
	 * Public, so callers can change the selection directly; fromElement seeds it from the
	 * initially-selected child.
	 */
	public boolean selected = false;
	private int unselectableButtonGroup = 0;
	private String group = null;
	private boolean sizeLevelOnly = false;
	private boolean disabledOnSizeLevel = false;
	private boolean offeredOnCropLevel = false;
	private boolean paperType = false;
	private boolean masterPaperType = false;
	private boolean printLevelOnly = false;
	
	private String action = null;

	public OrderOption(String description, String id, int buttonGroup,
			double price, boolean selected, ArrayList exclusiveIds,
			ArrayList sizes, boolean orderLevelEnabled, String group,
			String action, int unselectableButtonGroup, boolean sizeLevelOnly,
			boolean disabledOnSizeLevel, boolean offeredOnCropLevel,
			boolean paperType, boolean masterPaperType, boolean printLevelOnly) {
		this.description = description;
		this.id = id;
		this.price = price;
		this.buttonGroup = buttonGroup;
		this.selected = selected;
		this.sizes = sizes;
		this.exclusiveIds = exclusiveIds;
		this.orderLevelEnabled = orderLevelEnabled;
		this.group = group;
		// A missing action is stored as an empty string, so getAction never returns null after
		// this constructor; the two-argument constructor leaves it null.
		this.action = (action == null) ? "" : action;
		this.unselectableButtonGroup = unselectableButtonGroup;
		this.sizeLevelOnly = sizeLevelOnly;
		this.disabledOnSizeLevel = disabledOnSizeLevel;
		this.offeredOnCropLevel = offeredOnCropLevel;
		this.paperType = paperType;
		this.masterPaperType = masterPaperType;
		this.printLevelOnly = printLevelOnly;
	}

	/**
	 * Every other field keeps its declared default: null lists, group and action, zero button
	 * groups and price, orderLevelEnabled true and every other flag false.
	 */
	public OrderOption(String description, String id) {
		this.description = description;
		this.id = id;
	}

	public boolean isOfferedOnCropLevel() {
		return offeredOnCropLevel;
	}

	public boolean isDisabledOnSizeLevel() {
		return disabledOnSizeLevel;
	}

	public boolean isPaperType() {
		return paperType;
	}

	public boolean isMasterPaperType() {
		return this.masterPaperType;
	}

	public boolean isSizeLevelOnly() {
		return this.sizeLevelOnly;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Returns the stored list itself, so a caller's change to it alters this option.
	 */
	public ArrayList getExclusiveIds() {
		return exclusiveIds;
	}

	public ArrayList getSizes() {
		return sizes;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Returns the description alone, which can be null.
	 */
	public String toString() {
		return description;
	}

	public int getButtonGroup() {
		return buttonGroup;
	}

	public int getUnselectableButtonGroup() {
		return this.unselectableButtonGroup;
	}

	public String getGroup() {
		return group;
	}

	public double getPrice() {
		return price;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isOrderLevelEnabled() {
		return orderLevelEnabled;
	}
	
	public boolean isPrintLevelOnly()
	{
		return printLevelOnly;
	}

	/**
	 * Each call builds a new OrderOption2 around this option.
	 */
	public OrderOption2 createView(OrderOption2.ServiceDisplay serviceDisplay,
			OrderProcessor client) {
		return new OrderOption2(this, serviceDisplay, client);
	}

	/**
	 * True only for a description exactly equal to "SEPERATOR", with case mattering; a null
	 * description gives false.
	 */
	public boolean isSeparator() {
		return "SEPERATOR".equals(description);
	}

	/**
	 * Missing numeric children default to zero. Present text that is not a number makes
	 * Integer.parseInt or Double.parseDouble throw NumberFormatException. Missing text children
	 * stay null.
	 */
	public static OrderOption fromElement(Element serviceElement) {
		String value = XmlUtils.getChildText(serviceElement, BUTTON_GROUP);
		int buttonGroup = (value == null) ? 0 : Integer.parseInt(value);

		value = XmlUtils.getChildText(serviceElement, UNSELECTABLE_BUTTON_GROUP);
		int unselectableButtonGroup = (value == null) ? 0 : Integer
				.parseInt(value);

		value = XmlUtils.getChildText(serviceElement, PRICE);
		double price = (value == null) ? 0.0 : Double.parseDouble(value);

		value = XmlUtils.getChildText(serviceElement, DESCRIPTION);
		String description = value;

		value = XmlUtils.getChildText(serviceElement, ID);
		String id = value;

		value = XmlUtils.getChildText(serviceElement, GROUP);
		String group = value;

		value = XmlUtils.getChildText(serviceElement, ACTION);
		String action = value;

		// Each flag is true only when the child text is "true" in any letter case; a missing child
		// or other text such as "yes" gives false.
		boolean selectable = "true".equalsIgnoreCase(XmlUtils.getChildText(
				serviceElement, INITIALLY_SELECTED));

		boolean sizeLevelOnly = "true".equalsIgnoreCase(XmlUtils.getChildText(
				serviceElement, SIZE_LEVEL_ONLY));

		boolean disabledOnSizeLevel = "true".equalsIgnoreCase(XmlUtils
				.getChildText(serviceElement, DISABLED_ON_SIZE_LEVEL));

		boolean offeredOnCropLevel = "true".equalsIgnoreCase(XmlUtils
				.getChildText(serviceElement, OFFERED_ON_CROP_LEVEL));

		boolean paperType = "true".equalsIgnoreCase(XmlUtils.getChildText(
				serviceElement, PAPER_TYPE));

		boolean masterPaperType = "true".equalsIgnoreCase(XmlUtils.getChildText(
				serviceElement, MASTER_PAPER_TYPE));
		boolean printLevelOnly = "true".equalsIgnoreCase(XmlUtils.getChildText(
				serviceElement, PRINT_LEVEL_ONLY));

		ArrayList exclusiveIdsIn = collectExclusiveIds(serviceElement);

		// If any size text is the marker, the whole size list is replaced by an empty one: sizes
		// "4x6" and ORDER_LEVEL_ONLY give an option with no sizes and orderLevelEnabled false.
		ArrayList sizesIn = collectSizes(serviceElement);
		boolean orderLevelEnabled = true;
		if (sizesIn.contains(ORDER_LEVEL_ONLY_MARKER)) {
			orderLevelEnabled = false;
			sizesIn = new ArrayList();
		}

		return new OrderOption(description, id, buttonGroup, price, selectable,
				exclusiveIdsIn, sizesIn, orderLevelEnabled, group, action,
				unselectableButtonGroup, sizeLevelOnly, disabledOnSizeLevel,
				offeredOnCropLevel, paperType, masterPaperType, printLevelOnly);
	}

	/**
	 * getElementsByTagName searches all descendants, not only direct children, so an exclusive-id
	 * at any depth is collected in document order, and duplicates are kept.
	 */
	private static ArrayList collectExclusiveIds(Element service) {
		ArrayList exclusiveIds = new ArrayList();
		NodeList elements = service.getElementsByTagName(EXCLUSIVE_ID);

		int elementCount = elements.getLength();

		if (elementCount == 0)
			return exclusiveIds;

		for (int pos = 0; pos < elementCount; ++pos) {
			exclusiveIds.add(XmlUtils.getText((Element) elements.item(pos)));
		}

		return exclusiveIds;
	}

	/**
	 * Uses the same descendant search over size elements; with no size below the element it
	 * returns an empty, non-null list, which fromElement needs for its contains check.
	 */
	private static ArrayList collectSizes(Element service) {
		ArrayList sizes = new ArrayList();

		NodeList elements = service.getElementsByTagName(SIZE);

		int elementCount = elements.getLength();

		if (elementCount == 0)
			return sizes;

		for (int pos = 0; pos < elementCount; pos++) {
			sizes.add(XmlUtils.getText((Element) elements.item(pos)));
		}

		return sizes;
	}
}
