/*
 * Turns a proof order into an INI-style text file: a fixed header of sections with key=value
 * lines, then one numbered frame section per image in the order's group, every line ending in
 * CRLF. The constructor gathers the order, the lab order details, the target file and the current
 * project from ImageMain.instance, resolves a lab product from the order size and remembers the
 * cover image id. write() then runs writeOrderHeader followed by writeFrames, and deletes the
 * partial file when either step or the final close throws. Frame writing goes through
 * pickCropTemplate, which may create a crop set and attach it to the image, so writing can change
 * the project's image data.
 */
package com.torberel.client.millers;

import com.cytania.uio.io.IOutils;
import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.proofing.ProofOrder;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.SystemPreferences;

import java.awt.Dimension;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;

/**
 * Creates the INI file for a proof order.
 */

public class MillersIniWriter
{
	private static final String PROOFING_HEADER = "[Proofing Remote Order File]";

	private static final String VERSION_KEY = "Version";

	private static final String ORDER_SOURCE = "OrderSource=PrintDesk";

	private static final String CUSTOMER_SECTION = "[Customer Info]";

	private static final String CUSTOMER_ID_KEY = "CustomerID";

	private static final String ORDER_SECTION = "[OrderInfo]";

	private static final String ORDER_DESCRIPTION_KEY = "OrderDescription";

	private static final String ORDER_ID_KEY = "OrderID";

	private static final String IDENTITY_ID_KEY = "Identity_ID";

	private static final String MILLERS_ID_KEY = "MillersID";

	private static final String CUSTOMER_NAME_KEY = "dsCustomerName";

	private static final String ADDRESS1_KEY = "dsAddress1";

	private static final String ADDRESS2_KEY = "dsAddress2";

	private static final String CITY_KEY = "dsCity";

	private static final String STATE_KEY = "dsState";

	private static final String ZIP_KEY = "dsZip";

	private static final String PRINT_SIZE_KEY = "PrintSize";

	private static final String BACKGROUND_IMAGE_KEY = "BackgroundImage";

	private static final String PORT_PAGE_SIZE_KEY = "portPageSize";

	private static final String PORT_IMAGES_PER_PAGE_KEY = "portImagesPerPage";

	private static final String PORT_BACKGROUND_COLOR_KEY = "portBackgroundColor";

	private static final String PORT_SPIRAL_BOUND_KEY = "portSpiralBound";

	private static final String PORT_INSERT_PAGES_KEY = "portInsertPages";

	private static final String PORT_SLIP_COVER_KEY = "portSlipCover";

	private static final String PORT_PRINT_FILENAMES_KEY = "portPrintFilenames";

	private static final String PORT_EUROHYDE_COVER_KEY = "portEurohydeCover";

	private static final String PORT_IMAGE_BORDER_KEY = "portImageBorder";

	private static final String PORT_TYPE_KEY = "portType";

	private static final String PORT_EVENT_DATE_KEY = "portEventDate";

	private static final String PORT_EVENT_PARTIC1_KEY = "portEventPartic1";

	private static final String PORT_EVENT_PARTIC2_KEY = "portEventPartic2";

	private static final String PORT_CITY_KEY = "portCity";

	private static final String PORT_STATE_KEY = "portState";

	private static final String PORT_TEXT_LINE1_KEY = "portTextLine1";

	private static final String PORT_TEXT_LINE2_KEY = "portTextLine2";

	private static final String PORT_TEXT_LINE3_KEY = "portTextLine3";

	private static final String NO_CORRECTIONS_KEY = "nocorrections";

	private static final String PRINT_QTY_KEY = "PrintQty";

	private static final String INSERT_FILE_NAME_KEY = "InsertFileName";

	private static final String INSERT_STUDIO_LOGO_KEY = "InsertStudioLogo";

	private static final String INSERT_WATER_MARK_KEY = "InsertWaterMark";

	private static final String SPIRAL_BIND_COMPOSITE_KEY = "SpiralBindComposite";

	private static final String LUSTRE_COATING_KEY = "LustreCoating";

	private static final String SMALL_PRINT_TEXTURE_KEY = "SmallPrintTexture";

	private static final String DIGITAL_FRAME_TYPE_KEY = "DigitalFrameType";

	private static final String NUMBER_OF_FRAMES_KEY = "NumberOfFrames";

