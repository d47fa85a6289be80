/*
 * Static helpers that load, convert, transform and write raster images with Java2D, the com.sun
 * JPEG codec, JAI and the com.cytania metadata readers. Loading starts at readImage, which tries
 * the JPEG decoder and, if that fails, decodes through JAI and passes the result through an
 * in-memory JPEG, so both paths end in decodeJpeg. Thumbnails and ICC profiles come from a reader
 * made by ReaderFactory, and the reader's concrete class picks the branch. The rotate methods
 * share one model: rotatedBoundsRounded sizes the canvas, the source is centered in it, and the
 * rotation turns about the canvas center. drawWatermarkAt and applyToneAndSharpen write into the
 * image they are given, while the scale, copy and filter helpers build new images.
 */
package com.torberel.utils;

import com.cytania.reader.ImageReader;
import com.cytania.reader.ReaderFactory;
import com.cytania.reader.jpeg.JpegReader;
import com.cytania.reader.ps6.ImageResourceBlock;
import com.cytania.reader.ps6.PSDutils;
import com.cytania.reader.ps6.PsdMetadataReader;
import com.cytania.reader.tiff.ImageFileDirectory;
import com.cytania.reader.tiff.TiffReader;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.TIFFEncodeParam;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ConvolveOp;
import java.awt.image.ImageProducer;
import java.awt.image.Kernel;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.RenderedImage;
import java.awt.image.ShortLookupTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.media.jai.JAI;
import javax.swing.ImageIcon;

/**
 * All members are static except createCompatibleCopy, which needs an instance; the class holds no
 * mutable fields of its own.
 */
public class ImageUtils
{
/**
 * Holds the same ".jpg" value as JPEG_EXTENSION, so either constant yields the same file names.
 */
public final static String JPG_EXTENSION = ".jpg";
public final static String TIFF_EXTENSION = ".tiff";
public final static String JPEG_EXTENSION = ".jpg";

