/*
 * Holds one proofing order's settings as text in a key-to-value map, and reads and writes them as
 * an XML file named after the order id. Each setter replaces one map entry. Each getter reads that
 * entry back and returns a default when it is missing, and boolean settings are kept as the text
 * "true" or "false". The file constructor parses the XML into the map and the ordered-image list,
 * while the name constructor makes a new id and saves at once. save() writes what toXmlDocument
 * builds from the getters, so a default becomes a stored value on the next save. The group, the
 * print quantity and the extra text fields exist only in memory.
 */
package com.torberel.client.proofing;

import com.torberel.client.ImageMain;
import com.torberel.client.group.ImageGroup;
import com.torberel.utils.MonthNames;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProofOrder
{
	/**
	 * Maps each setting key (one of the constants below) to its text. Every map-backed getter
	 * reads from here, and loadFromFile replaces the whole map.
	 */
	private HashMap values = new HashMap();
	/**
	 * Image names read from ordered-image elements and written back inside an ordered-images
	 * element; in this class only loading fills it.
	 */
	private ArrayList orderedImages = new ArrayList();
	private ProofOrderWizard wizard = null;
	/**
	 * Gives the saved file its name and is written as the id element. A new order takes its
	 * creation time in milliseconds; a loaded order takes the id text from its file.
	 */
	private String orderId = null;
	/**
	 * Not part of the XML; describeOrder lists images only when this is set.
	 */
	private ImageGroup group = null;
	/**
	 * Starts at 1 and, like the group, is neither saved nor loaded.
	 */
	private int printQuantity = 1;

	/**
	 * Creating an order this way writes its file at once, so wizard has to be assigned
	 * before save() runs.
	 */
	public ProofOrder(String orderName, ProofOrderWizard wizard) throws IOException, ParserConfigurationException
	{
		this.setOrderName(orderName);
		this.orderId = String.valueOf(System.currentTimeMillis());
		this.wizard = wizard;
		this.save();
	}

	/**
	 * The wizard is stored after loading, and nothing is saved here, so the file is left as it was
	 * read.
	 */
	public ProofOrder(File file, ProofOrderWizard wizard) throws IOException, ParserConfigurationException, SAXException
	{
		this.loadFromFile(file);
		this.wizard = wizard;
	}

	/**
	 * Replaces the map before reading, so no earlier setting survives, then copies the text of
	 * each known root child into it. A key whose read fails is left out, and its getter returns a
	 * default. The id is taken back out of the map, so a file with no id element leaves orderId
	 * null. Failures to parse surface as exceptions; the true result only marks success.
	 */
	private boolean loadFromFile(File file) throws IOException, ParserConfigurationException, SAXException
	{
		this.values = new HashMap();
		Document doc = XmlUtils.parseFile(file);
		storeValue(doc, ORDER_NAME);
		storeValue(doc, PROOF_BOOK_ORDER);
		storeValue(doc, ORDER_SIZE);
		storeValue(doc, ORDER_SIZE_ID);
		storeValue(doc, PORT_PAGE_SIZE);
		storeValue(doc, DROP_SHIP);
		storeValue(doc, PORT_IMAGES_PER_PAGE);
		storeValue(doc, PORT_BACKGROUND_COLOR);
		storeValue(doc, PORT_BACKGROUND_IMAGE);
		storeValue(doc, ALBUM_OPTIONS);
		storeValue(doc, PORT_PRINT_FILENAMES);
		storeValue(doc, PORT_IMAGE_BORDER);
		storeValue(doc, PORT_TYPE);
		storeValue(doc, LAST_NAME_ONE);
		storeValue(doc, LAST_NAME_TWO);
		storeValue(doc, EVENT_MONTH);
		storeValue(doc, EVENT_DAY);
		storeValue(doc, EVENT_YEAR);
		storeValue(doc, PORT_CITY);
		storeValue(doc, PORT_STATE);
		storeValue(doc, INSERT_STUDIO_LOGO);
		storeValue(doc, INSERT_FILE_NAME);
		storeValue(doc, INSERT_WATERMARK);
		storeValue(doc, LUSTRE_COATING);
		storeValue(doc, SMALL_PRINT_TEXTURE);
		storeValue(doc, DROP_SHIP_CUSTOMER_NAME);
		storeValue(doc, DROP_SHIP_ADDRESS_1);
		storeValue(doc, DROP_SHIP_ADDRESS_2);
		storeValue(doc, DROP_SHIP_CITY);
		storeValue(doc, DROP_SHIP_STATE);
		storeValue(doc, DROP_SHIP_ZIP);
		storeValue(doc, SKIP_COLOR_CORRECTION);
		storeValue(doc, ORDER_ID);
		storeValue(doc, DIGITAL_FRAME_TYPE);
		storeValue(doc, COVER_IMAGE);
		storeValue(doc, PORT_TEXT_LINE_1);
		storeValue(doc, PORT_TEXT_LINE_2);
		storeValue(doc, PORT_TEXT_LINE_3);
		storeValue(doc, CROP_IMAGES);
		this.orderId = (String) this.values.get(ORDER_ID);
		this.loadOrderedImages(doc);
		return true;
	}

	/**
	 * The lookup's exceptions are swallowed here, so one missing element does not stop the other
	 * keys from loading.
	 */
	private void storeValue(Document doc, String key)
	{
		try
		{
			String s = XmlUtils.getRootChildText(doc, key);
			this.values.put(key, s);
		}
		catch (Exception ex)
		{
			// a value that cannot be read is left unset
		}
	}

	/**
	 * Collects ordered-image elements from anywhere in the document, in document order, so the
	 * ordered-images wrapper does not need to be walked. An element whose text comes back null is
	 * skipped.
	 */
	private void loadOrderedImages(Document doc)
	{
		this.orderedImages = new ArrayList();
		NodeList list = doc.getElementsByTagName(ORDERED_IMAGE);
		for (int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if (node instanceof org.w3c.dom.Element)
			{
				String s = XmlUtils.getText((Element) node);
				if (s != null) this.orderedImages.add(s);
			}
		}
	}

	/**
	 * Returns the order name, or the placeholder from getOrderName when no name is set.
	 */
	public String toString()
	{
		return this.getOrderName();
	}

	/**
	 * Like every setter here, this replaces the one entry. Passing null leaves a null entry, which
	 * the getter treats as missing and answers with its default.
	 */
	public void setOrderName(String name)
	{
		this.values.remove(ORDER_NAME);
		this.values.put(ORDER_NAME, name);
	}

	public String getOrderName()
	{
		String value = (String) this.values.get(ORDER_NAME);
		return (value == null)? "ORDER NAME MISSING" : value;
	}

	public void setGroup(ImageGroup group)
	{
		this.group = group;
	}

	public ImageGroup getGroup()
	{
		return this.group;
	}

	public void setPrintQuantity(int printQuantity)
	{
		this.printQuantity = printQuantity;
	}

	public int getPrintQuantity()
	{
		return this.printQuantity;
	}

	/**
	 * Stored as the text true or false. The getter compares case-insensitively, so a missing entry
	 * or any other text counts as false.
	 */
	public void setProofBookOrder(boolean value)
	{
		this.values.remove(PROOF_BOOK_ORDER);
		this.values.put(PROOF_BOOK_ORDER, String.valueOf(value));
	}

	public boolean isProofBookOrder()
	{
		return "true".equalsIgnoreCase((String) this.values.get(PROOF_BOOK_ORDER));
	}

	public void setDropShip(boolean value)
	{
		this.values.remove(DROP_SHIP);
		this.values.put(DROP_SHIP, String.valueOf(value));
	}

	public boolean isDropShip()
	{
		return "true".equalsIgnoreCase((String) this.values.get(DROP_SHIP));
	}

	public void setCropImages(boolean value)
	{
		this.values.remove(CROP_IMAGES);
		this.values.put(CROP_IMAGES, String.valueOf(value));
	}

	public boolean isCropImages()
	{
		return "true".equalsIgnoreCase((String) this.values.get(CROP_IMAGES));
	}

	public void setSkipColorCorrection(boolean value)
	{
		this.values.remove(SKIP_COLOR_CORRECTION);
		this.values.put(SKIP_COLOR_CORRECTION, String.valueOf(value));
	}

	public boolean isSkipColorCorrection()
	{
		return "true".equalsIgnoreCase((String) this.values.get(SKIP_COLOR_CORRECTION));
	}

	public void setOrderSize(String value)
	{
		this.values.remove(ORDER_SIZE);
		this.values.put(ORDER_SIZE, value);
	}

	/**
	 * With size defaults on, a missing size reads as "4x5". With them off, a missing size returns
	 * null, and toXmlDocument passes that null on.
	 */
	public String getOrderSize()
	{
		String value = (String) this.values.get(ORDER_SIZE);
		if (ImageMain.instance.useSizeDefaults) return (value == null)? "4x5" : value;
		return (value == null)? null: value;
	}

	public void setOrderSizeId(String value)
	{
		this.values.remove(ORDER_SIZE_ID);
		this.values.put(ORDER_SIZE_ID, value);
	}

	public String getOrderSizeId()
	{
		return (String) this.values.get(ORDER_SIZE_ID);
	}

	public void setPortPageSize(String value)
	{
		this.values.remove(PORT_PAGE_SIZE);
		this.values.put(PORT_PAGE_SIZE, value);
	}

	/**
	 * Same pattern as getOrderSize, with "8x10" as the default page size.
	 */
	public String getPortPageSize()
	{
		String value = (String) this.values.get(PORT_PAGE_SIZE);
		if (ImageMain.instance.useSizeDefaults) return (value == null)? "8x10" : value;
		return (value == null)? null: value;
	}

	public void setImagesPerPage(String value)
	{
		this.values.remove(PORT_IMAGES_PER_PAGE);
		this.values.put(PORT_IMAGES_PER_PAGE, value);
	}

	/**
	 * Both branches fall back to "6", so the size-defaults setting makes no difference to this
	 * value.
	 */
	public String getImagesPerPage()
	{
		String value = (String) this.values.get(PORT_IMAGES_PER_PAGE);
		if (ImageMain.instance.useSizeDefaults) return (value == null)? "6" : value;
		return (value == null)? "6": value;
	}

	public void setBackgroundColor(String value)
	{
		this.values.remove(PORT_BACKGROUND_COLOR);
		this.values.put(PORT_BACKGROUND_COLOR, value);
	}

	/**
	 * Returns "Black" when unset, whichever way size defaults are set.
	 */
	public String getBackgroundColor()
	{
		String value = (String) this.values.get(PORT_BACKGROUND_COLOR);
		if (ImageMain.instance.useSizeDefaults) return (value == null)? "Black" : value;
		return (value == null)? "Black": value;
	}

	public void setPrintFilenames(boolean value)
	{
		this.values.remove(PORT_PRINT_FILENAMES);
		this.values.put(PORT_PRINT_FILENAMES, String.valueOf(value));
	}

	public boolean isPrintFilenames()
	{
		return "true".equalsIgnoreCase((String) this.values.get(PORT_PRINT_FILENAMES));
	}
	
	/**
	 * A case-sensitive substring search of the album options text. The default "Proof Sheets Only"
	 * contains none of the four words tested by this method and its three siblings, so all of them
	 * return false until options are set. Options such as "Insert, Spiral" make this method and
	 * hasSpiralBinding both true.
	 */
	public boolean hasInsertOption()
	{
		boolean returnValue = false;
		int theIndex = this.getAlbumOptions().indexOf("Insert");
		if (theIndex != -1)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Same substring test as hasInsertOption, for the Eurohyde word.
	 */
	public boolean hasEurohydeOption()
	{
		boolean returnValue = false;
		int theIndex = this.getAlbumOptions().indexOf("Eurohyde");
		if (theIndex != -1)
		{
			returnValue = true;
		}
		return returnValue;
	}

	public void setBackgroundImage(String value)
	{
		this.values.remove(PORT_BACKGROUND_IMAGE);
		this.values.put(PORT_BACKGROUND_IMAGE, value);
	}

	/**
	 * Returns empty text rather than null when unset, so callers and the XML always get a string.
	 */
	public String getBackgroundImage()
	{
		String value = (String) this.values.get(PORT_BACKGROUND_IMAGE);
		return (value == null)? "": value;
	}

	public void setCoverImage(String value)
	{
		this.values.remove(COVER_IMAGE);
		this.values.put(COVER_IMAGE, value);
	}

	public String getCoverImage()
	{
		String value = (String) this.values.get(COVER_IMAGE);
		return (value == null)? "": value;
	}

	public void setAlbumOptions(String value)
	{
		this.values.remove(ALBUM_OPTIONS);
		this.values.put(ALBUM_OPTIONS, value);
	}

	/**
	 * Returns "Proof Sheets Only" when unset in either mode, which is also the text the four
	 * option tests search.
	 */
	public String getAlbumOptions()
	{
		String value = (String) this.values.get(ALBUM_OPTIONS);
		if (ImageMain.instance.useSizeDefaults) return (value == null)? "Proof Sheets Only" : value;
		return (value == null)? "Proof Sheets Only": value;
	}
	
	/**
	 * Same case-sensitive substring test, for the word Spiral.
	 */
	public boolean hasSpiralBinding()
	{
		boolean returnValue = false;
		int theIndex = this.getAlbumOptions().indexOf("Spiral");
		if (theIndex != -1)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * Same case-sensitive substring test, for the word Slip.
	 */
	public boolean hasSlipBinding()
	{
		boolean returnValue = false;
		int theIndex = this.getAlbumOptions().indexOf("Slip");
		if (theIndex != -1)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	public void setPortType(String value)
	{
		this.values.remove(PORT_TYPE);
		this.values.put(PORT_TYPE, value);
	}

	/**
	 * Returns "Wedding" when unset in either mode.
	 */
	public String getPortType()
	{
		String value = (String) this.values.get(PORT_TYPE);
		if (ImageMain.instance.useSizeDefaults) return (value == null)? "Wedding" : value;
		return (value == null)? "Wedding": value;
	}

	public void setLastNameOne(String value)
	{
		this.values.remove(LAST_NAME_ONE);
		this.values.put(LAST_NAME_ONE, value);
	}

	public String getLastNameOne()
	{
		String value = (String) this.values.get(LAST_NAME_ONE);
		return (value == null)? "": value;
	}

	public void setLastNameTwo(String value)
	{
		this.values.remove(LAST_NAME_TWO);
		this.values.put(LAST_NAME_TWO, value);
	}

	public String getLastNameTwo()
	{
		String value = (String) this.values.get(LAST_NAME_TWO);
		return (value == null)? "": value;
	}

	public void setEventMonth(String value)
	{
		this.values.remove(EVENT_MONTH);
		this.values.put(EVENT_MONTH, value);
	}

	/**
	 * An unset month reads as the word Month, and toXmlDocument saves that word as the value; day
	 * and year below behave the same way.
	 */
	public String getEventMonth()
	{
		String value = (String) this.values.get(EVENT_MONTH);
		return (value == null)? "Month": value;
	}

	public void setEventDay(String value)
	{
		this.values.remove(EVENT_DAY);
		this.values.put(EVENT_DAY, value);
	}

	public String getEventDay()
	{
		String value = (String) this.values.get(EVENT_DAY);
		return (value == null)? "Day": value;
	}

	public void setEventYear(String value)
	{
		this.values.remove(EVENT_YEAR);
		this.values.put(EVENT_YEAR, value);
	}

	public String getEventYear()
	{
		String value = (String) this.values.get(EVENT_YEAR);
		return (value == null)? "Year": value;
	}

	
	/**
	 * Builds month/day/year, using the month's zero-based position in MonthNames.getMonths(),
	 * matched by exact, case-sensitive equality. With the month at position 3, day "7" and no year
	 * set, the result is "3/7/Year". When no entry matches, as with the default "Month" unless the
	 * array holds that word, the month and its slash are left out, giving for example "7/Year".
	 */
	public String getEventDateCode()
	{
		String retString = "";
		String [] months = MonthNames.getMonths();
		String currentMonth = this.getEventMonth();
		for (int i=0; i < months.length; i++)
		{
			if (months[i].equals(currentMonth))
			{
				retString = retString + String.valueOf(i) + "/";
				// Stops at the first match, so a name listed twice uses its earlier position.
				break;
			}
		}
		retString = retString + this.getEventDay() + "/";
		retString = retString + this.getEventYear();
		return retString;
	}
	
	public void setPortCity(String value)
	{
		this.values.remove(PORT_CITY);
		this.values.put(PORT_CITY, value);
	}

	public String getPortCity()
	{
		String value = (String) this.values.get(PORT_CITY);
		return (value == null)? "": value;
	}

	public void setPortState(String value)
	{
		this.values.remove(PORT_STATE);
		this.values.put(PORT_STATE, value);
	}

	public String getPortState()
	{
		String value = (String) this.values.get(PORT_STATE);
		return (value == null)? "": value;
	}

	public void setPortTextLine1(String value)
	{
		this.values.remove(PORT_TEXT_LINE_1);
		this.values.put(PORT_TEXT_LINE_1, value);
	}

	public String getPortTextLine1()
	{
		String value = (String) this.values.get(PORT_TEXT_LINE_1);
		return (value == null)? "": value;
	}

	public void setPortTextLine2(String value)
	{
		this.values.remove(PORT_TEXT_LINE_2);
		this.values.put(PORT_TEXT_LINE_2, value);
	}

	public String getPortTextLine2()
	{
		String value = (String) this.values.get(PORT_TEXT_LINE_2);
		return (value == null)? "": value;
	}

	public void setPortTextLine3(String value)
	{
		this.values.remove(PORT_TEXT_LINE_3);
		this.values.put(PORT_TEXT_LINE_3, value);
	}

	public String getPortTextLine3()
	{
		String value = (String) this.values.get(PORT_TEXT_LINE_3);
		return (value == null)? "": value;
	}

	public void setCustomerName(String value)
	{
		this.values.remove(DROP_SHIP_CUSTOMER_NAME);
		this.values.put(DROP_SHIP_CUSTOMER_NAME, value);
	}

	public String getCustomerName()
	{
		String value = (String) this.values.get(DROP_SHIP_CUSTOMER_NAME);
		return (value == null)? "": value;
	}

	public void setDsAddress1(String value)
	{
		this.values.remove(DROP_SHIP_ADDRESS_1);
		this.values.put(DROP_SHIP_ADDRESS_1, value);
	}

	public String getDsAddress1()
	{
		String value = (String) this.values.get(DROP_SHIP_ADDRESS_1);
		return (value == null)? "": value;
	}

	public void setDsAddress2(String value)
	{
		this.values.remove(DROP_SHIP_ADDRESS_2);
		this.values.put(DROP_SHIP_ADDRESS_2, value);
	}

	public String getDsAddress2()
	{
		String value = (String) this.values.get(DROP_SHIP_ADDRESS_2);
		return (value == null)? "": value;
	}

	public void setDsCity(String value)
	{
		this.values.remove(DROP_SHIP_CITY);
		this.values.put(DROP_SHIP_CITY, value);
	}

	public String getDsCity()
	{
		String value = (String) this.values.get(DROP_SHIP_CITY);
		return (value == null)? "": value;
	}

	public void setDsState(String value)
	{
		this.values.remove(DROP_SHIP_STATE);
		this.values.put(DROP_SHIP_STATE, value);
	}

	public String getDsState()
	{
		String value = (String) this.values.get(DROP_SHIP_STATE);
		return (value == null)? "": value;
	}

	public void setDsZip(String value)
	{
		this.values.remove(DROP_SHIP_ZIP);
		this.values.put(DROP_SHIP_ZIP, value);
	}

	public String getDsZip()
	{
		String value = (String) this.values.get(DROP_SHIP_ZIP);
		return (value == null)? "": value;
	}

	public void setDigitalFrameType(String value)
	{
		this.values.remove(DIGITAL_FRAME_TYPE);
		this.values.put(DIGITAL_FRAME_TYPE, value);
	}

	/**
	 * Returns "No Frame on this order" when unset, and that text is saved as the value.
	 */
	public String getDigitalFrameType()
	{
		String value = (String) this.values.get(DIGITAL_FRAME_TYPE);
		return (value == null)? "No Frame on this order": value;
	}

	public void setInsertStudioLogo(boolean value)
	{
		this.values.remove(INSERT_STUDIO_LOGO);
		this.values.put(INSERT_STUDIO_LOGO, String.valueOf(value));
	}

	public boolean isInsertStudioLogo()
	{
		return "true".equalsIgnoreCase((String) this.values.get(INSERT_STUDIO_LOGO));
	}

	public void setInsertFileName(boolean value)
	{
		this.values.remove(INSERT_FILE_NAME);
		this.values.put(INSERT_FILE_NAME, String.valueOf(value));
	}

	public boolean isInsertFileName()
	{
		return "true".equalsIgnoreCase((String) this.values.get(INSERT_FILE_NAME));
	}

	public void setInsertWaterMark(boolean value)
	{
		this.values.remove(INSERT_WATERMARK);
		this.values.put(INSERT_WATERMARK, String.valueOf(value));
	}

	public boolean isInsertWaterMark()
	{
		return "true".equalsIgnoreCase((String) this.values.get(INSERT_WATERMARK));
	}

	public void setLustreCoating(boolean value)
	{
		this.values.remove(LUSTRE_COATING);
		this.values.put(LUSTRE_COATING, String.valueOf(value));
	}

	public boolean isLustreCoating()
	{
		return "true".equalsIgnoreCase((String) this.values.get(LUSTRE_COATING));
	}

	public void setImageBorder(boolean value)
	{
		this.values.remove(PORT_IMAGE_BORDER);
		this.values.put(PORT_IMAGE_BORDER, String.valueOf(value));
	}

	public boolean isImageBorder()
	{
		return "true".equalsIgnoreCase((String) this.values.get(PORT_IMAGE_BORDER));
	}

	public void setSmallPrintTexture(boolean value)
	{
		this.values.remove(SMALL_PRINT_TEXTURE);
		this.values.put(SMALL_PRINT_TEXTURE, String.valueOf(value));
	}

	public boolean isSmallPrintTexture()
	{
		return "true".equalsIgnoreCase((String) this.values.get(SMALL_PRINT_TEXTURE));
	}

	/**
	 * Returns the live map itself, so changes made through it alter this order and what the next
	 * save writes.
	 */
	public HashMap getValues()
	{
		return values;
	}

	/**
	 * The three extra text fields start null. They are set and read only through these accessors;
	 * loading and toXmlDocument do not touch them.
	 */
	public String getExtraTextOne()
	{
		return extraTextOne;
	}

	public String getExtraTextTwo()
	{
		return extraTextTwo;
	}

	public String getExtraTextThree()
	{
		return extraTextThree;
	}

	public void setExtraTextOne(String string)
	{
		extraTextOne = string;
	}

	public void setExtraTextTwo(String string)
	{
		extraTextTwo = string;
	}

	public void setExtraTextThree(String string)
	{
		extraTextThree = string;
	}

	/**
	 * Returns one display line per list entry. The header uses HTML font tags, or indented plain
	 * text followed by a blank line. Verbose mode lists proof-book settings or print settings,
	 * depending on isProofBookOrder. Non-verbose mode lists a shorter set of print settings even
	 * for proof-book orders. An image section follows only when a group is set.
	 */
	public ArrayList describeOrder(boolean asHTML, boolean verbose)
	{
		ArrayList list = new ArrayList();
		if (asHTML)
		{
			list.add("<font size=4><b>Order Information</b></font><font size=3>");
		}
		else
		{
			list.add("      Order Information");
			list.add("");
		}

		list.add("Order Description : " + this.getOrderName());
		list.add("No Corrections : " + this.isSkipColorCorrection());
		list.add("Print Qty : " + this.getPrintQuantity());

		if (verbose)
		{
			if (this.isProofBookOrder())
			{
				list.add("Page Size : " + this.getPortPageSize());
				list.add("Images Per Page : " + this.getImagesPerPage());
				list.add("Background Color : " + this.getBackgroundColor());
				// The background image id is resolved to a display name through the current
				// project only when the colour is the word image, in any case.
				if (this.getBackgroundColor().equalsIgnoreCase("image"))
				{
					String backgroundImageId = this.getBackgroundImage();
					String imageName = ImageMain.instance.getProject().getImageById(backgroundImageId).getName();
					list.add("Background Image : " + imageName);
				}
				list.add("Print Filenames : " + this.isPrintFilenames());
				list.add("Album Options : " + this.getAlbumOptions());
				list.add("Eurohyde Cover : " + this.hasEurohydeOption());
				list.add("Print Border Around Images : " + this.isImageBorder());
				list.add("Portfolio Type : " + this.getPortType());
			}
			else
			{
				list.add("Print size : " + this.getOrderSize());
				list.add("Digital Frame : " + this.getDigitalFrameType());
				list.add("Insert Studio Logo : " + this.isInsertStudioLogo());
				list.add("Insert File Name : " + this.isInsertFileName());
				list.add("Insert Proof Watermark : " + this.isInsertWaterMark());
				list.add("Lustre Coating : " + this.isLustreCoating());
				list.add("Small Print Texture : " + this.isSmallPrintTexture());
			}
		}
		else
		{
			list.add("Print size : " + this.getOrderSize());
			list.add("Digital Frame : " + this.getDigitalFrameType());
			list.add("Insert Studio Logo : " + this.isInsertStudioLogo());
			list.add("Insert File Name : " + this.isInsertFileName());
			list.add("Insert Proof Watermark : " + this.isInsertWaterMark());
			}

		// A blank line separates the settings from the image section.
		list.add("");
		if (this.getGroup() != null)
		{
			if (asHTML)
			{
				list.add("<font size=4><b>Images In Order</b></font><font size=3>");
			}
			else
			{
				list.add("      Images In Order");
				list.add("");
			}

			// The group holds image ids; each one is looked up in the current project to list its
			// name, in the group's iteration order.
			Iterator it = this.getGroup().getImageNames().iterator();
			while (it.hasNext())
			{
				String name = (String) it.next();
				String theName = ImageMain.instance.getProject().getImageById(name).getName();
				list.add(theName);
			}
		}

		return list;
	}

	/**
	 * Writes to the file named by orderId plus .xml in the wizard's order directory, replacing any
	 * earlier file for this order. Synchronized, so two saves of the same order object cannot
	 * interleave their writes.
	 */
	public synchronized void save() throws IOException, ParserConfigurationException
	{
		Document doc = this.toXmlDocument();
		File file = new File(this.wizard.getOrderDirectory(), this.orderId + ".xml");
		OutputStream out = new FileOutputStream(file);
		try
		{
			((XmlDocument) doc).write(out);
			out.flush();
		}
		finally
		{
			// Closing in finally releases the file even when writing or flushing throws.
			out.close();
		}
	}

	/**
	 * Builds a new DOM with one text child per setting under the ROOT element. The order of the
	 * children does not matter when loading, because storeValue finds each key by name. Values
	 * come through the getters, so missing entries are written as their defaults: an unset
	 * portType becomes "Wedding" and an unset flag becomes "false".
	 */
	public Document toXmlDocument() throws ParserConfigurationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();
		Element root = doc.createElement(ROOT);

		root.appendChild(XmlUtils.createTextElement(doc, ORDER_ID, this.orderId));
		root.appendChild(XmlUtils.createTextElement(doc, ORDER_NAME, this.getOrderName()));
		root.appendChild(XmlUtils.createTextElement(doc, PROOF_BOOK_ORDER, String.valueOf(this.isProofBookOrder())));
		root.appendChild(XmlUtils.createTextElement(doc, ORDER_SIZE, this.getOrderSize()));
		root.appendChild(XmlUtils.createTextElement(doc, ORDER_SIZE_ID, this.getOrderSizeId()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_PAGE_SIZE, this.getPortPageSize()));
		root.appendChild(XmlUtils.createTextElement(doc, DROP_SHIP, String.valueOf(this.isDropShip())));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_IMAGES_PER_PAGE, this.getImagesPerPage()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_BACKGROUND_COLOR, this.getBackgroundColor()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_BACKGROUND_IMAGE, this.getBackgroundImage()));
		root.appendChild(XmlUtils.createTextElement(doc, COVER_IMAGE, this.getCoverImage()));
		root.appendChild(XmlUtils.createTextElement(doc, ALBUM_OPTIONS, this.getAlbumOptions()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_PRINT_FILENAMES, String.valueOf(this.isPrintFilenames())));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_IMAGE_BORDER, String.valueOf(this.isImageBorder())));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_TYPE, this.getPortType()));
		root.appendChild(XmlUtils.createTextElement(doc, LAST_NAME_ONE, this.getLastNameOne()));
		root.appendChild(XmlUtils.createTextElement(doc, LAST_NAME_TWO, this.getLastNameTwo()));
		root.appendChild(XmlUtils.createTextElement(doc, EVENT_MONTH, this.getEventMonth()));
		root.appendChild(XmlUtils.createTextElement(doc, EVENT_DAY, this.getEventDay()));
		root.appendChild(XmlUtils.createTextElement(doc, EVENT_YEAR, this.getEventYear()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_CITY, this.getPortCity()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_STATE, this.getPortState()));
		root.appendChild(XmlUtils.createTextElement(doc, INSERT_STUDIO_LOGO, String.valueOf(this.isInsertStudioLogo())));
		root.appendChild(XmlUtils.createTextElement(doc, INSERT_FILE_NAME, String.valueOf(this.isInsertFileName())));
		root.appendChild(XmlUtils.createTextElement(doc, INSERT_WATERMARK, String.valueOf(this.isInsertWaterMark())));
		root.appendChild(XmlUtils.createTextElement(doc, LUSTRE_COATING, String.valueOf(this.isLustreCoating())));
		root.appendChild(XmlUtils.createTextElement(doc, SMALL_PRINT_TEXTURE, String.valueOf(this.isSmallPrintTexture())));
		root.appendChild(XmlUtils.createTextElement(doc, DROP_SHIP_CUSTOMER_NAME, this.getCustomerName()));
		root.appendChild(XmlUtils.createTextElement(doc, DROP_SHIP_ADDRESS_1, this.getDsAddress1()));
		root.appendChild(XmlUtils.createTextElement(doc, DROP_SHIP_ADDRESS_2, this.getDsAddress2()));
		root.appendChild(XmlUtils.createTextElement(doc, DROP_SHIP_CITY, this.getDsCity()));
		root.appendChild(XmlUtils.createTextElement(doc, DROP_SHIP_STATE, this.getDsState()));
		root.appendChild(XmlUtils.createTextElement(doc, DROP_SHIP_ZIP, this.getDsZip()));
		root.appendChild(XmlUtils.createTextElement(doc, SKIP_COLOR_CORRECTION, String.valueOf(this.isSkipColorCorrection())));
		root.appendChild(XmlUtils.createTextElement(doc, DIGITAL_FRAME_TYPE, this.getDigitalFrameType()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_TEXT_LINE_1, this.getPortTextLine1()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_TEXT_LINE_2, this.getPortTextLine2()));
		root.appendChild(XmlUtils.createTextElement(doc, PORT_TEXT_LINE_3, this.getPortTextLine3()));
		root.appendChild(XmlUtils.createTextElement(doc, CROP_IMAGES, String.valueOf(this.isCropImages())));

		// The wrapper is written even when the list is empty; loading such a file finds no
		// ordered-image elements and restores an empty list.
		if (this.orderedImages != null)
		{
			Element orderedImages = doc.createElement(ORDERED_IMAGES);
			String name = null;
			for (Iterator iter = this.orderedImages.iterator(); iter.hasNext(); )
			{
				name = (String) iter.next();
				orderedImages.appendChild(XmlUtils.createTextElement(doc, ORDERED_IMAGE, name));
			}
			root.appendChild(orderedImages);
		}

		doc.appendChild(root);
		return doc;
	}

	/**
	 * Each constant is both a map key and the name of a root child element, so renaming one
	 * changes the file format and stops files written with the old name from loading that setting.
	 */
	public static final String ORDER_ID = "id";
	public static final String ROOT = "millers-proofing";
	public static final String ORDERED_IMAGES = "ordered-images";
	public static final String ORDERED_IMAGE = "ordered-image";
	public static final String ORDER_NAME = "order-name";
	public static final String PROOF_BOOK_ORDER = "proof-book-order";
	public static final String ORDER_SIZE = "order-size";
	public static final String ORDER_SIZE_ID = "order-size-id";

	public static final String PORT_PAGE_SIZE = "portPageSize";
	public static final String DROP_SHIP = "drop-ship";
	public static final String PORT_IMAGES_PER_PAGE = "portImagesPerPage";
	public static final String PORT_BACKGROUND_COLOR = "portBackgroundColor";
	public static final String PORT_BACKGROUND_IMAGE = "background-image";
	public static final String COVER_IMAGE = "cover-image";
	public static final String ALBUM_OPTIONS = "album-options";
	public static final String PORT_PRINT_FILENAMES = "portPrintFilenames";
	public static final String PORT_IMAGE_BORDER = "portImageBorder";
	public static final String PORT_TYPE = "portType";

	public static final String LAST_NAME_ONE = "last-name-one";
	public static final String LAST_NAME_TWO = "last-name-two";
	public static final String EVENT_MONTH = "event-month";
	public static final String EVENT_DAY = "event-day";
	public static final String EVENT_YEAR = "event-year";

	public static final String PORT_CITY = "portCity";
	public static final String PORT_STATE = "portState";
	public static final String INSERT_STUDIO_LOGO = "InsertStudioLogo";
	public static final String INSERT_FILE_NAME = "InsertFileName";
	public static final String INSERT_WATERMARK = "InsertWaterMark";

	public static final String LUSTRE_COATING = "LustreCoating";
	public static final String SMALL_PRINT_TEXTURE = "SmallPrintTexture";
	public static final String DROP_SHIP_CUSTOMER_NAME = "dsCustomerName";
	public static final String DROP_SHIP_ADDRESS_1 = "dsAdress1";
	public static final String DROP_SHIP_ADDRESS_2 = "dsAddress2";

	public static final String DROP_SHIP_CITY = "dsCity";
	public static final String DROP_SHIP_STATE = "dsState";
	public static final String DROP_SHIP_ZIP = "dsZip";
	public static final String SKIP_COLOR_CORRECTION = "skip-color-correction";
	public static final String DIGITAL_FRAME_TYPE = "DigitalFrameType";

	public static final String PORT_TEXT_LINE_1 = "portTextLine1";
	public static final String PORT_TEXT_LINE_2 = "portTextLine2";
	public static final String PORT_TEXT_LINE_3 = "portTextLine3";
	public static final String CROP_IMAGES = "crop-images";

	/**
	 * Plain fields outside the map, so they never reach the saved file.
	 */
	private String extraTextOne;
	private String extraTextTwo;
	private String extraTextThree;

}