	/**
	 * A frame section header is FRAME_INFO_PREFIX, the 1-based frame number and FRAME_INFO_SUFFIX,
	 * so the third image gets "[FrameInfo3]".
	 */
	private static final String FRAME_INFO_PREFIX = "[FrameInfo";

	private static final String FRAME_INFO_SUFFIX = "]";

	private static final String FRAME_KEY = "Frame";

	private static final String FILE_NAME_KEY = "FileName";

	private static final String ORIGINAL_FILENAME_KEY = "OriginalFilename";

	private static final String IMAGE_HEIGHT_KEY = "ImageHeight";

	private static final String IMAGE_WIDTH_KEY = "ImageWidth";

	private static final String ROTATION_KEY = "Rotation";

	private static final String TEMPLATE_KEY = "Template";

	private static final String COVER_KEY = "Cover";

	private static final String NUM_IMAGE_NODES_KEY = "NumImageNodes";

	private static final String NUM_TEXT_NODES_KEY = "NumTextNodes";

	private static final String UNIT_CROP_KEY = "UnitCrop";

	/**
	 * Every line uses CRLF whatever the platform line separator is.
	 */
	private static final String LINE_END = "\r\n";

	private static final String EQUALS = "=";

	/**
	 * Destination of write(); write() deletes it when writing or closing fails.
	 */
	private File orderFile = null;

	private ImageProject client = null;

	private ProofOrder order = null;

	/**
	 * Stays null when the order size has no "x"; writeFrames then takes the crop aspect from the
	 * crop set instead of from a lab product.
	 */
	private PrintSize printSize = null;

	/**
	 * Replaced in the constructor by the order's cover image id; writeFrames compares each image
	 * id against it to fill the Cover key.
	 */
	private String coverImageName = "NO-Cover-Image";

	private LabOrderDetails orderInfo = null;

	/**
	 * The project must already be loaded in ImageMain.instance, and client has to be set before
	 * loadPrintSize runs because that method asks the project's lab for the product.
	 */
	public MillersIniWriter(ProofOrder order, LabOrderDetails orderInfo, File orderFile)
	{
		super();
		this.orderInfo = orderInfo;
		this.order = order;
		this.orderFile = orderFile;
		this.client = ImageMain.instance.getProject();
		loadPrintSize();
		coverImageName = order.getCoverImage();
	}

	/**
	 * Splits the order size on its first lowercase "x" and parses both sides as doubles: "8x10"
	 * gives width 8.0 and height 10.0, which are passed to the lab's findProductBySize. A size
	 * without "x" leaves printSize null; a side that is not a number throws NumberFormatException
	 * out of the constructor.
	 */
	private void loadPrintSize()
	{
		String orderSize = order.getOrderSize();
		if (orderSize.indexOf("x") == -1)
		{
			// the size has no dimensions to parse
			return;
		}
		double width = Double.parseDouble(orderSize.substring(0, orderSize.indexOf("x")));
		double height = Double.parseDouble(orderSize.substring(orderSize.indexOf("x") + 1));
		printSize = client.getLab().findProductBySize(width, height);
	}

	/**
	 * Writes the INI file for the order.
	 *
	 * @throws IOException if there was a problem writing the file
	 */
	public void write() throws IOException
	{
		// FileWriter encodes with the platform default charset.
		OutputStreamWriter writer = new FileWriter(orderFile);

		// The finally block does not catch, so when header or frame writing throws, the stream is
		// closed, the file deleted and the original exception still reaches the caller; on success
		// the stream stays open for the flush below.
		boolean written = false;
		try
		{
			writeOrderHeader(writer);

			writeFrames(writer);
			written = true;
		}
		finally
		{
			if (!written)
			{
				IOutils.closeStream(writer);
				FileUtils.deleteFile(orderFile);
			}
		}

		// A failed flush or close is logged and the file deleted, and the exception is passed on
		// to the caller.
		try
		{
			writer.flush();
			writer.close();
		}
		catch (IOException ex)
		{
			System.err.println(" COULD NOT CLOSE CRESTVIEW INI OUTPUT STREAM " + ex);
			IOutils.closeStream(writer);
			FileUtils.deleteFile(orderFile);
			throw ex;
		}
	}