  /**
   * Returns an image decoded by the JPEG codec whatever the file's format. Any exception from the
   * direct decode sends control to the JAI fallback, including the RuntimeException that
   * decodeJpeg throws when nothing decodes. Exceptions from the fallback reach the outer handlers,
   * which close the file stream and rethrow. The caller therefore gets either an image or an
   * exception, never null.
   */
  public static BufferedImage readImage(File file) throws OutOfMemoryError, IOException, RuntimeException {
    BufferedImage image=null;

    InputStream in = null;
    ByteArrayOutputStream baos = null;
    try {
      try{
        in = new FileInputStream(file);
        // decodeJpeg closes the stream when it succeeds; the finally block closes it again, and a
        // second close of a FileInputStream does nothing.
        image=decodeJpeg(in);
      }
      catch (Exception ex){
        //if reading the jpeg doesn't work, read the image in using the JAI file loader
        JAI.getDefaultInstance();
        // The JAI fileload operation decodes files the JPEG codec rejected; getAsBufferedImage
        // renders the whole image into memory.
        BufferedImage im=javax.media.jai.JAI.create("fileload",file.getAbsolutePath()).getAsBufferedImage();
        // re-encode the JAI decoded image as a JPEG and decode it again

     baos = new ByteArrayOutputStream();
         // writeJpegStream closes baos, but a closed ByteArrayOutputStream still hands out its
         // bytes, so toByteArray on the next line works; quality 0.9 applies only to this
         // intermediate copy.
         ImageUtils.writeJpegStream(im,baos,0.9f);
         // Decoding the re-encoded bytes gives the fallback the same kind of image as the direct
         // path, at the cost of one more lossy JPEG generation.
         image=decodeJpeg(new ByteArrayInputStream(baos.toByteArray()));
     }
    }
    catch (IOException ex) {
      // The stream is closed and nulled here so the finally block skips it; each handler below
      // repeats this before rethrowing.
      if (in != null) {
        try {
          in.close();
          in = null;
        }
        catch (IOException e) {
          System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + e);
        }
      }
      System.err.println("Unable to load image!");
      image=null;
      throw ex;
    }
    catch (IllegalArgumentException ex) {
      if (in != null) {
        try {
          in.close();
          in = null;
        }
        catch (IOException ex2) {
          System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + ex2);
        }
      }
      // IllegalArgumentException is itself a RuntimeException; because this handler comes first,
      // it rethrows without the corrupt-image log line of the next one.
      throw ex;
    }
    catch (RuntimeException ex) {
      if (in != null) {
        try {
          in.close();
          in = null;
        }
        catch (IOException ex2) {
          System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + ex2);
        }
      }
      System.err.println(" THE USER IS TRYING TO IMPORT A CORRUPT IMAGE " + ex);
      image=null;
      throw ex;
    }

    finally {
      if (in != null) {
        try {
          in.close();
          in = null;
        }
        catch (IOException ex) {
          System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + ex);
        }
      }
      // baos is set only when the JAI fallback ran; closing it leaves its contents intact.
      if (baos != null) {
        try {
          baos.flush();
          baos.close();
          baos = null;
        }
        catch (IOException ex) {
          System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" +
                             ex);
        }
      }
    }
    return image;
  }

  /**
   * Decodes one JPEG from the stream and closes the stream on success. Any Exception from decoding
   * is printed and replaced by a RuntimeException with a fixed message, so callers see the
   * original cause only on stderr. OutOfMemoryError passes through unchanged.
   */
  public static BufferedImage decodeJpeg(InputStream in) throws OutOfMemoryError, IOException,
      RuntimeException {
    // Created outside the try, so a failure here propagates as it is instead of becoming the
    // fixed-message RuntimeException.
    JPEGImageDecoder jpgDecoder = JPEGCodec.createJPEGDecoder(in);
    BufferedImage image = null;
    try {
      image = jpgDecoder.decodeAsBufferedImage();
      // When decoding throws, this close is skipped and the stream stays open; readImage closes it
      // in its finally block.
      in.close();
      in = null;
    }
    catch (Exception ex) {
      System.err.println(" COULD NOT OPEN JPEG IMAGE "+ex);
      ex.printStackTrace();
    }
    catch (java.lang.OutOfMemoryError ex)
    {
      throw ex;
    }
    if (image == null) {
      throw new RuntimeException("COULD NOT OPEN JPEG FILE ");
    }
    return image;
  }


  /**
   * Matches by name only, ignoring case, against .jpeg, .jpg, .tif and .tiff; content and
   * existence are not checked. "SCAN.TiF" gives true, "photo.png" false.
   */
  public static boolean isImageFile(File file)
  {
    if (file.getName().toUpperCase().endsWith(".JPEG"))
    {
      return true;
    }
    else if (file.getName().toUpperCase().endsWith(".JPG"))
    {
      return true;
    }
    else if (file.getName().toUpperCase().endsWith(".TIF"))
    {
      return true;
    }
    else if (file.getName().toUpperCase().endsWith(".TIFF"))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   *
   * @param file File
   * @return BufferedImage
   */
  public static BufferedImage createThumbnail(File file)
    throws IOException, InterruptedException
  {
    // Returns the thumbnail embedded in the file, not a scaled copy of the full image. JPEGs use
    // the metadata thumbnail, and TIFFs use that of IFD 0 or of its first child directory. Null
    // means the format has none, or that reading failed with something other than IOException or
    // InterruptedException, which are rethrown.
    Image thumb = null;

    try
    {

      // A reader that is neither JpegReader nor TiffReader leaves thumb null, and the method
      // returns null below.
      ImageReader imReader = ReaderFactory.createReader(file.toString());


      if (imReader instanceof JpegReader)
      {
        JpegReader jpgrReader = (JpegReader) imReader;
        thumb = jpgrReader.getJpegMetadataReader().getThumbnail();

      }
      else if (imReader instanceof TiffReader)
      {
        TiffReader tiffRead = (TiffReader) imReader;
        // A TIFF with no image directories has nothing to take a thumbnail from.
        if (tiffRead.getImageCount() <= 0)
        {
          return null;
        }
        ImageFileDirectory ifd = tiffRead.getIFD(0);
        if (!ifd.hasThumbnail())
        {
          return null;
        }
        // IFD 0 may itself be the thumbnail or hold it in its first child; a first child that is
        // not an ImageFileDirectory leaves thumb null.
        if (ifd.isThumbnail())
        {
          thumb = Toolkit.getDefaultToolkit().createImage(ifd.getThumbnail());

        }
        else if (ifd.getChildCount() > 0)
        {
          if (ifd.getChildAt(0) instanceof ImageFileDirectory)
          {
            ImageFileDirectory chIFD = (ImageFileDirectory) ifd.getChildAt(0);

            ImageProducer ip = chIFD.getThumbnail();
            thumb = Toolkit.getDefaultToolkit().createImage(ip);
          }
        }
      }
      if (thumb == null)
      {
        return null;
      }
      // Toolkit images load asynchronously. Waiting on the tracker makes getWidth and getHeight
      // report real sizes instead of -1 before toBufferedImage copies the pixels. The Frame only
      // serves as the tracker's component.
      MediaTracker mt =  new MediaTracker(new Frame());
      mt.addImage(thumb, 0);
      mt.waitForID(0);
      // A failed load leaves the size unknown (-1) or zero, which counts as no thumbnail.
      if (thumb == null || thumb.getHeight(null) <= 0 || thumb.getWidth(null) <= 0)
      {
        return null;
      }
      BufferedImage bufferedImage = ImageUtils.toBufferedImage(thumb);
      // Releases the Toolkit image's cached pixel data once the BufferedImage copy exists.
      thumb.flush();
      thumb = null;

      return bufferedImage;
    }
    catch (IOException iox)
    {
      throw iox;
    }
    catch (InterruptedException ix)
    {
      throw ix;
    }
    catch (Exception x)
    {
      System.err.println("Error in thumbnail " + file);
      System.err.println("The value of thumb " + thumb);
      x.printStackTrace();

      return null;
    }

  }

   /**
    * Reads one named entry of a ZIP archive fully into memory and builds an ImageIcon from its
    * bytes. Closing the ZipFile in finally also closes the entry stream, so that stream has no
    * close of its own. If no entry has that name, getEntry returns null and no icon is built.
    */
   public static ImageIcon readZipEntryIcon(File file,String ename) throws Exception
  {
    ZipFile zfile = new ZipFile(file);
    try {
    InputStream in = zfile.getInputStream(zfile.getEntry(ename));
    int len = 0;
    ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
    byte buf[] = new byte[4096];
    // Copies in 4096-byte chunks until read returns -1 at the end of the entry.
    while ( (len = in.read(buf)) != -1)
    {
      bout.write(buf, 0, len);
    }
    bout.flush();
    return new ImageIcon(bout.toByteArray());
    } finally {
      zfile.close();
    }

  }

  /**
   * Copies an AWT image into an opaque image compatible with the default screen device, so a
   * graphics environment with a screen is required. The source's width and height must already be
   * known; createThumbnail waits on a MediaTracker before calling this.
   */
  public static BufferedImage toBufferedImage(Image image) {
    GraphicsConfiguration gc =
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().
        getDefaultConfiguration();

    BufferedImage bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null));
    Graphics g = bimage.getGraphics();
    g.drawImage(image, 0, 0, null);

    return bimage;
  }


  /**
   * Suffix test on a plain name, ignoring case: "a.JPEG" and "b.jpg" both match, "c.jpe" does not.
   */
  public static boolean isJpegName(String name)
  {
    String str=name.toUpperCase();
    return str.endsWith(".JPG")||str.endsWith(".JPEG");
  }

  public static boolean isTiffName(String name)
  {
    String str=name.toUpperCase();
    return str.endsWith(".TIF")||str.endsWith(".TIFF");
  }

  /**
   * Scales both axes by one factor with bilinear interpolation into a new image of the source's
   * type. Sizes are rounded, so 201x100 at 0.5 gives 101x50 (100.5 rounds up). The BufferedImage
   * constructor throws for a TYPE_CUSTOM source or for a factor that rounds a side to 0.
   */
  public static BufferedImage scaleImage(BufferedImage bi, double scale) {
    AffineTransform tx = AffineTransform.getScaleInstance(scale, scale);
    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
    int newWidth = (int) Math.round(bi.getWidth() * scale);
    int newHeight = (int) Math.round(bi.getHeight() * scale);
    BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, bi.getType());
    return op.filter(bi, resizedImage);
  }

  /**
   * Same as scaleImage with a factor per axis: 400x300 with scaleX 0.5 and scaleY 2 gives 200x600.
   */
  public static BufferedImage scaleImageXY(BufferedImage bi, double scaleX,
      double scaleY) {
    AffineTransform tx = AffineTransform.getScaleInstance(scaleX, scaleY);
    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
    int newWidth = (int) Math.round(bi.getWidth() * scaleX);
    int newHeight = (int) Math.round(bi.getHeight() * scaleY);
    BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, bi.getType());
    return op.filter(bi, resizedImage);
  }

  /**
   * Bicubic counterpart of scaleImage; the interpolation is passed as a rendering hint, and
   * resizeImage sends gray images here.
   */
  public static BufferedImage scaleImageBicubic(BufferedImage bi, double scale) {
    AffineTransform tx = AffineTransform.getScaleInstance(scale, scale);
    RenderingHints rh = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                                           RenderingHints.VALUE_INTERPOLATION_BICUBIC); // Bicubic
                   AffineTransformOp op = new AffineTransformOp(tx, rh);
    int newWidth = (int) Math.round(bi.getWidth() * scale);
    int newHeight = (int) Math.round(bi.getHeight() * scale);
    BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, bi.getType());
    return op.filter(bi, resizedImage);
  }

  /**
   * Bicubic counterpart of scaleImageXY, with the canvas sized the same way.
   */
  public static BufferedImage scaleImageBicubicXY(BufferedImage bi, double scaleX,
      double scaleY) {
    AffineTransform tx = AffineTransform.getScaleInstance(scaleX, scaleY);
    RenderingHints rh = new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                                           RenderingHints.VALUE_INTERPOLATION_BICUBIC); // Bicubic
    AffineTransformOp op = new AffineTransformOp(tx, rh);
    int newWidth = (int) Math.round(bi.getWidth() * scaleX);
    int newHeight = (int) Math.round(bi.getHeight() * scaleY);
    BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, bi.getType());
    return op.filter(bi, resizedImage);
  }

  /**
   * Scales an image smoothly; gray images are scaled bicubically instead.
   *
   * @param input BufferedImage
   * @param scale double
   * @return BufferedImage
   */
  public static BufferedImage resizeImage(BufferedImage input, double scale) {
    if (input.getType() == BufferedImage.TYPE_BYTE_GRAY) {
      return scaleImageBicubic(input, scale);
    }

    BufferedImage output;
    Graphics g;
    // getScaledInstance with SCALE_SMOOTH does the smoothing, and the sizes are rounded in float,
    // so 1001x500 at 0.5 becomes 501x250. The output keeps the input's type, so a TYPE_CUSTOM
    // input makes the constructor throw.
    Image temp = input.getScaledInstance(Math.round( (float) (input.getWidth() * scale)),
                                         Math.round( (float) (input.getHeight() * scale)), Image.SCALE_SMOOTH);
    //create the new BufferedImage of the right size and type
    output = new BufferedImage(temp.getWidth(null), temp.getHeight(null), input.getType());
    g = output.getGraphics();
    g.drawImage(temp, 0, 0, null);
    g.dispose();
    g = null;
    temp = null;
    return output;
  }

  /**
   * Encodes TIFF through the JAI codec with default TIFFEncodeParam settings. The stream is closed
   * in finally, so a failed encode leaves a partly written file.
   */
  public static void writeTiff(RenderedImage image, File out) throws IOException {
    OutputStream os = new FileOutputStream(out);
    try {
    TIFFEncodeParam param = new TIFFEncodeParam();
    ImageEncoder encoder = ImageCodec.createImageEncoder("TIFF", os, param);
    encoder.encode(image);
    os.flush();
    } finally {
    os.close();
    }
  }

  /**
   * Encodes through the JAI JPEG codec with null parameters; writeJpegFile instead uses the
   * com.sun codec with an explicit quality.
   */
  public static void writeJpeg(RenderedImage image, File out) throws IOException {
    OutputStream os = new FileOutputStream(out);
    ImageEncoder encoder = ImageCodec.createImageEncoder("JPEG", os, null);
    encoder.encode(image);
    os.flush();
    os.close();
  }

  /**
   * Writes a ZIP archive at paf that holds one TIFF entry named entryPath, replacing any existing
   * file rather than appending to it. done becomes true only after the archive is closed, so if
   * any step throws, the finally block deletes the partial archive.
   */
  public static void writeTiffZipEntry(RenderedImage image, File paf,
                                       String entryPath) throws IOException {

    FileOutputStream fos = new FileOutputStream(paf);
    boolean done = false;
    try {
    ZipEntry zipEntry = new ZipEntry(entryPath);
    ZipOutputStream zostream = new ZipOutputStream(fos);
    zostream.putNextEntry(zipEntry);
    TIFFEncodeParam param = new TIFFEncodeParam();
    ImageEncoder encoder = ImageCodec.createImageEncoder(
        "TIFF", zostream, param);
    // The encoder writes straight into the ZIP stream, so the TIFF bytes are compressed as they
    // are produced.
    encoder.encode(image);
    zostream.flush();
    zostream.closeEntry();
    // Closing the ZipOutputStream writes the archive's central directory; only after this is the
    // file a readable archive.
    zostream.close();
    done = true;
    } finally {
      fos.close();
      if (!done) {
        paf.delete();
      }
    }
  }

  /**
   * Flushes the tile cache of the default JAI instance, which holds on to
   * tiles of previous operations.
   */
  public static void flushTileCache() {
    // The cache belongs to the same default instance that readImage and loadImageWithJai use for
    // fileload.
    JAI.getDefaultInstance().getTileCache().flush();
  }

  /**
   * @param image Image
   * @param component Component
   * @return BufferedImage
   */
  public BufferedImage createCompatibleCopy(Image image, Component component) {
    // Component.createImage returns null for a component that is not displayable, so the component
    // must be displayable before this call. The image's size is read with the component as
    // observer and must already be known.
    BufferedImage bi = (BufferedImage) component.createImage(image.getWidth(component),
        image.getHeight(component));
    Graphics2D bGr = bi.createGraphics();
    bGr.drawImage(image, 0, 0, component);
    return bi;

  }

  /**
   * writeJpegStream closes the file stream itself; the finally close covers an encoding failure
   * before that point. bi.flush then releases cached resources of the caller's image, which stays
   * usable.
   */
  public static void writeJpegFile(BufferedImage bi, File f, float quality) throws IOException {
    OutputStream fos = new FileOutputStream(f);
    try {
      writeJpegStream(bi, fos, quality);
    } finally {
      fos.close();
    }
    bi.flush();
    bi = null;
  }

  /**
   * Quality is set on JPEGEncodeParam's 0 to 1 scale with forceBaseline true. The stream is
   * flushed and closed here, so a caller cannot write more to it afterwards.
   */
  public static void writeJpegStream(BufferedImage bi, OutputStream os, float quality) throws
      IOException {
    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(os);
    JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
    param.setQuality(quality, true);
    encoder.setJPEGEncodeParam(param);
    encoder.encode(bi);
    os.flush();
    os.close();
    os = null;
    encoder = null;
  }

  /**
   * Uses the encoder's default parameters for this image rather than a chosen quality, and returns
   * the whole JPEG as one byte array.
   */
  public static byte[] encodeJpegBytes(BufferedImage bi) throws IOException
  {
    byte[] imbytes = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(baos);
    JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(bi);
    encoder.setJPEGEncodeParam(param);
    encoder.encode(bi);
    baos.flush();
    baos.close();
    imbytes = baos.toByteArray();
    return imbytes;
  }

   /**
    * Returns a new image of the same size and type with the pixels drawn in, so later changes to
    * the copy don't reach the source. A TYPE_CUSTOM source makes the constructor throw.
    */
   public static BufferedImage copyImage(BufferedImage img) {
    BufferedImage image =
        new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    Graphics g = image.getGraphics();
    Graphics2D g2 = (Graphics2D) g;
    g2.drawImage(img, 0, 0, null);
    return image;
  }
   /**
    * Drawing into a TYPE_BYTE_GRAY image lets Java2D convert each color to one gray band; the
    * result is a new image and the source is unchanged.
    */
   public static BufferedImage toGrayscale(BufferedImage img) {
     BufferedImage image =
        new BufferedImage(img.getWidth(), img.getHeight(),BufferedImage.TYPE_BYTE_GRAY);
     Graphics g = image.getGraphics();
     Graphics2D g2 = (Graphics2D) g;
     g2.drawImage(img, 0, 0, null);
     return image;
   }
  /**
   * Converts through ColorConvertOp into the CS_GRAY space. With a null destination the op creates
   * one, so the op picks the result type, unlike toGrayscale.
   */
  public static BufferedImage toGrayColorSpace(BufferedImage image) {
    ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    ColorConvertOp op = new ColorConvertOp(cs, new RenderingHints(null));
    return op.filter(image, null);
  }

   /**
    * Takes the image to gray, back to three bands, then through per-band curves. The TYPE_INT_RGB
    * step is needed because createCurveLookupTable has three tables and LookupOp needs the table
    * count to match the bands, while the gray image has one. Each channel starts from the same
    * gray value v, so a pixel becomes (red[v], green[v], blue[v]).
    */
   public static BufferedImage applyLookupTable(BufferedImage img) {
      BufferedImage image = toGrayscale(img);
      BufferedImage destImg = new BufferedImage(image.getWidth(),image.getHeight(),
                                                BufferedImage.TYPE_INT_RGB);
      Graphics g = destImg.getGraphics();
      Graphics2D g2 = (Graphics2D) g;
      g2.drawImage(image, 0, 0, null);
      g2.dispose();
      g2 = null;
      g = null;
      image.flush();
      image=null;
      // flush only releases cached resources; destImg keeps its pixels and is filtered below.
      destImg.flush();
      image=null;
      LookupTable lookup = createCurveLookupTable();
      // With a null destination the op allocates a new image, and destImg stays an intermediate.
      LookupOp op = new LookupOp(lookup, null);
      return op.filter(destImg, null);
  }

  /**
   * Loads any file the JAI fileload operation decodes and copies it into a TYPE_INT_ARGB image, so
   * callers get one pixel layout whatever the file type. Failures are printed and rethrown.
   */
  public static BufferedImage loadImageWithJai(File file) throws OutOfMemoryError, IOException, Exception
  {
    BufferedImage img=null;
    InputStream in = null;
    ByteArrayOutputStream baos = null;
    try {
        JAI.getDefaultInstance();
        BufferedImage im=javax.media.jai.JAI.create("fileload",file.getAbsolutePath()).getAsBufferedImage();

        //convert to an ARGB image
        img=new BufferedImage(im.getWidth(), im.getHeight(),BufferedImage.TYPE_INT_ARGB);
        // drawImage converts from the decoded image's color model into ARGB.
        img.getGraphics().drawImage(im, 0, 0, null);
    }
    catch (Exception ex) {
      System.err.println("Unable to load image!");
      img=null;
      throw ex;
    }


    finally {
      if (in != null) {
        try {
          in.close();
          in = null;
        }
        catch (IOException ex) {
          System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" + ex);
        }
      }
      if (baos != null) {
        try {
          baos.flush();
          baos.close();
          baos = null;
        }
        catch (IOException ex) {
          System.err.println(" COULD NOT CLOSE THE FILE INPUT STREAM AFTER READING IN AN IMAGE" +
                             ex);
        }
      }
    }
    return img;
  }



