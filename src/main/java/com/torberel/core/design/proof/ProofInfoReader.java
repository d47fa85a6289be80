package com.torberel.core.design.proof;

import com.torberel.core.metadata.CatalogArchive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads proof_info.xml from lab.zip in the cache directory and exposes its proof sizes, digital
 * frames and single-value tags. When the archive has no such entry the document stays null, and
 * every accessor but getDocument then dereferences null, so callers check getDocument first.
 */
public class ProofInfoReader
{
	// Instance Variables
	private String proofInfoEntry = "proof_info.xml";
	/**
	 * Null until parsing succeeds; never replaced after construction.
	 */
	private Document document = null;

	private static final String proofSizeTag = "proof-size";
	private static final String widthTag = "width";
	private static final String heightTag = "height";
	private static final String proofDescriptionTag = "description";
	private static final String proofIdTag = "id";
	private static final String noteTag = "note";

	private static final String digitalFrameTag = "digital-frame";
	private static final String frameDescriptionTag = "description";
	private static final String frameIdTag = "id";

	private static final String studioLogoIdTag = "studio-logo-id";
	private static final String fileNameTag = "file-name";
	private static final String proofWatermarkTag = "proof-watermark";

	/**
	 * Creates a new ProofInfoReader object.
	 *
	 * @throws java.io.IOException
	 * @throws javax.xml.parsers.ParserConfigurationException
	 * @throws org.xml.sax.SAXException
	 */
	public ProofInfoReader() throws IOException, ParserConfigurationException, SAXException
	{
		// locate
		File sourceFile = new File(CatalogArchive.findCacheDir(), "lab.zip");

		// open
		ZipFile zipFile = new ZipFile(sourceFile);
		try
		{

		// Lookup is by exact entry name at the archive root; a missing lab.zip throws IOException
		// from the ZipFile constructor instead.
		ZipEntry entry = zipFile.getEntry(proofInfoEntry);

		if (entry == null)
		{
			// Leaves document null; no exception signals the missing entry.
			return;
		}

		// extract
		InputStream proofInfoStream = zipFile.getInputStream(entry);

		if (proofInfoStream != null)
		{
			// Features must be set on the factory before newDocumentBuilder, since only builders
			// made afterwards use them. A parser that rejects one throws
			// ParserConfigurationException out of the constructor.
			DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities and DTDs
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
			// Malformed XML throws SAXException here.
			document = documentBuilder.parse(proofInfoStream);
		}
		}
		finally
		{
			// closing the archive also closes any entry stream opened from it
			zipFile.close();
		}
	}

	/**
	 * Returns the document.
	 *
	 * @return
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * This inner class provides information about a single Proof Size.
	 */
	public static class ProofSize
	{
		// Instance Variables
		private String id = null;
		private String description = null;
		private double width;
		private double height;
		/**
		 * Stays null when the four-argument constructor is used.
		 */
		private String note = null;

		/**
		 * Creates a new ProofSize object, populated with the specified parameters.
		 *
		 * @param width
		 * @param height
		 * @param description
		 * @param id
		 */
		public ProofSize(double width, double height, String description, String id)
		{
			this.width = width;
			this.height = height;
			this.description = description;
			this.id = id;
		}

		/**
		 * Creates a new ProofSize object, populated with the specified parameters.
		 *
		 * @param width
		 * @param height
		 * @param description
		 * @param id
		 * @param note
		 */
		public ProofSize(double width, double height, String description, String id, String note)
		{
			this.width = width;
			this.height = height;
			this.description = description;
			this.id = id;
			this.note = note;
		}

		/**
		 * Returns the width.
		 *
		 * @return
		 */
		public double getWidth()
		{
			return width;
		}

		/**
		 * Returns the height.
		 *
		 * @return
		 */
		public double getHeight()
		{
			return height;
		}

		/**
		 * Returns the description.
		 *
		 * @return
		 */
		public String getDescription()
		{
			return description;
		}

		/**
		 * Returns the id.
		 *
		 * @return
		 */
		public String getId()
		{
			return id;
		}
		
		/**
		 * Returns the note.
		 *
		 * @return  The note value for this ProofSize
		 */
		public String getNote() 
		{			
			return note;
		}

		/**
		 * Returns the size as the order stores it, width and height joined by an x, e.g. "8x10".
		 */
		public String getSize()
		{
			return sizeText(width) + "x" + sizeText(height);
		}

		private static String sizeText(double value)
		{
			return (value == Math.rint(value)) ? String.valueOf((long) value) : String.valueOf(value);
		}

	}

