/*
 * Reads a Photoshop-style layered file from one buffered stream and turns each layer into a layer
 * on the host editor's composite. readDocument runs the steps in a fixed order: header, resource
 * section, layer records, then per-layer channel data. Each step consumes bytes from the shared
 * stream, so the order cannot change, and the stream is closed at the end. When the file has no
 * layer records, createFlatLayer describes the merged image as a single layer, and readChannel
 * then takes row lengths from one shared table. A scale factor that fits the layers into the
 * composite is computed before any layer is added; unmasked layers are written to JPEG files and
 * attached as frame layers.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.CompositeEditor;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.AlphaMaskExtractor;
import com.torberel.client.album.flush.AlbumImage2;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.DropShadowLayer;
import com.torberel.client.album.flush.TemplateFlusher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds the parse state for one file; one instance serves one read, because read closes the stream
 * when it ends.
 */
public class PsdReader {

	/**
	 * Image type used for offset layer images
	 */
	public static int imageType = BufferedImage.TYPE_INT_ARGB;

	/**
	 * Opened by the constructor and closed and nulled by close(); every read helper goes through
	 * it.
	 */
	protected BufferedInputStream input = null;

	/**
	 * Copied from numLayers in readLayers, so getLayerCount returns 0 until read has run.
	 */
	protected int layerCount = 0;
	protected BufferedImage[] layerImages = null;

	protected int channels = 0;

	protected int width = 0;
	protected int height = 0;

	protected int numLayers = 0;
	/**
	 * True while each channel carries its own compression flag; createFlatLayer clears it so
	 * readChannel uses the merged row table instead.
	 */
	protected boolean readsMergedData = true;

	protected LayerInfo[] layers = null;

	/**
	 * Set per channel by readChannel; in merged mode it becomes true on the first channel and
	 * stays true.
	 */
	protected boolean rleCompressed = false;
	/**
	 * Set by computeScale before readLayers; it multiplies file pixel coordinates in addLayer and
	 * addLayerWithMask.
	 */
	private double scale = 0;
	private CompositeEditor host = null;

	/**
	 * In merged mode this holds one row length per row of every channel, read up front;
	 * mergedRowOffset advances by height per channel so each channel gets its own slice.
	 */
	private short[] rowByteCounts = null;
	private boolean mergedRle = false;
	private int mergedRowOffset = 0;