	private void writeOrderHeader(OutputStreamWriter writer) throws IOException
	{
		String ext = orderFile.getName().substring(orderFile.getName().indexOf("."));
		// The project name, with characters handled by FileUtils.replaceChar using '-', becomes
		// the order description.
		String orderDescription = FileUtils.replaceChar(client.getProjectName(), '-');

		// proofing section
		writer.write(PROOFING_HEADER + LINE_END);
		writer.write(VERSION_KEY + EQUALS + ImageMain.fullVersion + LINE_END);
		writer.write(ORDER_SOURCE + LINE_END);
		writer.write(LINE_END);

		// Customer info section
		writer.write(CUSTOMER_SECTION + LINE_END);
		writer.write(CUSTOMER_ID_KEY + EQUALS + SystemPreferences.getAccountNumber() + LINE_END);

		// order info section
		writer.write(ORDER_SECTION + LINE_END);
		writer.write(ORDER_DESCRIPTION_KEY + EQUALS + orderDescription + LINE_END);
		writer.write(ORDER_ID_KEY + EQUALS + orderInfo.getAddress() + LINE_END);
		writer.write(IDENTITY_ID_KEY + EQUALS + orderInfo.getPort() + LINE_END);
		writer.write(MILLERS_ID_KEY + EQUALS + orderInfo.getAddress() + LINE_END);

		// The six ship-to keys are written in both branches, empty when the order is not
		// drop-shipped, so the key set is the same either way.
		if (order.isDropShip())
		{
			writer.write(CUSTOMER_NAME_KEY + EQUALS + order.getCustomerName() + LINE_END);
			writer.write(ADDRESS1_KEY + EQUALS + order.getDsAddress1() + LINE_END);
			writer.write(ADDRESS2_KEY + EQUALS + order.getDsAddress2() + LINE_END);
			writer.write(CITY_KEY + EQUALS + order.getDsCity() + LINE_END);
			writer.write(STATE_KEY + EQUALS + order.getDsState() + LINE_END);
			writer.write(ZIP_KEY + EQUALS + order.getDsZip() + LINE_END);
		}
		else
		{
			writer.write(CUSTOMER_NAME_KEY + EQUALS + LINE_END);
			writer.write(ADDRESS1_KEY + EQUALS + LINE_END);
			writer.write(ADDRESS2_KEY + EQUALS + LINE_END);
			writer.write(CITY_KEY + EQUALS + LINE_END);
			writer.write(STATE_KEY + EQUALS + LINE_END);
			writer.write(ZIP_KEY + EQUALS + LINE_END);
		}

		writer.write(PRINT_SIZE_KEY + EQUALS + order.getOrderSize() + LINE_END);

		// Only the "Image" background colour names a background image: its id is resolved through
		// the project and written by getName3; any other colour leaves the key empty.
		if (order.getBackgroundColor().equals("Image"))
		{
			writer.write(BACKGROUND_IMAGE_KEY
					+ EQUALS
					+ client.getImageById(order.getBackgroundImage()).getName3()
					+ LINE_END);
		}
		else
		{
			writer.write(BACKGROUND_IMAGE_KEY + EQUALS + LINE_END);
		}

		writer.write(PORT_PAGE_SIZE_KEY + EQUALS + order.getPortPageSize() + LINE_END);

		writer.write(PORT_IMAGES_PER_PAGE_KEY + EQUALS + order.getImagesPerPage() + LINE_END);

		writer.write(PORT_BACKGROUND_COLOR_KEY + EQUALS + order.getBackgroundColor() + LINE_END);

		// Boolean options are concatenated into the line, so they appear as "true" or "false".
		writer.write(PORT_SPIRAL_BOUND_KEY + EQUALS + order.hasSpiralBinding() + LINE_END);

		writer.write(PORT_INSERT_PAGES_KEY + EQUALS + order.hasInsertOption() + LINE_END);

		writer.write(PORT_SLIP_COVER_KEY + EQUALS + order.hasSlipBinding() + LINE_END);

		writer.write(PORT_PRINT_FILENAMES_KEY + EQUALS + order.isPrintFilenames() + LINE_END);

		writer.write(PORT_EUROHYDE_COVER_KEY + EQUALS + order.hasEurohydeOption() + LINE_END);

		writer.write(PORT_IMAGE_BORDER_KEY + EQUALS + order.isImageBorder() + LINE_END);

		writer.write(PORT_TYPE_KEY + EQUALS + order.getPortType() + LINE_END);

		// The event date is blanked when any of day, month or year still holds its unset value
		// ("Day", "0" or "Year").
		String eventDate = order.getEventDateCode();
		if ((order.getEventDay().equals("Day") || order.getEventMonth().equals("0") || order.getEventYear()
				.equals("Year")))
		{
			eventDate = "";
		}

		writer.write(PORT_EVENT_DATE_KEY + EQUALS + eventDate + LINE_END);

		writer.write(PORT_EVENT_PARTIC1_KEY + EQUALS + order.getLastNameOne() + LINE_END);

		writer.write(PORT_EVENT_PARTIC2_KEY + EQUALS + order.getLastNameTwo() + LINE_END);

		writer.write(PORT_CITY_KEY + EQUALS + order.getPortCity() + LINE_END);

		writer.write(PORT_STATE_KEY + EQUALS + order.getPortState() + LINE_END);

		// The three text lines carry values only for the "Other" port type; other types write the
		// keys with empty values.
		if (order.getPortType().equals("Other"))
		{
			writer.write(PORT_TEXT_LINE1_KEY + EQUALS + order.getPortTextLine1() + LINE_END);

			writer.write(PORT_TEXT_LINE2_KEY + EQUALS + order.getPortTextLine2() + LINE_END);

			writer.write(PORT_TEXT_LINE3_KEY + EQUALS + order.getPortTextLine3() + LINE_END);
		}
		else
		{
			writer.write(PORT_TEXT_LINE1_KEY + EQUALS + LINE_END);

			writer.write(PORT_TEXT_LINE2_KEY + EQUALS + LINE_END);

			writer.write(PORT_TEXT_LINE3_KEY + EQUALS + LINE_END);
		}

		writer.write(NO_CORRECTIONS_KEY + EQUALS + order.isSkipColorCorrection() + LINE_END);

		writer.write(PRINT_QTY_KEY + EQUALS + order.getPrintQuantity() + LINE_END);

		writer.write(INSERT_FILE_NAME_KEY + EQUALS + order.isInsertFileName() + LINE_END);

		writer.write(INSERT_STUDIO_LOGO_KEY + EQUALS + order.isInsertStudioLogo() + LINE_END);

		writer.write(INSERT_WATER_MARK_KEY + EQUALS + order.isInsertWaterMark() + LINE_END);

		// SpiralBindComposite is always written as false, whatever the order holds.
		writer.write(SPIRAL_BIND_COMPOSITE_KEY + EQUALS + "false" + LINE_END);

		writer.write(LUSTRE_COATING_KEY + EQUALS + order.isLustreCoating() + LINE_END);

		writer.write(SMALL_PRINT_TEXTURE_KEY + EQUALS + order.isSmallPrintTexture() + LINE_END);

		String frameType = order.getDigitalFrameType();
		// The "No Frame on this order" choice, in any letter case, is written as "None"; every
		// other frame type is passed through unchanged.
		frameType = frameType.equalsIgnoreCase("No Frame on this order") ? "None" : frameType;

		writer.write(DIGITAL_FRAME_TYPE_KEY + EQUALS + frameType + LINE_END);

		// The count comes from the same image name list that writeFrames walks, so it equals the
		// number of frame sections that follow.
		writer.write(NUMBER_OF_FRAMES_KEY + EQUALS + order.getGroup().getImageNames().size()
				+ LINE_END);
	}

