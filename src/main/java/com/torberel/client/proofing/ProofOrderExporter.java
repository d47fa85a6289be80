/*
 * Builds a proof print order from a ProofOrder and writes it as order.xml into the order's zip
 * files. The constructor turns the order size into a PrintSize, picks or creates a crop for each
 * image in the proof group and adds each to the order builder with the print quantity.
 * writeOrderXml then builds the work-order document, adds an order-service element for each
 * enabled proof option, saves the document and copies it into every zip before deleting the local
 * file.
 */
package com.torberel.client.proofing;

import com.cytania.uio.io.IOutils;
import com.torberel.client.ImageMain;
import com.torberel.client.OrderProcessor;
import com.torberel.core.design.proof.ProofInfoReader;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;
import com.torberel.utils.XmlUtils;
import com.torberel.utils.order.OrderCreator;
import com.torberel.utils.order.OrderDetails;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.crimson.tree.XmlDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProofOrderExporter extends OrderCreator
{
	private ProofOrder proofOrder = null;
	
	/**
	 * The base class receives the project's current order, while orderBuilder is replaced by one
	 * named after the proof order; an order without a size fails with an IOException.
	 */
	public ProofOrderExporter(ImageMain imageMain, boolean prices, OrderDetails configuration, Window window, ProofOrder newOrder) throws IOException
	{
		super(imageMain, prices, configuration, window, imageMain.getProject().getCurrentOrder());
		this.proofOrder  = newOrder;
		this.orderBuilder = new OrderProcessor(newOrder.getOrderName(), project);
		ArrayList frames = newOrder.getGroup().getImageNames();
		int quantity = newOrder.getPrintQuantity();
		
		
		if(newOrder.getOrderSize() != null)
		{
			// If the proofing catalog cannot be read the reader stays null and the frame-id suffix
			// is skipped, so the order still builds.
			ProofInfoReader proofInfoReader = null; 
			try
			{
				proofInfoReader = new ProofInfoReader();
			}catch(Exception e)
			{
				System.out.println("Exception loading in the proofing XML from the catalog file: " + e);
			}
			
			String frameId = "";
			
			String wordClause = ""; // only appended when a frame id was found
			// A non-empty digital frame type with a known id makes the product id the size id
			// followed by an underscore and that frame id.
			if(newOrder.getDigitalFrameType() != null && !"".equals(newOrder.getDigitalFrameType()) && proofInfoReader != null)
			{
				frameId = proofInfoReader.findFrameId(newOrder.getDigitalFrameType());
				
				if(frameId != null)
				{
					wordClause = "_" + frameId;
				}
				
			}
			
			// Width is the text before the first separator character and height the text after it;
			// without that character indexOf returns -1 and substring throws, and non-numeric
			// parts make the Double parse throw.
			String widthTemp = newOrder.getOrderSize().substring(0, newOrder.getOrderSize().indexOf(120));
			String heightTemp = newOrder.getOrderSize().substring((newOrder.getOrderSize().indexOf(120)+1));
			double orderWidth = new Double(widthTemp).doubleValue();
			double orderHeight = new Double(heightTemp).doubleValue();
			
			PrintSize printSize = new PrintSize(orderWidth, orderHeight, 0, newOrder.getOrderSize(), newOrder.getPrintQuantity(),
					newOrder.getOrderSizeId() +  wordClause, true, "Standard Products");
			
			for(int p = 0; p < frames.size(); p++)
			{
				ImageData image = project.getImageById((String)frames.get(p));

				CropSet zoomCropSet = null;
				// With cropping on, the image's best existing crop for the current order is used.
				if(newOrder.isCropImages())
				{
					zoomCropSet = image.findBestCropSet(imageMain.getProject().getCurrentOrder());
				}
				else
				{
					// Otherwise a crop covering the full image is created with the print's
					// long-to-short ratio: 10 by 8 and 8 by 10 both give 1.25, a square gives 1.0;
					// the new crop is stored on the image.
					double[] crops = new double[]{image.getSize().getWidth(), image.getSize().getHeight()};
					double ratio = 0;
					if(orderWidth > orderHeight)
						ratio = orderWidth / orderHeight;
					else if(orderHeight > orderWidth)
						ratio = orderHeight / orderWidth;
					else
						ratio = 1.0d;
					zoomCropSet = image.createCropSetFromSizeFull(crops, ratio, 1.0, -1,
					                                      1, true, imageMain.getProject().getCurrentOrderNumber());
					image.addCropSet(zoomCropSet, true);
				}


				// Every frame is added with the same print size and the order's print quantity.
				orderBuilder.addQuantity(image, zoomCropSet, printSize, quantity);
			}
		}
		else
		{
			throw new IOException("Order Size equals NULL");
		}
	}

	//writes order.xml and adds it to the zip files
	protected boolean writeOrderXml() throws IOException
	{
        File orderXml;
        
		// When uploading, the file is written beside the current zip; otherwise it goes in the
		// order folder.
		if(uploading)
			orderXml = new File(currentZipFile.getParent(), "order.xml");
		else
			orderXml = new File(orderFolder,"order.xml");
		
		
		Document xmlDoc;
		try
		{
			// Built for the proof group's images only, under the proofs type, then extended in
			// turn with image elements, services and album info.
			xmlDoc = orderBuilder.buildWorkOrderDocument(project, _settings,proofOrder.getGroup().getImageNames(), "proofs");
			
			replaceImageElements(xmlDoc);
			
			addOrderServices(xmlDoc);
			
			addAlbumsInfo(xmlDoc);

			//write xml document with right info
			saveDocument(xmlDoc, orderXml);
			// saveDocument swallows write errors and deletes the file, so a missing file is how a
			// failed write shows up here.
			if(!orderXml.isFile())
				throw new IOException("Could not write " + orderXml);
		}
		catch ( ParserConfigurationException  e1 )
		{
			// Parser setup failures are rethrown as an IOException carrying only the message.
			throw new IOException(e1.getMessage());
		}
		catch ( IOException e1 )
		{
			throw e1;
		}
		
		try
		{
			// The local order.xml is deleted whether or not copying it into the zips succeeds.
			addFileToAllZips(orderXml);
		}
		catch(IOException e)
		{
			orderXml.delete();
			throw e;
		}
		orderXml.delete();
        
        return true;
	}
	
	private void addAlbumsInfo(Document xmlDoc)
	{
		// get the first 'lab-prints-order' element
		Element torbeRelOrderElement = (Element)xmlDoc.getElementsByTagName("lab-prints-order").item(0); 
		
		proofOrder.getDigitalFrameType();
	}
	
	private void addOrderServices(Document xmlDoc)
	{
		// get the first 'lab-order-services' element
		Element labOrderServices = (Element)xmlDoc.getElementsByTagName("lab-order-services").item(0); 
		
		// Each enabled option appends one order-service under the first lab-order-services
		// element, in the order logo, file name, watermark; its id is the matching extra text, it
		// applies at order level and it has an empty sizes element. The document must contain that
		// element whenever an option is on, or appendChild is called on null.
		if(proofOrder.isInsertStudioLogo())
		{
			Element prou = xmlDoc.createElement("order-service");
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "id", proofOrder.getExtraTextOne()));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "description", "Add Studio Logo"));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "order-level-only", "true"));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "order-service-sizes", null));
            labOrderServices.appendChild(prou);
		}
		if(proofOrder.isInsertFileName())
		{
			Element prou = xmlDoc.createElement("order-service");
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "id", proofOrder.getExtraTextTwo()));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "description", "Add Proof File Name"));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "order-level-only", "true"));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "order-service-sizes", null));
			labOrderServices.appendChild(prou);
		}
		if(proofOrder.isInsertWaterMark())
		{
			Element prou = xmlDoc.createElement("order-service");
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "id", proofOrder.getExtraTextThree()));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "description", "Add Watermark"));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "order-level-only", "true"));
			prou.appendChild(XmlUtils.createTextElement(xmlDoc, "order-service-sizes", null));
			labOrderServices.appendChild(prou);
		}
		
		
	}

	private void saveDocument(Document xmlDoc, File orderXml)
	{
		FileOutputStream fileOut = null;
		try
		{
			// The cast below needs the document from the order builder to be a Crimson
			// XmlDocument; any other DOM implementation throws ClassCastException, which these
			// catches do not handle.
			fileOut = new FileOutputStream(orderXml);

			// Write the xml document to the file.
			((XmlDocument)xmlDoc).write(fileOut);

			// Close the file
			fileOut.flush();
			fileOut.close();
		}
		catch ( FileNotFoundException e1 )
		{
			// Write failures are printed and the file is removed, so the caller does not zip it.
			e1.printStackTrace();
			orderXml.delete();
		}
		catch ( IOException e1 )
		{
			e1.printStackTrace();
			// On a write error the stream may still be open, so it is closed before the file is
			// deleted.
			IOutils.closeStream(fileOut);
			orderXml.delete();
		}
	}
	
}