/**
 * Tones the input in place, pixel by pixel, then sharpens it. The image passed in is overwritten,
 * and the returned image is a new one created by ConvolveOp. R, G and B weight the channels; plus
 * shifts the sum to a base value, and add1, add2 and B2I offset that base for the three output
 * channels, each clamped to 0..255. White (255,255,255) sums to 172.64, minus 30 gives 142, so the
 * pixel becomes (222,185,119).
 */
public static BufferedImage applyToneAndSharpen(BufferedImage input) {
    double add1 = 80.0;
    double add2 = 43.0;
    double B2I = -23.0;
    double R = 0.29;
    double G = 0.387;
    double B = 0.000014;
    double plus = -30.0;

    int w = input.getWidth();
    int h = input.getHeight();
    //tone every pixel, then sharpen the toned version
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        // Color(int) ignores the alpha byte, so every written pixel is opaque.
        Color c = new Color(input.getRGB(col, row));
        // Math.abs applies to the weighted sum before plus is added, so tempI can still be
        // negative; only the upper bound 255 is applied here.
        int tempI =
            (int) Math.min(
                255,
                Math.abs(c.getRed() * R + c.getGreen() * G + c.getBlue() * B) + plus);

        int I1 = (int) Math.min(255, tempI + add1);
        int I2 = (int) Math.min(255, tempI + add2);
        int B2 = (int) Math.min(255, tempI + B2I);
        // Negative values are clamped here: black sums to 0, so tempI is -30 and the pixel becomes
        // (50,13,0).
        if (I1 < 0) {
          I1 = 0;
        }
        if (I2 < 0) {
          I2 = 0;
        }
        if (B2 < 0) {
          B2 = 0;
        }
        Color back = new Color(I1, I2, B2);
        input.setRGB(col, row, back.getRGB());
      }
    }

    //make a sharpening kernel
    float[] values = {
        0.0f, -1.0f, 0.0f, -1.0f, 5.0f, -1.0f, 0.0f, -1.0f, 0.0f};
    // Same kernel as sharpen: the weights sum to 1, and EDGE_NO_OP copies the one-pixel border
    // unchanged.
    Kernel kernel = new Kernel(3, 3, values);
    ConvolveOp cop = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
    input = cop.filter(input, null);
    return input;
  }