	/**
	 * Walks the group's image ids in list order; each image gets a blank separator line and a
	 * section numbered from 1, and the same number is repeated as the Frame value.
	 */
	private void writeFrames(OutputStreamWriter writer) throws IOException
	{
		client.getLab();
		// frame section
		int numFrames = 0;
		Iterator it = order.getGroup().getImageNames().iterator();
		while (it.hasNext())
		{
			String imageId = (String) it.next();
			ImageData imgData = client.getImageById(imageId);
			writer.write(LINE_END);
			numFrames++;

			//	frame specific information
			writer.write(FRAME_INFO_PREFIX + String.valueOf(numFrames) + FRAME_INFO_SUFFIX
					+ LINE_END);

			writer.write(FRAME_KEY + EQUALS + String.valueOf(numFrames) + LINE_END);

			// The image's safe name is used for both FileName and OriginalFilename.
			String imageName = imgData.getSafeName();

			writer.write(FILE_NAME_KEY + EQUALS + imageName + LINE_END);

			writer.write(ORIGINAL_FILENAME_KEY + EQUALS + imageName + LINE_END);

			// Height and width come from the image's original size, height first.
			Dimension size = imgData.getOrigSize();

			writer.write(IMAGE_HEIGHT_KEY + EQUALS + size.height + LINE_END);

			writer.write(IMAGE_WIDTH_KEY + EQUALS + size.width + LINE_END);

			// The crop set is chosen even when cropping is off; it can create and store a new crop
			// set on the image.
			CropSet cropSet = pickCropTemplate(imgData);

			if (order.isCropImages())
			{
				double rotation = imgData.getRotationDegrees();
				// With cropping, the crop set's rotation is scaled by -100 and added to the image
				// rotation: image rotation 90.0 and crop rotation 0.05 give offset -5.0 and
				// Rotation=85.0.
				double offset = cropSet.getRotation() * -1.0 * 100.0;
				double newRotation = rotation + offset;

				writer.write(ROTATION_KEY + EQUALS + String.valueOf(newRotation) + LINE_END);
			}
			else
			{
				double rotation = imgData.getRotationDegrees();
				writer.write(ROTATION_KEY + EQUALS + String.valueOf(rotation) + LINE_END);
			}

			// Template, NumImageNodes and NumTextNodes are always written with empty values.
			writer.write(TEMPLATE_KEY + EQUALS + LINE_END);

			writer.write(COVER_KEY + EQUALS + imageId.equals(coverImageName) + LINE_END);

			writer.write(NUM_IMAGE_NODES_KEY + EQUALS + LINE_END);

			writer.write(NUM_TEXT_NODES_KEY + EQUALS + LINE_END);

			if (order.isCropImages())
			{
				final double[] orig = new double[6];
				double[] unitCrop = null;
				// The crop is expressed as six values relative to the image size; the target
				// aspect comes from the lab product when one was found, otherwise from the crop
				// set's own aspect for this image size.
				if (printSize != null)
				{
					unitCrop = cropSet.toPercentLayout(imgData.getSize(), printSize.getAspect());
				}
				else
				{
					unitCrop = cropSet.toPercentLayout(imgData.getSize(), cropSet
							.computeAspectRatio(imgData.getSize()));
				}

				final String space = " ";

				// Six values separated by single spaces.
				writer.write(UNIT_CROP_KEY + EQUALS + String.valueOf(unitCrop[0]) + space
						+ String.valueOf(unitCrop[1]) + space + String.valueOf(unitCrop[2]) + space
						+ String.valueOf(unitCrop[3]) + space + String.valueOf(unitCrop[4]) + space
						+ String.valueOf(unitCrop[5]) + LINE_END);
			}
			else
			{
				// Without cropping, a fixed layout "50.0 50.0 50.0 50.0 100.0 100.0" is written
				// for every frame.
				writer.write(UNIT_CROP_KEY + EQUALS + String.valueOf(50.0) + " "
						+ String.valueOf(50.0) + " " + String.valueOf(50.0) + " "
						+ String.valueOf(50.0) + " " + String.valueOf(100.0) + " "
						+ String.valueOf(100.0) + LINE_END);
			}

		}
	}

	/**
	 * Searches the image's crop sets for the project's current order; when none qualifies it
	 * creates one for the current order number, calls jitterId on it and adds it to the image at
	 * once, so later calls for the same image find it instead of creating another.
	 */
	private CropSet pickCropTemplate(ImageData imgData)
	{
		CropSet returnSet = null;
		// use the first existing crop set whose parent id is not 5
		Iterator i = imgData.findCropSets(client.getCurrentOrder()).iterator();
		while (i.hasNext())
		{
			CropSet tmp = (CropSet) i.next();
			if (tmp.getParentId() != 5)
			{
				returnSet = tmp;
				break;
			}
		}
		if (returnSet == null)
		{
			//we need to create a new one
			returnSet = imgData.createCropSetOfKind(client.getCurrentOrderNumber());
			returnSet.jitterId();
			imgData.addCropSetNow(returnSet);
		}
		return returnSet;
	}
}
