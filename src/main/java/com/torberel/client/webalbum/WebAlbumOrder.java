package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.OrderProcessor;
import com.torberel.client.group.AlbumGroup;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.webalbum.WebAlbumErrors.OrderIncomplete;
import com.torberel.core.manage.order.MarketOrder;
import com.torberel.studio.system.OrderImageFiles;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.PrintSize;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Builds a print order from one or more web album orders. It loads the images, sizes, albums and
 * shipping for each order id and applies them to the project.
 */
public class WebAlbumOrder extends OrderProcessor {
	private ImageMain imageMain = null;

	private ImageProject project = null;

	private List orderImages;

	private String orderId = null;

	private HashMap printSizes = null;

	// warnings for album pages that carry a comment
	private List albumWarnings = null;

	public WebAlbumOrder(ImageMain m, String orderId, String orderName, String lab) throws OrderIncomplete {
		super(orderName, m.getProject());
		this.init(lab, m.getProject());

		// A non-null orderName makes this a separate order added to the project. Otherwise the
		// quantities go into the project's current order.
		boolean isManualOrder = orderName != null;

		// Get the orderIds by splitting the orderId string
		String[] orderIds = this.splitOrderIds(orderId);

		// Call throws exception if the order is incomplete
		this.loadOrderData(orderIds);

		if (isManualOrder) {
			this.notifyChanged();
		} else
			this.applyImages();
		
		// Shipping and billing come only from the first order id.
		this.applyRemoteShipping(orderIds);
		// The orders are marked processed on the server only after they were applied locally.
		this.notifyServer(orderIds);
	}
	
	public WebAlbumOrder(String orderName, String lab, OrderImageFiles oif){
		super(orderName, oif.getProject());
		this.init(lab, oif.getProject());
	}
	
	private final void init(String orderId, ImageProject pr){
		this.imageMain = ImageMain.instance;
		this.project = pr;
		this.orderId = orderId;
		this.printSizes = buildPrintSizeMap();
		albumWarnings = new ArrayList();
	}
	