//-------------------- IMAGE PROPERTIES

  /**
   * @param f File
   * @return ICC_Profile
   */
  public static ICC_Profile readIccProfile(File f) throws IOException
  {
    // Returns the embedded ICC profile, or null when the file has none or the reader is none of
    // the three handled types. JPEGs are tried through the ICC metadata first and, if that throws,
    // through Photoshop image resources.
    ICC_Profile imProfile = null;
    ImageReader imReader = ReaderFactory.createReader(f.getAbsolutePath());
    if (imReader instanceof JpegReader)
    {
      try {
        // An exception thrown by the fallback on the next line is not caught and reaches the
        // caller.
        imProfile = getJpegProfile(imReader);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        imProfile=getJpegProfileIRB(imReader);
      }
    }
    else if (imReader instanceof TiffReader)
    {
      imProfile=getTiffProfile(imReader);
    }
    else if (imReader instanceof PsdMetadataReader){
      imProfile=getRawMetaProfile(imReader);
    }
    return imProfile;
  }

  /**
   * Uses only the first element of the reader's ICC profile array. An empty array or bad data
   * throws, and readIccProfile answers that with the resource-block fallback.
   */
  private static ICC_Profile getJpegProfile(ImageReader imReader) throws IOException
  {
    ICC_Profile imProfile = null;
       imProfile =ICC_Profile.getInstance(((JpegReader) imReader).getJpegMetadataReader().getICCProfile()[0]);
       return imProfile;
  }

  /**
   * Searches only the first Photoshop resource set and takes the first matching block; no match
   * returns null.
   */
  private static ICC_Profile getJpegProfileIRB(ImageReader imReader) throws IOException
  {
    ICC_Profile imProfile = null;
    // 1039 is the Photoshop image resource id of an embedded ICC profile
    ImageResourceBlock profils[] =
        ((JpegReader) imReader).getJpegMetadataReader().getPhotoshopResources()[0].getIRBs(1039);
    if (profils.length <= 0)
    {
      return null;
    }
    else
    {
       imProfile = ICC_Profile.getInstance(profils[0].getData());
       return imProfile;
    }
  }

  /**
   * Looks only at IFD 0's resource blocks, filtered by PSDutils to the requested id; the first
   * match is used, and no match gives null.
   */
  private static ICC_Profile getTiffProfile(ImageReader imReader)
  {
    ICC_Profile imProfile = null;
    int requested[]=
    {
            1039};

    ImageFileDirectory ifd = ( (TiffReader) imReader).getIFD(0);
    ImageResourceBlock[] profils = PSDutils.getIRBs(ifd.getIRBs(), requested);
    if (profils.length > 0)
    {
      imProfile = ICC_Profile.getInstance(profils[0].getData());
    }
    return imProfile;
  }

  /**
   * Same lookup as getTiffProfile, but over the resource blocks of the Photoshop reader itself.
   */
  private static ICC_Profile getRawMetaProfile(ImageReader imReader)
  {
    ICC_Profile imProfile = null;
    int requested[]=
    {
            1039};

    ImageResourceBlock[] profils = PSDutils.getIRBs(((PsdMetadataReader) imReader),
                                                    requested);
    if (profils.length > 0)
    {
      imProfile = ICC_Profile.getInstance(profils[0].getData());
    }
    return imProfile;
  }
  //******************************* ROTATE


  /**
   * Rotate an image clockwise ( turn right ) or counterclockwise ( turn left ).
   *
   * @param image The input image to be rotated.  The input image is not
   *  touched; the resulting rotated image is a clean copy.
   * @param turnRight Determines direction of rotation.
   * @return A BufferedImage containing the rotated image.
   */
  public static BufferedImage rotateQuarter(BufferedImage image, boolean turnRight) {

    // translate is appended after rotate, so it applies to points first. Turning right maps (x, y)
    // to (h - y, x), so the top-left corner (0,0) lands at (h,0), the top-right of a canvas h
    // wide. Turning left maps (x, y) to (y, w - x), sending (0,0) to (0,w), the bottom-left.
    AffineTransform transform = new AffineTransform();
    double angle = Math.PI / 2;
    if (!turnRight) {angle *= -1;}
    transform.rotate(angle);
    if (turnRight) {transform.translate(0, -1 * image.getHeight() );}
    else {transform.translate(-1 * image.getWidth(), 0  );}

    AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR );
    // Width and height swap, so a 400x300 source gives a 300x400 destination; nearest-neighbour
    // sampling copies pixels without blending.
    BufferedImage dest = new BufferedImage(image.getHeight(), image.getWidth(), image.getType() );
    BufferedImage sourceImg = image;
    sourceImg = op.filter(sourceImg, dest);

    return sourceImg;
  }

  /**
   * Rotates by angleD degrees onto a canvas sized by rotatedBoundsRounded, so no corner is cut
   * off. xOff and yOff first center the source in the canvas, then the rotation about the canvas
   * center turns it; positive angles turn clockwise on screen, since y points down. For 100x50 at
   * 90 degrees the canvas is 50x100, xOff -25, yOff 25, moving the source center (50,25) to the
   * canvas center (25,50).
   */
  public static BufferedImage rotateImage(BufferedImage img, float angleD) {
    BufferedImage image = img;

    Dimension boundBySize = rotatedBoundsRounded(image.getWidth(), image.getHeight(), angleD);
    double xOff = (boundBySize.getWidth() - image.getWidth()) / 2;
    double yOff = (boundBySize.getHeight() - image.getHeight()) / 2;

    // The canvas keeps the source type, so a TYPE_CUSTOM source makes this constructor throw.
    BufferedImage result = new BufferedImage( (int) boundBySize.getWidth(),
                                             (int) boundBySize.getHeight(),
                                             image.getType());
    AffineTransform at = new AffineTransform();
    double angle = Math.toRadians(angleD);

    at.rotate(angle, boundBySize.getWidth() / 2, boundBySize.getHeight() / 2);
    at.translate(xOff, yOff);
    AffineTransformOp afo = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
    //this doesn't do clipping, so resulting image is sized to the rotated bounds
    result = afo.filter(image, result);
    return result;
  }

  /**
   * Same geometry as rotateImage. A non-null back is painted over the whole canvas before the
   * transform draws on it; a null back leaves the canvas as newly allocated.
   */
  public static BufferedImage rotateImageWithBackground(BufferedImage img, float angleD,
      Color back) {
    BufferedImage image = img;

    Dimension boundBySize = rotatedBoundsRounded(image.getWidth(), image.getHeight(), angleD);
    double xOff = (boundBySize.getWidth() - image.getWidth()) / 2;
    double yOff = (boundBySize.getHeight() - image.getHeight()) / 2;

    BufferedImage result = new BufferedImage( (int) boundBySize.getWidth(),
                                             (int) boundBySize.getHeight(),
                                             image.getType());
    //fill in the back color
    if (back != null) {
      Graphics2D g2d = result.createGraphics();
      g2d.setColor(back);
      g2d.fillRect(0, 0, result.getWidth(), result.getHeight());
      g2d.dispose();
      g2d = null;

    }

    AffineTransform at = new AffineTransform();
    double angle = Math.toRadians(angleD);

    at.rotate(angle, boundBySize.getWidth() / 2, boundBySize.getHeight() / 2);
    at.translate(xOff, yOff);
    AffineTransformOp afo = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
    //this doesn't do clipping, so resulting image is sized to the rotated bounds
    result = afo.filter(image, result);
    image = null;
    return result;
  }

   /**
    * With a size given, the canvas takes that size and the source is centered in it before
    * rotating, so parts outside it are clipped: a 100x50 image on a 200x200 canvas gets xOff 50
    * and yOff 75. A null size falls back to rotatedBoundsRounded. The canvas is TYPE_INT_ARGB
    * regardless of the source and starts fully transparent.
    */
   public static BufferedImage rotateImageToSize(BufferedImage img, float angleD,Dimension size) {
    BufferedImage image = img;
    Dimension boundBySize =null;
    if (size!=null)
    {
      boundBySize=size;
    }
    else
    {
      boundBySize = rotatedBoundsRounded(image.getWidth(), image.getHeight(), angleD);
    }
    double xOff = (boundBySize.getWidth() - image.getWidth()) / 2;
    double yOff = (boundBySize.getHeight() - image.getHeight()) / 2;

    BufferedImage result = new BufferedImage( (int) boundBySize.getWidth(),
                                             (int) boundBySize.getHeight(),
                                             BufferedImage.TYPE_INT_ARGB);
    AffineTransform at = new AffineTransform();
    double angle = Math.toRadians(angleD);

    at.rotate(angle, boundBySize.getWidth() / 2, boundBySize.getHeight() / 2);
    at.translate(xOff, yOff);
    AffineTransformOp afo = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
    //this doesn't do clipping, so resulting image is sized to the given or rotated bounds
    result = afo.filter(image, result);
    return result;
  }




    /**
     * Finds the axis-aligned extent of a w by h rectangle centered at the origin after rotation.
     * Each corner (±x, ±y) is rotated, the coordinates are sorted, and the extent is max minus
     * min; the angle's sign does not change it. 100x100 at 45 degrees spans 141.42 and rounds to
     * 141x141; 100x50 at 90 degrees gives 50x100.
     */
    public static Dimension rotatedBoundsRounded(double w, double h, double angleD) {
    double x = w/2;
    double y = h/2;

    double[] vx = new double[4];
    double[] vy = new double[4];

    double angle = Math.toRadians(-angleD);

    double cos = Math.cos(angle);
    double sin = Math.sin(angle);

    vx[0] = (cos*-x) - (sin*y);
    vy[0] = (sin*-x) + (cos*y);


    vx[1] = (cos*x) - (sin*y);
    vy[1] = (sin*x) + (cos*y);

    vx[2] = (cos*x) - (sin*-y);
    vy[2] = (sin*x) + (cos*-y);

    vx[3] = (cos*-x) - (sin*-y);
    vy[3] = (sin*-x) + (cos*-y);

   // Sorting only serves to put the minimum at index 0 and the maximum at index 3 of the four
   // values.
   Arrays.sort(vx);
    Arrays.sort(vy);

    double xMax = vx[3];
    double yMax = vy[3];

    double width = xMax-vx[0];
    double height = yMax-vy[0];

    return new Dimension( (int) Math.round(width), (int) Math.round(height));
  }

  /**
   * Same corner rotation as rotatedBoundsRounded, but x and y give the half-sizes and w and h do
   * not enter the result. Extents are floored, so 141.42 gives 141 and a value just under an
   * integer drops to the integer below.
   */
  public static Dimension rotatedBoundsFloored(double w, double h, double angleD, double x, double y) {
    double[] vx = new double[4];
    double[] vy = new double[4];

    double angle = Math.toRadians( -angleD);

    double cos = Math.cos(angle);
    double sin = Math.sin(angle);

    vx[0] = (cos * -x) - (sin * y);
    vy[0] = (sin * -x) + (cos * y);

    vx[1] = (cos * x) - (sin * y);
    vy[1] = (sin * x) + (cos * y);

    vx[2] = (cos * x) - (sin * -y);
    vy[2] = (sin * x) + (cos * -y);

    vx[3] = (cos * -x) - (sin * -y);
    vy[3] = (sin * -x) + (cos * -y);

    Arrays.sort(vx);
    Arrays.sort(vy);

    double xMax = vx[3];
    double yMax = vy[3];

    double width = xMax - vx[0];
    double height = yMax - vy[0];

    return new Dimension( (int) Math.floor(width), (int) Math.floor(height));
  }

  /**
   * Rotates the four corners about the rectangle's center and returns them as new points, ordered
   * top-left, top-right, bottom-right, bottom-left of the unrotated rectangle; the input rectangle
   * is not changed.
   */
  public static Point2D[] rotateRectCorners(Rectangle2D originalRect, double angDegress) {
   double centerX = originalRect.getX() + (originalRect.getWidth() / 2);
    double centerY = originalRect.getY() + (originalRect.getHeight() / 2);

	  AffineTransform at = new AffineTransform();

    // rotate method requires radians, not degrees
    double angleR = Math.toRadians(angDegress);

    at.rotate(angleR, centerX, centerY);

    Point2D[] pts = new Point2D[4];
    pts[0] = new Point2D.Double(originalRect.getMinX(), originalRect.getMinY());
    pts[1] = new Point2D.Double(originalRect.getMaxX(), originalRect.getMinY());
    pts[2] = new Point2D.Double(originalRect.getMaxX(), originalRect.getMaxY());
    pts[3] = new Point2D.Double(originalRect.getMinX(), originalRect.getMaxY());

    Point2D[] ptDest = new Point2D[4];
	  at.transform(pts, 0, ptDest, 0, 4);

    return ptDest;
  }

  /**
   * Unlike rotatedBoundsRounded, this keeps the position: the result is the bounding box of the
   * corners rotated about the rectangle's own center, in the input's coordinates. Rectangle
   * (0,0,100,50) at 90 degrees gives (25,-25,50,100).
   */
  public static Rectangle2D rotatedBounds (Rectangle2D originalRect, double angDegress) {
    double centerX = originalRect.getX() + (originalRect.getWidth() / 2);
    double centerY = originalRect.getY() + (originalRect.getHeight() / 2);

    AffineTransform at = new AffineTransform();

    // rotate method requires radians, not degrees
    double angleR = Math.toRadians(angDegress);

    at.rotate(angleR, centerX, centerY);

    double [] pts = new double[8];
    pts[0] = originalRect.getMinX();
    pts[1] = originalRect.getMinY();

    pts[2] = originalRect.getMaxX();
    pts[3] = originalRect.getMinY();

    pts[4] = originalRect.getMaxX();
    pts[5] = originalRect.getMaxY();

    pts[6] = originalRect.getMinX();
    pts[7] = originalRect.getMaxY();

    double [] ptDest = new double[8];
    // Transforms the four x,y pairs of the flat array in one call; the sorts below then pick the
    // minimum and maximum on each axis.
    at.transform(pts, 0, ptDest, 0, 4);

    double[] vx = new double[4];
    double[] vy = new double[4];

    vx[0] = ptDest[0];
    vx[1] = ptDest[2];
    vx[2] = ptDest[4];
    vx[3] = ptDest[6];

    vy[0] = ptDest[1];
    vy[1] = ptDest[3];
    vy[2] = ptDest[5];
    vy[3] = ptDest[7];

    Arrays.sort(vx);
    Arrays.sort(vy);

    double minX = vx[0];
    double minY = vy[0];
    double width = vx[3] - vx[0];
    double height = vy[3] - vy[0];

    width = Math.abs(width);
    height = Math.abs(height);

    Rectangle2D rect = new Rectangle2D.Double(minX, minY, width, height);

    return rect;
  }

  //***************************************RELATIVE CROP

  public static BufferedImage cropImage(BufferedImage original, Rectangle2D actBnds) {
    // Rounds the bounds to whole pixels through float, so (10.4, 20.6, 99.5, 50.2) crops x 10, y
    // 21, width 100, height 50. getSubimage shares the original's pixel data, so drawing into the
    // crop changes the original. Bounds outside the image make it throw.
    int actWidth = Math.round( (float) actBnds.getWidth());
    int actHeight = Math.round( (float) actBnds.getHeight());
    int actX = Math.round( (float) actBnds.getX());
    int actY = Math.round( (float) actBnds.getY());

    BufferedImage subImage = original.getSubimage(actX, actY, actWidth,
                                                  actHeight);
    return subImage;
  }

  public static BufferedImage cropImageRelative(BufferedImage original,
                                                float xrel0,
                                                float yrel0, float xrel1, float yrel1) {

    // The fractions of width and height are truncated to pixels: 0.25 to 0.75 on a 400x200 image
    // gives x 100, y 50, width 200, height 100. As in cropImage, the result shares pixels with
    // original.
    BufferedImage subImage = original.getSubimage((int) (xrel0 * original.getWidth()),
        (int) (yrel0 * original.getHeight()),
        (int) ( (xrel1 - xrel0) * original.getWidth()), (int) ( (yrel1 - yrel0) * original.getHeight()));
    return subImage;
  }

  /**
   * Replaces the last extension with suffix in the same folder: "photo.v2.jpg" with "_s.tif"
   * becomes "photo.v2_s.tif". A directory gives null. A name without a dot makes lastIndexOf
   * return -1, and substring then throws.
   */
  public static File deriveFileWithSuffix(File sibling, String suffix)
  {
    if (sibling.isDirectory())
    {
      return null;
    }
    else
    {
      String name=sibling.getName();
      name=name.substring(0,name.lastIndexOf("."))+suffix;
      return new File(sibling.getParentFile(),name);
    }
  }

  /**
   * Returns the largest size with test's aspect ratio that fits inside target, comparing
   * width-to-height ratios to pick the limiting side. Test 400x200 in target 100x100 has aspect 2
   * above 1, so width is 100 and height 100*200/400 = 50. The computed side is truncated, not
   * rounded.
   */
  public static Dimension fitDimension(Dimension test,Dimension target)
  {
    double aspTest=test.getWidth()/test.getHeight();
    double aspZone=target.getWidth()/target.getHeight();
    Dimension scaled=new Dimension();
    if (aspTest>aspZone){
      //use max width
      scaled.width=target.width;
      scaled.height=(int)(target.getWidth()*test.getHeight()/test.getWidth());
    }
    else
    {
      //use max height
      scaled.width=(int)(target.getHeight()*test.getWidth()/test.getHeight());
      scaled.height=target.height;
    }
    return scaled;
  }

  /**
   * dval 2 puts the stamp's baseline at half the image height; like drawWatermarkAt, this draws on
   * base itself.
   */
  public static BufferedImage drawWatermark(BufferedImage base, String stamp, float alpha)
  {
   return drawWatermarkAt(base,stamp,alpha,2);
  }

  /**
   * Draws stamp horizontally centered onto base itself and returns base, so the caller's image
   * changes. The font size is the longer side divided by 7, so a 1400x700 image gets 200-point
   * text, and the baseline sits at height / dval. alpha is the SRC_OVER opacity, from 0
   * (invisible) to 1 (opaque).
   */
  public static BufferedImage drawWatermarkAt(BufferedImage base, String stamp, float alpha,double dval)
  {
    BufferedImage ret=null;

    double dwidth = (double)base.getWidth ();
    double dheight= (double)base.getHeight();


    ret=base;

    Graphics2D g2=ret.createGraphics();
    AlphaComposite comp=AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha);
    g2.setComposite(comp);

    Font font;
                    int fSize = (dwidth > dheight) ? (int)dwidth : (int)dheight;
                    // SystemPreferences.isMacOs picks one of two font families; if the named
                    // family is not installed, AWT substitutes a default font.
                    if (SystemPreferences.isMacOs)
                    {
                        font =  new Font("Apple Chancery", Font.BOLD, fSize/7);
                    }
                    else
                    {
                        font = new Font("Monotype Corsiva", Font.BOLD, fSize/7);
                    }
    g2.setFont(font);
    g2.setColor(Color.white);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // Half the stamp's pixel width in the chosen font is subtracted from the center; text wider
    // than the image gets a negative x and is clipped on both sides.
    int xPos = (int)((dwidth / 2) - (g2.getFontMetrics().stringWidth(stamp) / 2));
    int yPos = (int)(dheight / dval);
    g2.drawString(stamp, xPos, yPos);

    return ret;
  }

  //*************************** CONVOLVE


  public static BufferedImage sharpen(BufferedImage input)
  {
       //make a sharpening kernel
      float[] values =
          {
          0.0f, -1.0f, 0.0f,
          -1.0f, 5.0f, -1.0f,
          0.0f, -1.0f, 0.0f
      };
      // The weights sum to 1: a flat area of 100 stays 100, while a pixel of 120 among 100s
      // becomes 5*120 - 4*100 = 200. EDGE_NO_OP copies the one-pixel border unchanged, and with a
      // null destination the op returns a new image, leaving input as it was.
      Kernel kernel = new Kernel(3, 3, values);
      ConvolveOp cop = new ConvolveOp(kernel,ConvolveOp.EDGE_NO_OP,null);
      input=cop.filter(input,null);
       return input;
  }

    /**
     * Turns the image upside down. The Edit tab shows unregistered copies this way.
     */
    public static BufferedImage flipImage(BufferedImage input)
    {
        // Scaling y by -1 mirrors rows about y = 0. The translate, applied to points first, shifts
        // by -height, so row y lands at height - y and the image stays in positive coordinates.
        // The op allocates the destination.
        AffineTransform flip = AffineTransform.getScaleInstance(1, -1);
        flip.translate(0, -input.getHeight());
        return new AffineTransformOp(flip, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(input, null);
    }

    /**
     * Stamps image layers that an unregistered copy exports; marks the caller's image in place.
     */
    public static BufferedImage markUnregistered(BufferedImage input)
    {
        // The text is drawn at 50% opacity with its baseline at half the height, through
        // drawWatermark.
        return drawWatermark(input, "Unregistered", 0.5f);
    }

    /**
     * The order configuration's first option (black and white).
     */
    public static BufferedImage applyFirstOptionFilter(BufferedImage input)
    {
        // Returns a new TYPE_BYTE_GRAY image; the input is only read.
        return toGrayscale(input);
    }

    /**
     * The order configuration's second option (sepia).
     */
    public static BufferedImage applySecondOptionFilter(BufferedImage input)
    {
        // Returns the new curve-toned image from applyLookupTable; the input is only read.
        return applyLookupTable(input);
    }

    public static BufferedImage addDemoWatermark(BufferedImage input)
    {
        // Draws "Demo" at 50% opacity onto the input itself and returns that same image.
        return drawWatermark(input, "Demo", 0.5f);
    }

    /**
     * The three arrays map the bands in order, so LookupOp needs a three-band source such as the
     * TYPE_INT_RGB image built in applyLookupTable.
     */
    public static LookupTable createCurveLookupTable()
    {
        short[][] table = new short[][]
        {
            {//red table
                (short)37, (short)37, (short)37, (short)37, (short)37,
                (short)37, (short)37, (short)37, (short)37, (short)37,
                (short)37, (short)37, (short)37, (short)37, (short)37,
                (short)38, (short)38, (short)39, (short)39, (short)40,
                (short)40, (short)42, (short)42, (short)43, (short)44,
                (short)46, (short)47, (short)47, (short)48, (short)49,
                (short)51, (short)52, (short)52, (short)53, (short)54,
                (short)54, (short)56, (short)56, (short)58, (short)59,
                (short)59, (short)62, (short)63, (short)63, (short)64,
                (short)66, (short)66, (short)67, (short)68, (short)70,
                (short)71, (short)72, (short)75, (short)75, (short)76,
                (short)77, (short)78, (short)80, (short)81, (short)82,
                (short)83, (short)84, (short)86, (short)87, (short)88,
                (short)89, (short)91, (short)92, (short)93, (short)93,
                (short)93, (short)95, (short)97, (short)97, (short)99,
                (short)100, (short)101, (short)102, (short)103, (short)104,
                (short)105, (short)106, (short)106, (short)107, (short)108,
                (short)110, (short)111, (short)111, (short)112, (short)113,
                (short)114, (short)116, (short)118, (short)119, (short)120,
                (short)120, (short)120, (short)121, (short)123, (short)125,
                (short)126, (short)126, (short)128, (short)128, (short)129,
                (short)130, (short)130, (short)131, (short)133, (short)133,
                (short)135, (short)135, (short)136, (short)138, (short)138,
                (short)140, (short)141, (short)141, (short)145, (short)146,
                (short)147, (short)147, (short)147, (short)149, (short)150,
                (short)152, (short)153, (short)154, (short)155, (short)156,
                (short)156, (short)157, (short)159, (short)160, (short)161,
                (short)161, (short)162, (short)163, (short)165, (short)166,
                (short)167, (short)168, (short)169, (short)170, (short)171,
                (short)173, (short)174, (short)174, (short)174, (short)174,
                (short)175, (short)176, (short)177, (short)178, (short)179,
                (short)180, (short)180, (short)180, (short)181, (short)182,
                (short)183, (short)183, (short)183, (short)183, (short)184,
                (short)184, (short)185, (short)186, (short)186, (short)186,
                (short)187, (short)188, (short)188, (short)188, (short)190,
                (short)191, (short)191, (short)192, (short)192, (short)192,
                (short)192, (short)193, (short)193, (short)194, (short)194,
                (short)195, (short)195, (short)196, (short)196, (short)198,
                (short)199, (short)199, (short)199, (short)200, (short)200,
                (short)201, (short)201, (short)201, (short)202, (short)202,
                (short)202, (short)202, (short)203, (short)204, (short)204,
                (short)204, (short)205, (short)206, (short)207, (short)207,
                (short)207, (short)208, (short)208, (short)208, (short)209,
                (short)210, (short)210, (short)210, (short)210, (short)211,
                (short)212, (short)212, (short)213, (short)213, (short)215,
                (short)215, (short)216, (short)216, (short)216, (short)217,
                (short)217, (short)218, (short)218, (short)218, (short)218,
                (short)218, (short)218, (short)218, (short)218, (short)218,
                (short)218, (short)218, (short)218, (short)218, (short)218,
                (short)218, (short)218, (short)218, (short)218, (short)218,
                (short)218, (short)218, (short)218, (short)218, (short)218,
                (short)218
            },
            {//green table
                (short)34, (short)34, (short)34, (short)34, (short)34,
                (short)34, (short)34, (short)34, (short)34, (short)34,
                (short)34, (short)34, (short)34, (short)34, (short)34,
                (short)35, (short)35, (short)36, (short)37, (short)37,
                (short)37, (short)38, (short)38, (short)39, (short)40,
                (short)41, (short)42, (short)43, (short)44, (short)45,
                (short)46, (short)47, (short)47, (short)47, (short)47,
                (short)47, (short)48, (short)49, (short)51, (short)52,
                (short)52, (short)55, (short)55, (short)56, (short)56,
                (short)57, (short)58, (short)58, (short)59, (short)61,
                (short)61, (short)62, (short)64, (short)65, (short)66,
                (short)66, (short)66, (short)68, (short)69, (short)70,
                (short)71, (short)73, (short)74, (short)74, (short)75,
                (short)75, (short)76, (short)77, (short)78, (short)79,
                (short)79, (short)81, (short)83, (short)83, (short)84,
                (short)84, (short)85, (short)86, (short)87, (short)88,
                (short)89, (short)89, (short)90, (short)90, (short)91,
                (short)93, (short)93, (short)93, (short)94, (short)95,
                (short)96, (short)97, (short)99, (short)100, (short)100,
                (short)101, (short)101, (short)102, (short)103, (short)104,
                (short)105, (short)105, (short)107, (short)107, (short)107,
                (short)109, (short)109, (short)110, (short)111, (short)111,
                (short)112, (short)112, (short)113, (short)115, (short)115,
                (short)117, (short)118, (short)118, (short)120, (short)121,
                (short)122, (short)122, (short)122, (short)124, (short)125,
                (short)126, (short)127, (short)128, (short)129, (short)129,
                (short)129, (short)129, (short)131, (short)132, (short)133,
                (short)133, (short)134, (short)135, (short)137, (short)137,
                (short)138, (short)138, (short)139, (short)140, (short)140,
                (short)142, (short)143, (short)144, (short)144, (short)145,
                (short)146, (short)147, (short)148, (short)149, (short)150,
                (short)151, (short)152, (short)152, (short)152, (short)154,
                (short)155, (short)156, (short)156, (short)156, (short)157,
                (short)158, (short)159, (short)159, (short)160, (short)160,
                (short)161, (short)162, (short)162, (short)164, (short)165,
                (short)166, (short)166, (short)167, (short)167, (short)168,
                (short)168, (short)170, (short)170, (short)171, (short)172,
                (short)173, (short)173, (short)174, (short)174, (short)176,
                (short)177, (short)178, (short)178, (short)178, (short)179,
                (short)180, (short)180, (short)181, (short)182, (short)183,
                (short)183, (short)183, (short)183, (short)184, (short)185,
                (short)185, (short)186, (short)187, (short)188, (short)188,
                (short)189, (short)190, (short)191, (short)191, (short)192,
                (short)193, (short)193, (short)193, (short)194, (short)195,
                (short)196, (short)196, (short)197, (short)198, (short)200,
                (short)200, (short)201, (short)201, (short)201, (short)201,
                (short)202, (short)203, (short)203, (short)203, (short)203,
                (short)203, (short)203, (short)203, (short)203, (short)203,
                (short)203, (short)203, (short)203, (short)203, (short)203,
                (short)203, (short)203, (short)203, (short)203, (short)203,
                (short)203, (short)203, (short)203, (short)203, (short)203,
                (short)203
            },
            {//blue table
                (short)32, (short)32, (short)32, (short)32, (short)32,
                (short)32, (short)32, (short)32, (short)32, (short)32,
                (short)32, (short)32, (short)32, (short)32, (short)32,
                (short)32, (short)32, (short)33, (short)34, (short)34,
                (short)34, (short)35, (short)35, (short)35, (short)36,
                (short)37, (short)38, (short)38, (short)38, (short)38,
                (short)40, (short)40, (short)40, (short)41, (short)41,
                (short)41, (short)42, (short)43, (short)43, (short)44,
                (short)44, (short)45, (short)46, (short)46, (short)47,
                (short)47, (short)47, (short)48, (short)48, (short)49,
                (short)50, (short)50, (short)52, (short)52, (short)53,
                (short)53, (short)54, (short)55, (short)56, (short)56,
                (short)56, (short)57, (short)58, (short)59, (short)59,
                (short)59, (short)61, (short)61, (short)62, (short)62,
                (short)63, (short)64, (short)65, (short)65, (short)66,
                (short)66, (short)66, (short)66, (short)67, (short)68,
                (short)68, (short)69, (short)69, (short)70, (short)70,
                (short)71, (short)72, (short)72, (short)73, (short)74,
                (short)74, (short)75, (short)75, (short)75, (short)76,
                (short)76, (short)76, (short)77, (short)78, (short)79,
                (short)79, (short)79, (short)81, (short)81, (short)81,
                (short)83, (short)83, (short)83, (short)84, (short)84,
                (short)84, (short)84, (short)85, (short)86, (short)86,
                (short)88, (short)88, (short)88, (short)90, (short)91,
                (short)91, (short)92, (short)92, (short)93, (short)93,
                (short)94, (short)94, (short)95, (short)95, (short)96,
                (short)96, (short)97, (short)98, (short)98, (short)99,
                (short)99, (short)99, (short)100, (short)101, (short)102,
                (short)102, (short)102, (short)103, (short)103, (short)104,
                (short)105, (short)106, (short)107, (short)107, (short)108,
                (short)109, (short)110, (short)112, (short)114, (short)115,
                (short)116, (short)117, (short)117, (short)118, (short)120,
                (short)120, (short)121, (short)122, (short)123, (short)124,
                (short)125, (short)127, (short)128, (short)129, (short)129,
                (short)129, (short)131, (short)131, (short)132, (short)135,
                (short)136, (short)137, (short)138, (short)138, (short)139,
                (short)139, (short)141, (short)142, (short)143, (short)144,
                (short)145, (short)145, (short)147, (short)147, (short)150,
                (short)151, (short)152, (short)152, (short)153, (short)154,
                (short)155, (short)155, (short)156, (short)157, (short)158,
                (short)158, (short)158, (short)159, (short)160, (short)161,
                (short)161, (short)164, (short)165, (short)165, (short)165,
                (short)166, (short)168, (short)169, (short)169, (short)170,
                (short)172, (short)174, (short)174, (short)174, (short)175,
                (short)176, (short)176, (short)178, (short)179, (short)182,
                (short)182, (short)183, (short)183, (short)183, (short)184,
                (short)185, (short)186, (short)186, (short)186, (short)186,
                (short)186, (short)186, (short)186, (short)186, (short)186,
                (short)186, (short)186, (short)186, (short)186, (short)186,
                (short)186, (short)186, (short)186, (short)186, (short)186,
                (short)186, (short)186, (short)186, (short)186, (short)186,
                (short)186
            }
        };

        // Offset 0 means a sample value is used directly as the index into each band's array.
        return new ShortLookupTable(0, table);
    }

}