	public static void main(String args[]) {
		try {
			new PsdReader(new File("C:\\img.psd"), null).read();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file is opened at once and stays open until read() finishes.
	 */
	public PsdReader(File psdFile, com.torberel.client.album.flush.CompositeEditor host) throws IOException {
		this.host = host;
		this.input = new BufferedInputStream(new FileInputStream(psdFile));
	}

	public void read() throws IOException {
		readDocument();
	}

	/**
	 * Layer records must be parsed before computeScale, because the scale is derived from layer
	 * sizes. Pixel data follows the records in the stream. The finally block closes the stream
	 * even when parsing throws.
	 */
	protected void readDocument() throws IOException {
		try {
			readHeader();
			skipLayerBlocks();
			readLayerRecords();
			if(this.numLayers <= 0) createFlatLayer();
			this.computeScale();
			readLayers();
		}
		finally {
			this.close();
		}
	}

	/**
	 * Reads the fixed header: 4-byte signature, 2-byte version, 6 reserved bytes, 2-byte channel
	 * count, 4-byte height and width, 2-byte depth and mode (26 bytes in all). It then skips the
	 * length-prefixed colour mode block.
	 */
	protected void readHeader() throws IOException {

		String sig = readString(4);
		short ver = readShort();

		skipBytes(6);

		channels = readShort();

		height = readInt();
		width = readInt();

		short depth = readShort();
		short mode = readShort();

		checkSize(width, height);
		if (channels < 0) {
			throw new IOException("Unsupported psd format.");
		}

		if (!sig.equals("8BPS") || ver != 1) {
			throw new IOException("Unsupported psd format.");
		}

		// Only depth 8 with mode 3 passes; the message names this as 24-bit RGB.
		if (depth != 8 || mode != 3) {
			throw new IOException(
					"This psd file has a layer that is not an 24-bit RGB layer");
		}

		int modeDataLength = readInt();

		skipBytes(modeDataLength);
	}

	/**
	 * Skips the length-prefixed section of resource blocks after the header. Each block is a
	 * 4-byte signature, 2-byte id, padded Pascal name, and padded data. The loop ends once the
	 * counted bytes reach zero or below.
	 */
	protected void skipLayerBlocks() throws IOException {

		int remaining = readInt();
		while (remaining > 0) {
			//signature
			readString(4);
			remaining -= 4;

			//resource id
			readShort();
			remaining -= 2;

			//pascal name, padded to an even size
			int nameLength = readUnsignedByte();
			remaining--;
			// The length byte plus the name must fill an even count. An empty name consumes one
			// pad byte. Length 4 becomes 5, so 1+5=6 bytes are read; length 3 stays 3, giving 4.
			if (nameLength == 0) {
				readUnsignedByte();
				remaining--;
			} else if (nameLength % 2 == 0) {
				nameLength++;
			}
			if (nameLength > 0) {
				readString(nameLength);
				remaining -= nameLength;
			}

			//resource data, padded to an even size
			int dataSize = readInt();
			remaining -= 4;
			// Data is padded to an even size: a declared 5 skips 6 bytes.
			if (dataSize % 2 != 0) {
				dataSize++;
			}
			if (dataSize > 0) {
				skipBytes(dataSize);
				remaining -= dataSize;
			}
		}
	}

	/**
	 * The first int is the layer section length, and a value of 8 is taken to mean no layer
	 * records, so 8 bytes are skipped. Otherwise the next int is ignored and a signed layer count
	 * follows, whose sign is dropped. Each record's optional parts are tracked in extDataSize,
	 * which is decremented as bytes are consumed.
	 */
	protected void readLayerRecords() throws IOException {
		//no layers, read merged data
		if (readInt() == 8) {
			numLayers = 0;
			skipBytes(8);
			return;
		}

		//some lenght, not needed
		readInt();

		numLayers = readShort();

		if (numLayers < 0) {
			numLayers = Math.abs(numLayers);
		}

		layers = new LayerInfo[numLayers];
		for (int k = 0; k < numLayers; k++) {
			LayerInfo l = new LayerInfo();
			layers[k] = l;
			l.top = readInt();
			l.left = readInt();
			// The record stores bottom and right edges, so size is edge minus origin: top 10 and
			// bottom 110 give height 100.
			l.height = readInt() - l.top;
			l.width = readInt() - l.left;
			checkSize(l.width, l.height);

			l.channelCount = readShort();
			if (l.channelCount < 0) {
				throw new IOException("Unsupported psd format.");
			}
			l.channelIds = new int[l.channelCount];
			l.channelLengths = new int[l.channelCount];

			int totalLength = 0;
			// Each channel entry is a 2-byte id followed by its 4-byte data length.
			for (int i = 0; i < l.channelCount; i++) {
				short aux = readShort();
				int auxLength = readInt();
				totalLength += auxLength;
				l.channelIds[i] = aux;
				l.channelLengths[i] = auxLength;
			}
			String B = readString(4);

			if (!B.equals("8BIM")) {
				throw new IOException("Unsupported psd format.");
			}

			//blend mode
			B = readString(4);

			//opacity
			l.opacity = readUnsignedByte();
			
			//clipping
			int aux = readUnsignedByte();
			
			//flags
			aux = readUnsignedByte();
			
			//filler
			aux = readUnsignedByte();
			
			int extDataSize = readInt();
			int sextDataSize = extDataSize;
			//Layer mask data
			int maskSize = readInt();
			extDataSize -= 4;
			// A 20-byte mask block is one rectangle, default colour, flags and 2 pad bytes
			// (16+1+1+2). A larger block carries two more bytes and a second rectangle, which
			// replaces the first.
			if(maskSize != 0) {
				l.hasMask = true;
				l.maskTop = readInt();
				l.maskLeft = readInt();
				l.maskHeight = readInt() - l.maskTop;
				l.maskWidth = readInt() - l.maskLeft;
				extDataSize -= 16;
				
				//default color
				aux = readUnsignedByte();
				extDataSize--;
				
				//flags
				aux = readUnsignedByte();
				extDataSize--;
				
				//read mask parameters
				if (maskSize == 20) {
					aux = readShort();
					extDataSize -= 2;
				} else {				
					readUnsignedByte();
					extDataSize--;
					
					readUnsignedByte();
					extDataSize--;
					
					l.maskTop = readInt();
					l.maskLeft = readInt();
					l.maskHeight = readInt() - l.maskTop;
					l.maskWidth = readInt() - l.maskLeft;
					extDataSize -= 16;
				}
			}//layer mask data
			
			//Layer blending ranges 
			extDataSize -= 4;
			int layerBlendRangeSize = readInt();
			skipBytes(layerBlendRangeSize);
			extDataSize -= layerBlendRangeSize;
			
			//Name (pascal string)
			int nameLength = readUnsignedByte();
			extDataSize--;
			// The name is padded so the length byte plus the name is a multiple of 4. Empty names
			// consume 3 pad bytes. Length 5 gives 6, rounded to 8, so 7 bytes are read.
			if(nameLength == 0) {
				readUnsignedByte();
				readUnsignedByte();
				readUnsignedByte();
				extDataSize-=3;
			} else { 
				int padded = nameLength + 1;
				if ((padded % 4) != 0) padded += (4 - (padded % 4));
				nameLength = padded - 1;

				if (nameLength > 0) {
					readString(nameLength);
					extDataSize-=nameLength;
				}
			}
			
			//Additional layer information.
			while(extDataSize > 0) {
				String sig = readString(4);
				extDataSize-=4;
				String key = readString(4);
				extDataSize-=4;
				int extaData =  readInt();
				extDataSize-=4;
			
				if("SoCo".equals(key)) {
				
					//descriptor version
					int  dversion = readInt();
					//the rest of the descriptor is not used
					skipBytes(extaData - 4);
					extDataSize-=extaData;
				} else if("lrFX".equals(key)) {
					readShort();
					
					extDataSize-=2;
					int effectCount = readShort();
					int extraSize=4;

					extDataSize-=2;
					for(int i = 0; i < effectCount; i++) {
						readString(4);
						extDataSize-=4;
						String effectKey = readString(4);
						extDataSize-=4;
						int effectDataSize = readInt();
						extDataSize-=4;
						extraSize += effectDataSize + 12;
						// The shadow fields read here total 41 bytes (4+4+4+4+4+2+4+12+1+1+1); any
						// remaining effect bytes are skipped.
						if("dsdw".equals(effectKey)) {
							extDataSize -= effectDataSize;
							//version
							readInt();
							// The int is narrowed to its low 16 bits.
							l.shadowBlur = (short)readInt();
							//intensity
							readInt();
							l.shadowAngle = readInt();
							l.shadowDistance = readInt();
							//color space
							skipBytes(2);
							l.shadowColor = readInt();
							//rest of the color and blend mode
							skipBytes(12);
							l.shadowEnabled = readUnsignedByte() == 1;
							l.shadowGlobalLight = readUnsignedByte() == 1;
							// A byte of 191 becomes about 0.75.
							l.shadowOpacity = readUnsignedByte()/255f;
							skipBytes(effectDataSize - 41);
						} else {
							skipBytes(effectDataSize);
							extDataSize-=effectDataSize;
						}
					}
					if(extaData - extraSize > 0) {
						skipBytes(extaData - extraSize);
						extDataSize-=extaData - extraSize;
					}
				} else {
					//other additional information is skipped
					skipBytes(extaData);
					extDataSize-=extaData;
				}
			}
		}
	}

	/**
	 * For each layer it fits by width if the layer is relatively wider than the composite, else by
	 * height, and keeps the smallest factor, capped at 100. For an 800x600 composite, a 1600x900
	 * layer gives 800/1600=0.5 and a 1000x1000 layer gives 600/1000=0.6, so the scale is 0.5.
	 */
	private void computeScale() {
		Dimension size = this.host.getComposite().getSize();
		double frameRatio = size.getWidth()/size.getHeight();
		double minRatio = 100;
		for(int i = 0; i < this.numLayers; i++) {
			double layerRatio = (double)(this.layers[i].width)/(double)(this.layers[i].height);
			double auxRatio = 1; 
			if(frameRatio < layerRatio) {
				auxRatio = size.getWidth()/this.layers[i].width;
			} else {
				auxRatio = size.getHeight()/this.layers[i].height;
			}
			minRatio = Math.min(minRatio, auxRatio);
		}
		this.scale = minRatio;
	}
	/**
	 * Places a layer by its mask rectangle. Coordinates are scaled and then divided by the
	 * composite size, so the rectangle is in fractions of the composite: mask x 200, scale 0.5 and
	 * width 800 give 0.125. The layer gets geometry, opacity and shadow, shown with a light gray
	 * colour.
	 */
	private void addLayer(LayerInfo layer) {
		Point origin = new Point(layer.maskLeft, layer.maskTop);
		Dimension size = new Dimension(layer.maskWidth, layer.maskHeight);
		
		TemplatePanel2 doc = this.host.getComposite();
		Dimension aSize = doc.getSize();
		double sf = scale;

		double scaledWidth = size.getWidth()*sf;
		double scaledHeight = size.getHeight()*sf;
		double scaledX = origin.getX()*sf;
		double scaledY = origin.getY()*sf;
		
		Rectangle2D.Double rect = new Rectangle2D.Double(scaledX/aSize.getWidth(), scaledY/aSize.getHeight(), scaledWidth/aSize.getWidth(), scaledHeight/aSize.getHeight());
		// Using the current layer count as index appends the new layer after existing ones.
		ImageLayer layer_ = new ImageLayer(this.host.getComposite(), doc.getLayerCount(), rect, ImageMain.instance.getProject(), Color.white);
		layer_.getFirstArea().setBorderWidth(0.0f);
		layer_.setColor(Color.lightGray);
		layer_.setOpacity(layer.opacity/255f);
		if(layer.shadowEnabled) {
			layer_.setShadow(this.createShadow(layer, layer_));
		}
		doc.addLayer(layer_);
	}
	/**
	 * Angle and distance become pixel offsets with dx = -sin and dy = cos. The int cast truncates
	 * toward zero: 90 degrees at distance 10 gives (-10, 0), and 0 degrees gives (0, 10).
	 * regenerateImage is called last, after every parameter is set.
	 */
	private DropShadowLayer createShadow(LayerInfo layer, ImageLayer parent) {
		Rectangle2D.Double rect = new Rectangle2D.Double(0,0,1,1);
		DropShadowLayer sshadow = new DropShadowLayer(rect, rect, parent);
		 sshadow.setRadiusPixels(layer.shadowBlur); //radius pixels
		 
		 sshadow.setShadowOpacity(layer.shadowOpacity);
		 double dx = -Math.sin(Math.toRadians(layer.shadowAngle));
		 double dy = Math.cos(Math.toRadians(layer.shadowAngle));
		 sshadow.setOffsetXPixels((int)(dx*layer.shadowDistance));
		sshadow.setOffsetYPixels((int)(dy*layer.shadowDistance));
		sshadow.regenerateImage();
		return sshadow;
	}
	/**
	 * Same placement arithmetic as addLayer, using the layer rectangle unless hasMask is set. The
	 * image child spans the whole frame and is given the file's base name and the layer's pixel
	 * size.
	 */
	private void addLayerWithMask(LayerInfo layer, File file) {
		Point origin = new Point(layer.left, layer.top);
		Dimension size = new Dimension(layer.width, layer.height);
		
		if(layer.hasMask) {
			origin = new Point(layer.maskLeft, layer.maskTop);
			size = new Dimension(layer.maskWidth, layer.maskHeight);
		}
		
		TemplatePanel2 doc = this.host.getComposite();
		Dimension aSize = doc.getSize();
		double sf = scale;

		double scaledWidth = size.getWidth()*sf;
		double scaledHeight = size.getHeight()*sf;
		double scaledX = origin.getX()*sf;
		double scaledY = origin.getY()*sf;
		
		Rectangle2D.Double rect = new Rectangle2D.Double(scaledX/aSize.getWidth(), scaledY/aSize.getHeight(), scaledWidth/aSize.getWidth(), scaledHeight/aSize.getHeight());
		FrameLayer layer_ = new FrameLayer(this.host.getComposite(), doc.getLayerCount(), rect, ImageMain.instance.getProject(), Color.white);
		
		Rectangle2D.Double rect2 = new Rectangle2D.Double(0,0,1,1);
		AlbumImage2 image = new AlbumImage2(rect2, rect2, layer_, null, null, ImageMain.instance.getProject(), file, new Dimension(layer.width, layer.height));
		
		// Builds the same name saveLayerImages uses for its mask file, which exists only if a mask
		// was extracted.
		final File maskFile = new File(file.getParentFile(), "HR_" + file.getName() +"_mask");
		if(maskFile.exists()) image.setMaskFile(maskFile);

		layer_.setOpacity(layer.opacity/255f);
		layer_.addChild(image);
		if(layer.shadowEnabled) {
			layer_.setShadow(this.createShadow(layer, layer_));
		}
		doc.addLayer(layer_);
	}
	/**
	 * Writes up to three JPEGs that share one base name: an optional mask, a low-res copy, and a
	 * high-res copy. It returns the base path, which is not itself written. The mask and low-res
	 * copy are made before the alpha reset, so both still see the layer's transparency.
	 */
	private File saveLayerImages(BufferedImage composeRgb) throws Exception{
		File fileAux = this.createOutputFile();
		File fileHighRes =  new File(fileAux.getParentFile(), "HR_" + fileAux.getName());
		File fileLowRes =  new File(fileAux.getParentFile(), "LR_" + fileAux.getName());
		File maskFile = new File(fileAux.getParentFile(), fileHighRes.getName() +"_mask");
		BufferedImage mask = new AlphaMaskExtractor(composeRgb, Color.black).extract();
		if(mask != null) {
			ImageUtils.writeJpegFile(mask, maskFile, 1f);
			mask.flush();
			mask = null;
		}
		//low res image
		ImageUtils.writeJpegFile(ImageUtils.scaleImage(composeRgb, SystemPreferences.getLowResSize()/(double)Math.max(composeRgb.getWidth(), composeRgb.getHeight())), fileLowRes, 0.95f);
		 //reset mask
		final WritableRaster alphaRaster = composeRgb.getAlphaRaster();
		if(alphaRaster != null) {
			// One alpha sample per pixel, all 255, makes every pixel fully opaque.
			int[] maskData = new int[composeRgb.getWidth() * composeRgb.getHeight()];
			for(int i = 0; i<maskData.length; i++) maskData[i] = 255;
			alphaRaster.setPixels(0,0,composeRgb.getWidth(), composeRgb.getHeight(), maskData);
		}
		// An RGB copy without alpha is needed for the high-res file; the gray fill lies under the
		// drawn image.
		BufferedImage aux = new BufferedImage(composeRgb.getWidth(), composeRgb.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = (Graphics2D)aux.getGraphics();
		g2d.setColor(new Color(127,127,127));
		g2d.fillRect(0,0, composeRgb.getWidth(), composeRgb.getHeight());
		g2d.drawImage(composeRgb, 0,0,composeRgb.getWidth(), composeRgb.getHeight(), null);
		g2d.dispose();
		//high res image
		ImageUtils.writeJpegFile(aux, fileHighRes, 0.95f);
		aux.flush();
		aux = null;
		composeRgb.flush();
		composeRgb = null;
		return fileAux;
	}
	/**
	 * Names the file by the current millisecond in the composite's images directory. It retries
	 * until neither the HR_ nor the LR_ variant exists, and does not create the base file.
	 */
	private File createOutputFile() {
		File tempProjectDir = TemplateFlusher.getImagesDir(this.host.getComposite());
		// create temp file path
		File file = new File(tempProjectDir, String.valueOf(System.currentTimeMillis()));
		while (new File(file.getParentFile(), "HR_" + file.getName()).exists()
				|| new File(file.getParentFile(), "LR_" + file.getName()).exists()) {
			file = new File(file.getParentFile(), String.valueOf(System
					.currentTimeMillis()));
		}
		return file;
	}

	/**
	 * Return the number of read layers
	 */
	public int getLayerCount() {
		return this.layerCount;
	}

	/**
	 * Returns a layer with its offseted position
	 */
	public BufferedImage getLayer(int i) {
		BufferedImage image = null;

		if (i < 0 || i >= numLayers)
			return image;

		image = this.layerImages[i];
		LayerInfo info = this.layers[i];

		if (info.width == this.width && info.height == this.height)
			return image;

		BufferedImage offsetImage = new BufferedImage(this.width, this.height,
				PsdReader.imageType);

		Graphics2D g2 = offsetImage.createGraphics();
		g2.drawImage(image, info.left, info.top, null);
		g2.dispose();
		image = offsetImage;
		this.layerImages[i] = image;
		return image;
	}

	/**
	 * Returns the size in pixels of the document
	 */
	public Dimension getDocumentSize() {
		return new Dimension(this.width, this.height);
	}

	/**
	 * Returns the composite image
	 */
	public BufferedImage getCompositeImage() {
		return this.getLayer(0);
	}

	/**
	 * Returns the unbounded image, offset value needs to be added
	 */
	public BufferedImage getRawLayer(int i) {
		BufferedImage image = null;

		if (i < 0 || i >= this.numLayers)
			return image;

		image = this.layerImages[i];
		return image;
	}

	/**
	 * Gets the offset for the given image
	 */
	public Point getLayerOffset(int i) {
		Point p = null;

		if (i >= 0 && i < numLayers) {
			int x = this.layers[i].left;
			int y = this.layers[i].top;
			p = new Point(x, y);
		}

		if (p == null)
			p = new Point(0, 0);

		return p;
	}

	/**
	 * Runs right after the merged compression flag, where a value of 1 means RLE. The whole image
	 * becomes one document-size layer with up to 4 channels, ids 0, 1 and 2, with -1 for the
	 * fourth, so readLayers treats it as alpha.
	 */
	protected void createFlatLayer() throws IOException {
		this.mergedRle = readShort() == 1;
		this.readsMergedData = false;
		this.numLayers = 1;
		this.layers = new LayerInfo[1];

		LayerInfo info = new LayerInfo();
		this.layers[0] = info;

		info.height = this.height;
		info.width = this.width;

		int ch = Math.min(this.channels, 4);
		if(this.mergedRle) 
			this.rowByteCounts = readRowCounts(height * this.channels);
		info.channelCount = ch;
		info.channelIds = new int[ch];
		for (int i = 0; i < ch; i++) {
			int id = i;
			if (i == 3) id = -1;
			info.channelIds[i] = id;
		}
	}

	/**
	 * Packs each pixel as a<<24 | r<<16 | g<<8 | b straight into the raster's backing array, with
	 * & 0xff turning signed bytes into 0..255. For example, a=255, r=16, g=32, b=48 gives
	 * 0xFF102030. A failing pixel is printed and left 0.
	 */
	protected BufferedImage composeRgb(int width, int height, byte[] r, byte[] g,
			byte[] b, byte[] a) {
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
				
		final int count = width * height;
		for (int i = 0; i < count; i++) {
			try {
				int aux = 0;
				aux |= a[i] & 0xff;
				aux <<= 8;
	
				aux |= r[i] & 0xff;
				aux <<= 8;
				aux |= g[i] & 0xff;
				aux <<= 8;
				aux |= b[i] & 0xff;
				pixels[i] = aux;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return image;
	}

	/**
	 * Channels are read in record order because their data follows that order in the stream.
	 * Unused channels are still read to move the stream forward, with ids -2 and -3 sized by the
	 * mask. Missing colour channels default to 0 and missing alpha to 255. Zero-size layers
	 * consume their channels but add nothing.
	 */
	protected void readLayers() throws IOException {
		this.layerCount = this.numLayers;

		this.layerImages = new BufferedImage[this.numLayers];

		int count = 0;
		for (int i = 0; i < this.numLayers; i++) {
			LayerInfo info = this.layers[i];

			byte[] r = (byte[]) null;
			byte[] g = (byte[]) null;
			byte[] b = (byte[]) null;
			byte[] a = (byte[]) null;

			for (int ch = 0; ch < info.channelCount; ch++) {
				switch (info.channelIds[ch]) {
				case 0:
					r = this.readChannel(info.width, info.height);
					break;

				case 1:
					g = this.readChannel(info.width, info.height);
					break;

				case 2:
					b = this.readChannel(info.width, info.height);
					break;

				case -1:
					a = this.readChannel(info.width, info.height);
					break;

				case -2:
					this.readChannel(info.maskWidth, info.maskHeight);
					break;

				case -3:
					this.readChannel(info.maskWidth, info.maskHeight);
					break;

				default:
					this.readChannel(info.width, info.height);
					break;
				}
			}

			count = info.width * info.height;

			if (r == null) {
				r = this.createFilledBytes(count, 0);
			}

			if (g == null) {
				g = this.createFilledBytes(count, 0);
			}

			if (b == null) {
				b = this.createFilledBytes(count, 0);
			}

			if (a == null) {
				a = this.createFilledBytes(count, 255);
			}

			if (info.width > 0 && info.height > 0) {
				if(info.hasMask) {
					this.addLayer(info);
				} else {
					BufferedImage composeRgb = this.composeRgb(info.width, info.height, r, g, b, a);
					try{
						File image = this.saveLayerImages(composeRgb);
						this.addLayerWithMask(info, image);
					} catch(Exception e) {
						e.printStackTrace();
						throw new IOException("There was an error adding layer "+i +" to the composite: " + e);
					}
					composeRgb.flush();
					composeRgb = null;
				}
			}
		}//layers
		System.gc();
		System.gc();
		System.gc();
	}

	/**
	 * Reads a channel of the given size, raw or RLE compressed,
	 * and returns its byte data
	 */
	protected byte[] readChannel(int width, int height) throws IOException {
		checkSize(width, height);
		byte[] chan = (byte[]) null;
		int count = width * height;
		short[] lineLen = null;
		if(this.readsMergedData) {
			this.rleCompressed = (this.readShort() == 1);
			if(this.rleCompressed) lineLen = readRowCounts(height);
		} else {
			if(this.mergedRle) {
				lineLen = Arrays.copyOfRange(this.rowByteCounts, this.mergedRowOffset, this.mergedRowOffset + height);
				this.mergedRowOffset += height;
				this.rleCompressed = true;
			}
		}

		if (this.rleCompressed) {
			chan = this.decodeRle(width, height, lineLen);
		}
		else {
			chan = new byte[count];
			this.readBytes(chan, count);
		}

		return chan;
	}

	/**
	 * Each row length is a big-endian 2-byte value.
	 */
	protected short[] readRowCounts(int rowCount) throws IOException {
		short[] lineLen = new short[rowCount];
		for(int i = 0; i < rowCount; i++) {
			lineLen[i] = this.readShort();
		}
		return lineLen;
	}

	/**
	 * Decodes a packet-bits file.
	 */
	protected byte[] decodeRle(int width, int height, short[] lineLen) throws IOException {
		byte[] out = new byte[width * height];
		byte[] buf = new byte[(int) Math.min(2L * width, 0xffff)];

		if (lineLen == null || lineLen.length < height) {
			throw new IOException("Unsupported psd layer compression");
		}

		int llen = 0;
		int ptr = 0;
		for (int i = 0; i < height; i++) {
			llen = lineLen[i] & 0xffff;
			if (llen > buf.length) {
				throw new IOException("Unsupported psd layer compression");
			}

			this.readBytes(buf, llen);
			this.decompressPackBits(buf, 0, llen, out, ptr);
			ptr += width;
		}

		return out;
	}

	/**
	 * This unpacks a byte array with byte-packed-bits compression
	 */
	protected void decompressPackBits(byte[] in, int inOffset, int inLen, byte[] out,
			int outOffset) throws IOException {
		try {
			int in_end = inOffset + inLen;
			int out_offset = outOffset;
			int in_ptr = inOffset;

			while (in_ptr < in_end) {
				byte b = in[in_ptr++];
				int n = b;

				if (n < 0) {
					n = 1 - n;
					b = in[in_ptr++];
					for (int i = 0; i < n; i++) {
						out[out_offset++] = b;
					}
				}
				else {
					n = n + 1;
					try {
						System.arraycopy(in, in_ptr, out, out_offset, n);
					} catch (Exception e) {
						//a malformed literal run is reported and skipped
						e.printStackTrace();
					}
					out_offset += n;
					in_ptr += n;
				}
			}
		} catch (Exception e) { e.printStackTrace(); throw new IOException("Unsupported psd layer compression");}
	}

	/**
	 * A second call does nothing, since input is nulled after closing.
	 */
	protected void close() {
		if (this.input != null) {
			try {
				this.input.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			this.input = null;
		}
	}

	protected int readBytes(byte[] b, int len) throws IOException {
		int read = 0;
		// A null buffer returns 0 without touching the stream.
		if (b == null)
			return read;

		read = this.input.read(b, 0, len);
		return read;
	}

	protected int readBytes(byte[] b) throws IOException {
		return this.input.read(b);
	}

	/**
	 * Returns 0..255, or -1 at the end of the stream, as InputStream.read does.
	 */
	protected int readUnsignedByte() throws IOException {
		return this.input.read();
	}

	/**
	 * Big-endian: bytes 00 00 01 2C give 300.
	 */
	protected int readInt() throws IOException {
		int ch1 = this.readUnsignedByte();
		int ch2 = this.readUnsignedByte();
		int ch3 = this.readUnsignedByte();
		int ch4 = this.readUnsignedByte();
		ch1 = (ch1 << 8) | ch2;
		ch1 = (ch1 << 8) | ch3;
		ch1 = (ch1 << 8) | ch4;
		return ch1;
	}

	/**
	 * Big-endian, narrowed to short, so FF FF gives -1; this is how negative channel ids arrive,
	 * and why decodeRle masks row lengths.
	 */
	protected short readShort() throws IOException {
		int ch1 = this.readUnsignedByte();
		int ch2 = this.readUnsignedByte();
		int n = ch1 << 8 | ch2;
		return (short) n;
	}

	/**
	 * Each byte maps to the char of the same value, so signatures compare directly as strings.
	 */
	protected String readString(int len) throws IOException {
		StringBuffer sb = new StringBuffer("");

		for (int i = 0; i < len; i++) {
			char ch = (char) this.readUnsignedByte();
			sb.append(ch);
		}

		return sb.toString();
	}

	/**
	 * Reads byte by byte; zero or negative lengths skip nothing.
	 */
	protected void skipBytes(int len) throws IOException {
		for (int i = 0; i < len; i++) {
			this.readUnsignedByte();
		}
	}

	/**
	 * The product is computed as long so the check itself cannot overflow, which keeps later
	 * width*height array sizes in range. For example, 50000x50000 is 2.5e9, above
	 * Integer.MAX_VALUE, and is rejected.
	 */
	private static void checkSize(int width, int height) throws IOException {
		if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE) {
			throw new IOException("Unsupported psd format.");
		}
	}

	/**
	 * A fill of 255 is stored as byte -1, which composeRgb reads back as 255; a zero fill relies
	 * on Java's zeroed arrays.
	 */
	protected byte[] createFilledBytes(int len, int fill) {
		byte[] b = new byte[len];

		if (fill != 0) {
			byte bb = (byte) fill;
			for (int i = 0; i < len; i++) {
				b[i] = bb;
			}
		}

		return b;
	}

	/**
	 * One record per layer, in file order. Mask fields hold meaning only when hasMask is set, and
	 * shadow fields only when a drop-shadow effect was read.
	 */
	protected class LayerInfo {

		int left = 0;
		int top = 0;
		int width = 0;
		int height = 0;
		int[] channelLengths = null;
		int channelCount = 0;
		int[] channelIds = null;
		int opacity = 0;

		boolean hasMask = false;
		int maskLeft = 0;
		int maskTop = 0;
		int maskWidth = 0;
		int maskHeight = 0;

		boolean shadowEnabled = false;
		short shadowBlur = 0;
		int shadowColor = 0;
		int shadowAngle = 0;
		int shadowDistance = 0;

		// not read from the file
		int reservedFirst = 0;
		int reservedSecond = 0;
		int reservedThird = 0;
		
		float shadowOpacity = 0;
		
		boolean shadowGlobalLight = false;

		public String toString() {
			String str = "-Layer Info: x " + this.left + " y " + this.top + " w "
					+ this.width + " h " + this.height + " num channels "
					+ this.channelCount + " alpha " + this.opacity +" hasMask "+ this.hasMask +
					" mx "+ this.maskLeft +
					" my "+ this.maskTop +
					" mw "+ this.maskWidth+
					" mh "+ this.maskHeight+
					" has shadow "+ this.shadowEnabled+
					" blur "+this.shadowBlur+
					" angle "+ this.shadowAngle +
					" shadowDistance "+ this.shadowDistance +
					" s opacity "+this.shadowOpacity;
			return str;
		}
	}
}