	/**
	 * This method returns a list of Proof Size entries as defined in the proof_info.xml
	 * entry in the lab.zip archive.
	 *
	 * @return
	 */
	public ArrayList getProofSizes()
	{
		ArrayList proofSizes = new ArrayList();

		// Matches proof-size elements at any depth, in document order; the returned list keeps
		// that order.
		NodeList proofSizeSet = document.getElementsByTagName(proofSizeTag);

		for (int index = 0; index < proofSizeSet.getLength(); index++)
		{
			Element proofSizeElement = (Element) proofSizeSet.item(index);

			NodeList widthElements = proofSizeElement.getElementsByTagName(widthTag);
			// Each value is the first child node of the first matching descendant. An absent or
			// empty width element throws NullPointerException, and non-numeric text throws
			// NumberFormatException, e.g. "8.5" gives 8.5 but "8.5in" fails.
			double width = (new Double((widthElements.item(0).getFirstChild().getNodeValue()))).doubleValue();

			NodeList heightElements = proofSizeElement.getElementsByTagName(heightTag);
			double height = (new Double((heightElements.item(0).getFirstChild().getNodeValue()))).doubleValue();

			// Description and id are required the same way; neither is checked for absence.
			String description = proofSizeElement.getElementsByTagName(proofDescriptionTag).item(0).getFirstChild()
					.getNodeValue();

			String id = proofSizeElement.getElementsByTagName(proofIdTag).item(0).getFirstChild().getNodeValue();
			
			NodeList noteElements = proofSizeElement.getElementsByTagName(noteTag);
			// The note is optional, but a note element that is present and empty has no child and
			// throws.
			if(noteElements != null && noteElements.getLength() > 0){
				String note = noteElements.item(0).getFirstChild().getNodeValue();
				ProofSize proofSize = new ProofSize(width, height, description, id, note);
				proofSizes.add(proofSize);
			}
			else{
				ProofSize proofSize = new ProofSize(width, height, description, id);
				proofSizes.add(proofSize);
			}

		}

		// An empty result is returned as null, not as an empty list, so callers must test for
		// null.
		if (proofSizes.size() == 0)
		{
			proofSizes = null;
		}

		return proofSizes;

	}

	/**
	 * This inner class provides information about a single Digital Frame.
	 */
	public static class DigitalFrame
	{
		// Instance Variables
		private String id = null;
		private String description = null;

		/**
		 * Creates a new DigitalFrame object, populated with the specified parameters.
		 *
		 * @param description
		 * @param id
		 */
		public DigitalFrame(String description, String id)
		{
			this.description = description;
			this.id = id;
		}

		/**
		 * Returns the description.
		 *
		 * @return
		 */
		public String getDescription()
		{
			return description;
		}

		/**
		 * Returns the id.
		 *
		 * @return
		 */
		public String getId()
		{
			return id;
		}
	}

	/**
	 * This method returns a list of digital frame entries as defined in the proof_info.xml
	 * entry in the lab.zip archive.
	 *
	 * @return
	 */
	public ArrayList getDigitalFrames()
	{
		ArrayList digitalFrames = new ArrayList();

		NodeList digitalFrameSet = document.getElementsByTagName(digitalFrameTag);

		for (int index = 0; index < digitalFrameSet.getLength(); index++)
		{
			Element digitalFrameElement = (Element) digitalFrameSet.item(index);

			// As with proof sizes, a frame lacking description or id text throws.
			String description = digitalFrameElement.getElementsByTagName(frameDescriptionTag).item(0).getFirstChild()
					.getNodeValue();

			String id = digitalFrameElement.getElementsByTagName(frameIdTag).item(0).getFirstChild().getNodeValue();

			DigitalFrame digitalFrame = new DigitalFrame(description, id);

			digitalFrames.add(digitalFrame);
		}

		// Null rather than empty when no frames exist.
		if (digitalFrames.size() == 0)
		{
			digitalFrames = null;
		}

		return digitalFrames;
	}

	/**
	 * This method locates the id associated with a specified description value.
	 *
	 * @param description The description value to find
	 * @return The associated id, or null if not found..
	 */
	public String findFrameId(String description)
	{
		// The first frame in document order whose description matches wins, and the argument must
		// be non-null. Each frame's id is read before comparing, so a frame without an id throws
		// even if a later frame would match.
		NodeList digitalFrameSet = document.getElementsByTagName(digitalFrameTag);

		for (int index = 0; index < digitalFrameSet.getLength(); index++)
		{
			Element digitalFrameElement = (Element) digitalFrameSet.item(index);

			String frameDescription =
					digitalFrameElement.getElementsByTagName(frameDescriptionTag).item(0).getFirstChild().getNodeValue();

			String id = digitalFrameElement.getElementsByTagName(frameIdTag).item(0).getFirstChild().getNodeValue();

			if (description.equals(frameDescription))
			{
				return id;
			}
		}

		return null;
	}

	/**
	 * This method retrieves the stored value of the studio-logo-id tag.
	 *
	 * @return The studio logo value, or null if not available.
	 */
	public String getStudioLogoId()
	{
		String studioLogoId = null;

		// Only the first studio-logo-id element counts; an empty one yields null, the same as an
		// absent one. getFileName and getProofWatermark follow the same rule.
		NodeList logoList = document.getElementsByTagName(studioLogoIdTag);

		if ((logoList != null) && (logoList.getLength() > 0))
		{
			if (logoList.item(0).getFirstChild() != null)
			{
				studioLogoId = logoList.item(0).getFirstChild().getNodeValue();
			}
		}

		return studioLogoId;
	}

	/**
	 * This method retrieves the stored value of the file name tag.
	 *
	 * @return The file name value, or null if not available.
	 */
	public String getFileName()
	{
		String fileName = null;

		NodeList nameList = document.getElementsByTagName(fileNameTag);

		if ((nameList != null) && (nameList.getLength() > 0))
		{
			if (nameList.item(0).getFirstChild() != null)
			{
				fileName = nameList.item(0).getFirstChild().getNodeValue();
			}
		}

		return fileName;
	}

	/**
	 * This method retrieves the stored value of the proof watermark tag.
	 *
	 * @return The proof watermark value, or null if not available.
	 */
	public String getProofWatermark()
	{
		String proofWatermark = null;

		NodeList watermarkList = document.getElementsByTagName(proofWatermarkTag);

		if ((watermarkList != null) && (watermarkList.getLength() > 0))
		{
			if (watermarkList.item(0).getFirstChild() != null)
			{
				proofWatermark = watermarkList.item(0).getFirstChild().getNodeValue();
			}
		}

		return proofWatermark;
	}
}