	public boolean loadImages(MarketOrder mo){
		boolean completed = false;
		if( this.orderImages == null ) orderImages = new ArrayList();
		Iterator itertwo = null;
		Map.Entry entry = null;
		for (Iterator it = mo.getPrintGroups().entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry) it.next();
			String filename = (String) entry.getKey();
			Set prints = (Set) entry.getValue();
			ImageData newImg = findImageByName(filename);
			OrderImage oImg = null;
			if( newImg != null ){
				
				oImg = new OrderImage(newImg, mo.getIdString());
				// Row 0 holds the PrintSize, row 1 the Integer quantity and row 2 the services,
				// with one column per ordered print.
				Object[][] sizes = new Object[3][prints.size()];
				int x = 0;
				PrintSize ps = null;
				// Read in each ordered print and create the
				// size, quantity, service triple for it
				for (itertwo = prints.iterator(); itertwo.hasNext();) {
					MarketOrder.OrderPrint op = (MarketOrder.OrderPrint) itertwo.next();
					ps = (PrintSize) printSizes.get(op.size);
					sizes[0][x] = ps;
					sizes[1][x] = new Integer(op.quantity);
					sizes[2][x] = op.services;
					x++;
				}
				oImg.setSizes(sizes);
			}
			//Images not found in the project are left out of the list.
			if( oImg != null ) orderImages.add(oImg);
		}
		//We've downloaded all the images if the number in the list
		//matches the number of entries.
		completed = (orderImages.size() == mo.getPrintGroups().size());
		if(completed){
			if( mo.getShipTo() != null ){
				this.submitShippingInfo(mo);
			}
		}
		return completed;
	}
	
	
	

	private void applyRemoteShipping(String[] orderIds) throws OrderIncomplete {
		ArrayList shipInfo = null;
		try{
			shipInfo = WebAlbumApi.getOrderShippingBillingInfo(orderIds[0]);
		}catch(IOException ioe){
			throw new WebAlbumErrors.OrderIncomplete("There was a problem downloading the orders billing and shipping information");
		}
		Map dropShipRecip = new HashMap();
		dropShipRecip.put("drop-ship-type", "storefront");
		// Fields 7 to 14 of the shipping info are "name=value" strings, and only the part after
		// the first '=' is kept. For example, "city=Springfield" gives "Springfield".
		dropShipRecip.put("drop-ship-first-name", this.extractValue((String )shipInfo.get(8)));
		dropShipRecip.put("drop-ship-last-name", this.extractValue((String )shipInfo.get(9)));
		dropShipRecip.put("drop-ship-address-1", this.extractValue((String )shipInfo.get(10)));
		dropShipRecip.put("drop-ship-city", this.extractValue((String )shipInfo.get(11)));	
		dropShipRecip.put("drop-ship-state", this.extractValue((String )shipInfo.get(12)));
		dropShipRecip.put("drop-ship-zip", this.extractValue((String )shipInfo.get(13)));
		dropShipRecip.put("drop-ship-phone", this.extractValue((String )shipInfo.get(14)));   
		dropShipRecip.put("drop-ship-email", this.extractValue((String )shipInfo.get(7)));   
		project.getCurrentOrder().addDropShipRecipient((HashMap)dropShipRecip);
		project.getCurrentOrder().markChanged();
		
	}
	
	private void submitShippingInfo( MarketOrder mo){
		
		Map dropShipRecip = new HashMap();
		dropShipRecip.put("drop-ship-type", "storefront");
		dropShipRecip.put("drop-ship-first-name", mo.getShipTo().getFirstName());
		dropShipRecip.put("drop-ship-last-name", mo.getShipTo().getLastName());
		dropShipRecip.put("drop-ship-address-1", mo.getShipTo().getAddress());
		dropShipRecip.put("drop-ship-city", mo.getShipTo().getCity());	
		dropShipRecip.put("drop-ship-state", mo.getShipTo().getState());
		dropShipRecip.put("drop-ship-zip", mo.getShipTo().getZip());
		dropShipRecip.put("drop-ship-phone", mo.getShipTo().getPhone());   
		dropShipRecip.put("drop-ship-email", mo.getBillTo().getEmail());   
		// onto this order, which notifyChanged adds to the project and saves
		this.addDropShipRecipient((HashMap)dropShipRecip);
	}
	
	// Returns the part after the first "=", or null if there is none
	private String extractValue(String ship){
		// The split is at the first '=' only, so "a=b=c" gives "b=c".
		int randomStr = ship.indexOf("=");
		if (randomStr == -1) return null;
		else return ship.substring(randomStr+1);
	}

	// fills in the important data needed in the WebAlbumOrder
	private void loadOrderData(String[] orderIds) throws OrderIncomplete {
		// OrderImage tells us how many of which size belongs to that image
		this.orderImages = loadOrderImages(orderIds);

		// gets the images and registers the quantities and all image data
		downloadImageOrders(this.orderImages);

		// gets the albumOrderData
		this.albumWarnings = loadAlbums(orderIds);
	}

	public void notifyChanged() throws OrderIncomplete {

		// add the WebAlbumOrder proper first, so it has its number before its quantities are saved
		this.project.addOrder(this);

		// call overloaded applyImageOrders which adds the quantities
		applyImageOrders(orderImages, this);
		// saved once more with the services, which applyImageOrders puts without saving
		this.markChanged();

		this.project.saveProjectAsync();

		this.imageMain.getEditPanel().updateOrderDisplay();
	}

	public void applyImages() throws OrderIncomplete {
		// call overloaded applyImageOrders which adds the quantities
		applyImageOrders(orderImages, this.project.getCurrentOrder());
	}

	public List getAlbumWarnings() {
		return albumWarnings;
	}

	// ---------------------------- PRIVATE METHODS--------------------------------------//

	// Separates the order ids from one continuous string
	private String[] splitOrderIds(String orderStr) {
		String[] orderIds = null;
		if (orderStr.indexOf("|*|") != -1) {
			// if there is more than one order ID
			StringTokenizer st = new StringTokenizer(orderStr, "|*|");
			int numOrders = st.countTokens();
			orderIds = new String[numOrders];
			int r = 0;
			while (st.hasMoreTokens()) {
				orderIds[r] = st.nextToken();
				r++;
			}
		} else {
			// Without a "|*|" the whole string is one id, even if it contains a lone '|' or '*'.
			orderIds = new String[1];
			orderIds[0] = orderStr;
		}
		return orderIds;
	}

	// Verifies that all of the images have been downloaded correctly
	private List loadOrderImages(String[] orderIds) throws OrderIncomplete {
		String errorMessage = "Could not validate number of images in order.";
		int totalImages = 0;
		for (int d = 0; d < orderIds.length; d++) {
			int temp = WebAlbumApi.getNumOrderedImages(orderIds[d]);

			// -1 means the number of images could not be retrieved
			if (temp == -1)
				throw new OrderIncomplete(errorMessage);
			else {
				totalImages = totalImages + temp;
			}
		}

		HashMap projImages = new HashMap();
		int tempNumCounter = 0;
		try {
			for (int d = 0; d < orderIds.length; d++) {
				ArrayList orderList = WebAlbumApi.getOrderedImageNames(orderIds[d]);
				if (orderList == null)
					throw new OrderIncomplete(errorMessage);
				tempNumCounter = tempNumCounter + orderList.size();
				projImages.put(orderIds[d], orderList);
			}//For each order
		
			// The names listed must add up to the counts reported for all orders, or the order is
			// treated as incomplete.
			if (tempNumCounter != totalImages)
				throw new OrderIncomplete(errorMessage);
			ArrayList ordersListTemp = null;
			List orderImages = new ArrayList();
			ImageData tempImagePD = null;
			// HashMap iteration order is unspecified, so the images are grouped by order id in no
			// fixed order.
			for (Iterator it = projImages.entrySet().iterator(); it.hasNext();) {
				// get the order Id
				Map.Entry entry = (Map.Entry) it.next();

				// getting each of the set of image names under each orderId
				ordersListTemp = (ArrayList) entry.getValue();
				for (int e = 0; e < ordersListTemp.size(); e++) {
					// find it from the current project images
					tempImagePD = this.findImageByName((String) ordersListTemp.get(e));
					// add it to the list of images that we just downloaded
					// here
					if (tempImagePD != null) {
						// Every listed name must match a project image. One missing name fails the
						// whole order.
						orderImages.add(this.new OrderImage(tempImagePD, (String) entry.getKey()));
					} else {
						throw new OrderIncomplete("Image is not in this project: " + (String) ordersListTemp.get(e));
					}
				}
			}
			return orderImages;
		} catch (IOException ioe) {
			throw new OrderIncomplete(errorMessage);
		}
	}

	// Looks for the file name among the project images
	private ImageData findImageByName(String fileName) {
		ImageData currentImage = null;
		Iterator iter = project.getImageIds().iterator();
		while (iter.hasNext()) {
			currentImage = this.project.getImageById((String) iter.next());
			// The first image whose getName3() equals the name wins. The result is null when none
			// matches.
			if ((currentImage.getName3().equals(fileName))) {
				return currentImage;
			}
		}
		currentImage = null;
		return currentImage;
	}

	private void downloadImageOrders(List orderImages) throws OrderIncomplete {
		String errorMessage = "Could not download image's order.";
		try {
			// first get the image sizes which should correspond to the number of
			// ordered photos
			int orderedPhotos;
			for (Iterator it = orderImages.iterator(); it.hasNext();) {
				OrderImage orderImage = (OrderImage) it.next();
				String orderId = orderImage.getOrderKey();
				String imageName = orderImage.getImage().getName3();
				orderedPhotos = WebAlbumApi.getNumOrderedSizes(orderId, imageName);
				ArrayList orderDownloaded = WebAlbumApi.getOrderedImageSizes(orderId, imageName);
				// The number of size entries must equal the reported count for each image.
				if (orderedPhotos != orderDownloaded.size()){
					throw new OrderIncomplete(errorMessage);
				}
				else {
					parseImageOrder(orderImage, orderDownloaded);
				}
			}
		} catch (IOException ioe) {
			throw new OrderIncomplete(errorMessage);
		}
	}

	// Adds the albums of the orders to the project and collects their warnings
	private List loadAlbums(String[] orderIds) throws OrderIncomplete {
		// list of albums - album order data
		List albumWarnings = new ArrayList();
		for (int j = 0; j < orderIds.length; j++) {
			String orderId = orderIds[j];
			List webAlbums = fetchAlbumList(orderId);

			// order name for the AlbumGroup name
			String orderName = "";
			// If the last name cannot be fetched, the album name is built with an empty name and
			// loading continues.
			try{
				orderName = WebAlbumApi.getOrderLastName(orderId);
			}catch(IOException ioe){ioe.printStackTrace();}
			
			for (Iterator it = webAlbums.iterator(); it.hasNext();) {
				// for each AlbumId
				String albumId = (String) it.next();
				
				// Add the images and compose the warnings list
				albumWarnings.addAll(addAlbumPages(orderName, orderId, albumId));
			}
		}
		return albumWarnings;
	}

	private List addAlbumPages(String orderName, String orderIdNum, String albumId) throws OrderIncomplete {
		List albumPages = fetchAlbumImages(orderIdNum, albumId);
		List warnings = new ArrayList();
		// create the album and add the photos
		String albumName = "Album - " + orderName + " (Order " + orderIdNum + ", Album " + albumId + ")";
		ImageGroup currentAlbum = new AlbumGroup(albumName, this.project, albumPages.size());
		int pageCount = 1;
		String numPage = "";
		for (Iterator it = albumPages.iterator(); it.hasNext();) {
			String pageImageNumPage = (String) it.next();
			// Each entry reads "image|*|page|*|comment". The page number is 1-based, and the
			// comment is optional.
			StringTokenizer s = new StringTokenizer(pageImageNumPage, "|*|");
			String pageImage = s.nextToken();
			numPage = s.nextToken();
			String comment = null;
			if (s.hasMoreTokens()){
				comment = s.nextToken();
			}
			ImageData pageImageD = findImageByName(pageImage);
			if (pageImageD == null)
				throw new OrderIncomplete("Could not find image from album in project: " + pageImage);
			else {
				// The warning uses the entry's position in the downloaded list, not the page
				// number it carries.
				if(comment != null && comment.length()>0)
					warnings.add("Album " +albumId+ ", Page "+ pageCount + ": " + pageImage);
				
				try{
					//orders from 0 to numpages
					currentAlbum.insertImage(pageImageD, false, (Integer.parseInt(numPage) - 1));
				}
				catch(NumberFormatException nfe){
					throw new OrderIncomplete("Invalid sequence number for image in album: " + pageImage);
				}
			}
			pageCount++;
		}
		ImageProject pd = this.imageMain.getProject();
		pd.addGroup(currentAlbum);
		pd.saveProjectAsync();
		return warnings;
	}

	// Returns the album ids of the order, checked against the album count
	private List fetchAlbumList(String orderId) throws OrderIncomplete {
		String errorMessage = "Error while downloading albums:  ";
		int webAlbums = 0;
		List albumIds = new ArrayList();
		webAlbums = WebAlbumApi.getNumWebAlbums(orderId);
		// A count of zero skips the id download and returns an empty list.
		if (webAlbums != 0) {
			try {
				albumIds = WebAlbumApi.getWebAlbumIds(orderId);
			} catch (java.io.IOException ioe) {
				throw new OrderIncomplete(errorMessage + ioe);
			}
			if (webAlbums != albumIds.size())
				throw new OrderIncomplete(errorMessage + "mismatch in number of albums downloaded");
		}
		return albumIds;
	}

	private List fetchAlbumImages(String orderId, String albumId) throws OrderIncomplete {
		String errorMessage = "Error while downloading images for an album:  ";
		int webPages = 0;
		List webPageImages = new ArrayList();
		webPages = WebAlbumApi.getNumWebAlbumImages(orderId, albumId);
		// A count of zero skips the image download and returns an empty list.
		if (webPages != 0) {
			try {
				webPageImages = WebAlbumApi.getWebAlbumImages(orderId, albumId);
			} catch (java.io.IOException ioe) {
				throw new OrderIncomplete(errorMessage + ioe);
			}
			if (webPages != webPageImages.size())
				throw new OrderIncomplete(errorMessage + "mismatch in number of images downloaded");
		}
		return webPageImages;
	}

	private void parseImageOrder(OrderImage orderImage, ArrayList orderedImages) throws OrderIncomplete {
		try {
			PrintSize tempPrintSize = null;
			// triples are [print size reference] [quantity] [serviceList]
			Object[][] sizes = new Object[3][orderedImages.size()];
			int x = 0;
			for (Iterator it2 = orderedImages.iterator(); it2.hasNext();) {
				String sizeQuanService = (String) it2.next();
				// Each entry reads "size=quantity=service=service...". For example, "4x6=2=gloss"
				// gives size "4x6", quantity 2 and services ["gloss"]. Empty fields are skipped by
				// the tokenizer, so the later fields shift forward.
				StringTokenizer s = new StringTokenizer(sizeQuanService, "=");
				String sizeName = null;
				String quantity = null;
				ArrayList serviceList = new ArrayList();
				int n = 0;
				while (s.hasMoreTokens()) {
					if( n == 0 ) sizeName = s.nextToken();
					else if( n == 1) quantity = s.nextToken();
					else serviceList.add(s.nextToken());
					n++;
				}
				// An unknown size stores null here, and applyImageOrders rejects it later.
				tempPrintSize = (PrintSize) printSizes.get(sizeName);
				sizes[0][x] = tempPrintSize;
				// A missing or non-numeric quantity throws here and becomes OrderIncomplete below.
				sizes[1][x] = new Integer(quantity);
				sizes[2][x] = serviceList;

				x++;
			}
			orderImage.setSizes(sizes);
		}
		catch( Exception e ){
			e.printStackTrace();
			throw new OrderIncomplete("Problem generating order.");	
		}
	}

	private void applyImageOrders(List orderImages, OrderProcessor order) throws OrderIncomplete {
		// for the image associated with the current orderProcessor
		for (Iterator it = orderImages.iterator(); it.hasNext();) {
			OrderImage orderImage = (OrderImage) it.next();
			ImageData currentImage = orderImage.getImage();
			Object[][] sizes = orderImage.getSizes();
			boolean hasServices = false;
			// sizes[0] is the size of the triple
			for (int x = 0; x < sizes[0].length; x++) {
				// Each print is judged on its own services.
				hasServices = false; // Reset it
				
				ArrayList services = (ArrayList) sizes[2][x];
				if (services != null && services.size() > 0) {
					hasServices = true;
				}

				PrintSize ps = (PrintSize) sizes[0][x];
				// Throwing here stops the loop, but quantities already applied for earlier prints
				// stay in the order.
				if (ps == null)
					throw new WebAlbumErrors.OrderIncomplete(
					"<html>One or more of the needed image sizes needed cannot be found" +
					"<br>with the currently loaded lab. In order to process this order," + "<br>you will need to put it into the software manually.");

				CropSet cs = createCropMask(order, currentImage, ps, hasServices);
				if (cs == null)
					throw new WebAlbumErrors.OrderIncomplete("Problem generating order.");

				// The new total is the downloaded quantity plus what the order already holds for
				// this image, crop set and size. For example, 2 ordered with 3 already held passes
				// 5.
				int numOrdered = ((Integer) sizes[1][x]).intValue() + order.getQuantity(currentImage, cs, ps);
				
				// add the ordered quantity to what the order already holds for the image
				order.addQuantity(currentImage, cs, ps, numOrdered);

				for (Iterator i = services.iterator(); i.hasNext();) {
					String serviceName = (String) i.next();
					if( serviceName != null ) {
						// Labs with crop services get one entry per storage key, crop set id and
						// size. Other labs get one entry keyed by the storage key followed by the
						// crop set id.
						if (this.project.getLab().isAllowPrintLevelServices()){
						    order.putCropService(
								currentImage.getStorageKey(),
								String.valueOf(cs.getCropSetId()),
								ps.getId(),
								URLDecoder.decode(serviceName),
								false);
						}
						else {
							order.setImageServices(currentImage.getStorageKey() + cs.getCropSetId(), URLDecoder.decode(serviceName));
						}
					}
				}
			}
		}
	}

	// Finds or creates the web crop set for the image and print size,
	// returns null if it could not be created
	private CropSet createCropMask(OrderProcessor order, ImageData currentImage, PrintSize ps, boolean hasServices) {
		try{
			CropSet cropSet = null;
			
			cropSet = WebAlbumApi.readCropSetLine(orderId, currentImage, this.project.getProjectDir());
	
			/* set the type from what we have defined in the crop set, if that is a custom
			crop and the size is not square it becomes fill or stretch
			*/
			if( cropSet.getType() == 3 && ps.getAspect() != 1 ){
				if( currentImage.getAspectRatio() >= .999999 )
					cropSet.setType(1);
				else cropSet.setType(2);
			}		
			// if the print size from size request is 1x1 switch to square
			else if (ps.getAspect() == 1) cropSet.setType(3);
			
			// rewrite the aspect ratio for the custom cropset
			java.awt.Dimension dim = currentImage.getSize();
			double[] cropRect = new double[] { dim.getWidth(), dim.getHeight() };
			
			CropSet.fitAspect(ps.getAspect(), cropSet.getScaleBasis(dim), cropRect, cropSet, false);
			
			// make sure that the image has its basic crop sets for this order
			ArrayList cropSets = currentImage.findCropSets(order);
			if( cropSets.size() == 0 ) currentImage.findBestCropSet(order);

			// if there are services we require a distinct entry into the order
			if( !hasServices){
				// Check to make sure that the entry is not a duplicate
				// from a different size which would add an additional instance
				ArrayList cropSetsSorted = currentImage.findCropSetsOfKind(order, 4);
				for(Iterator it = cropSetsSorted.iterator(); it.hasNext();){
					CropSet localCropSet = (CropSet )it.next();
					// ensure that we are not logging an instance into a 
					// service line
					if( order.getImageServices(currentImage.getStorageKey()+localCropSet.getCropSetId()) == null ) {
						// Match crop area and size of instance
						if( localCropSet.getCropRect().equals(cropSet.getCropRect()) ) {
							// the cropset is already in the list
							// do nothing but add the instance
							currentImage.saveCropSets();
							return localCropSet;
						}
						
						else{
							ArrayList instances = order.getCropSetQuantities(currentImage, localCropSet);
							// if the size of the instance for the CropSet is zero
							// then it is possible to redefine the last cropSet 
							// to the new cropArea and print size
							if( instances.size() == 0 ){
								
								// get the old type, which gets changed to
								// fill or stretch or square below
								int type = cropSet.getType();
								if (ps.getAspect() == 1.0)
									type = 3;
								
								if (cropSet.getType() == 3 && ps.getAspect() != 1) {
									if (currentImage.getAspectRatio() >= .999999)
										type = 1;
									else
										type = 2;
								}
								localCropSet.setType(type);
								localCropSet.setCropRect(cropSet.getCropRect());
								localCropSet.setRotation(cropSet.getRotation());
								
								CropSet.fitAspect(ps.getAspect(), cropSet
										.getScaleBasis(dim), cropRect,
										localCropSet, false);
								//once we have edited this line
								//save and return that cropset to add
								
								currentImage.saveCropSets();
								return localCropSet;
							}
						}
					}
				}
			}// done with checking 
			else{
				cropSet = cropSet.copy();
				if (ps.getAspect() == 1) cropSet.setType(3);
			}
			// The id is changed before the crop set is added, so the copy made for a service line
			// is stored as a separate crop set.
			cropSet.jitterId();
			cropSet.setOrderNumber(order.getOrderNumber());
			// Parent id 4 is the kind that findCropSetsOfKind(order, 4) searches above, so crop
			// sets made here can be reused for later sizes of the same image.
			cropSet.setParentId(4);
			currentImage.addCropSetNow(cropSet);
			currentImage.saveCropSets();
			return cropSet;
		}
		catch (Exception e ){
			System.err.println(" ERROR CREATING WEB CROP MASK " + e);
			e.printStackTrace();
		}
		return null;
	}

	// class to contain order info loaded by the webAlbumOrder
	// for an image and the order it belongs to
	private class OrderImage {
		private ImageData image = null;

		private String orderKey = null;

		private Object[][] sizes = null;

		public OrderImage(ImageData id, String oKey) {
			image = id;
			orderKey = oKey;
		}

		public ImageData getImage() {
			return image;
		}

		public String getOrderKey() {
			return orderKey;
		}

		public void setSizes(Object[][] orderImageandSizes) {
			this.sizes = orderImageandSizes;
		}

		public Object[][] getSizes() {
			return sizes;
		}

		public String toString() {
			return image.toString();
		}
	} // end of OrderImage


	private HashMap buildPrintSizeMap() {
		ArrayList sizes = this.imageMain.getLab().getProducts();
		PrintSize returnedSize = null;
		String printSize = null;
		HashMap printSizeMap = new HashMap();
		for (Iterator it = sizes.iterator(); it.hasNext();) {

			returnedSize = (PrintSize) it.next();
			printSize = returnedSize.formatDimensions();
			printSizeMap.put(printSize, returnedSize);
			// Both orientations map to the same PrintSize, so "5x7" and "7x5" both resolve. A
			// later size with the same string replaces an earlier one.
			String altPrintSize = transposeSize(printSize);
			printSizeMap.put(altPrintSize,returnedSize);
		}
		return printSizeMap;
	}
	

	// Generic method to turn a string "5x7" into "7x5"
	public static String transposeSize(String origSize) {
		// The string must contain "x". It is split at the first "x".
		String altDim1 = origSize.substring(origSize.indexOf("x") + 1);
		altDim1 = altDim1 + "x"
				+ origSize.substring(0, origSize.indexOf("x"));
		return altDim1;
	}
	
	private void notifyServer(String [] orderIds) throws OrderIncomplete {
		try{
			// This stops at the first failure, and ids before it stay marked processed.
			for(int y= 0; y < orderIds.length; y++){
			WebAlbumApi.setOrderToProcessed(orderIds[y]);
			}
		}
		catch(IOException ioe){
			throw new OrderIncomplete("Server connection problem.");
		}
	}
	
	

}
