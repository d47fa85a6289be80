/*
 * Imports an image file as a new layer of the composite held by the given CompositeEditor.
 * importFile reads the file, computes a scale that fits it into the composite's display size,
 * writes a high-res TIFF, a low-res JPEG and, when an alpha mask is extracted, a mask JPEG under a
 * fresh time-based name, then adds a FrameLayer holding an AlbumImage2 for that name. The private
 * steps rely on that order: computeScale and saveImages need the decoded image, and addLayer needs
 * the scale.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageMain;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class PsdImporter
{
    public static int sourceType = 2;

    protected int width = 0, height = 0;

    private double scale = 0;

    private CompositeEditor host = null;

    private short[] pixelBuffer = null;

    private File sourceFile = null;

    private BufferedImage image = null;

    public static void main(String args[])
    {
        File f = new File("C:\\img.psd");
        
        try
        {
            PsdImporter me = new PsdImporter(f ,null);
            me.importFile();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public PsdImporter(File sourceFile, CompositeEditor host) throws IOException
    {
        super();
        this.host = host;
        this.sourceFile = sourceFile;
    }

    /**
     * Reads the source image, saves its hi-res, low-res and mask copies
     * and adds them as a new layer to the composite.
     */
    public void importFile() throws Exception
    {
        image = ImageUtils.readImage(sourceFile);
        width = image.getWidth();
        height = image.getHeight();

        computeScale();
        File save = this.saveImages(image);

        addLayer(save);
    }

    /**
     * Fits the image to the limiting side of the composite: a 2000x1000 image in an 800x600
     * composite has the larger aspect ratio, so scale is 800/2000 = 0.4 giving 800x400, while a
     * 1000x1000 image takes 600/1000 = 0.6.
     */
    private void computeScale()
    {
        Dimension displaySize = host.getComposite().getSize();

        if (displaySize.getWidth() / displaySize.getHeight() <
            (double) image.getWidth() / image.getHeight())
        {
            this.scale = displaySize.getWidth() / image.getWidth();
        }
        else
        {
            this.scale = displaySize.getHeight() / image.getHeight();
        }
    }

    /**
     * Add primary layer for the new PSD image.
     */
    private void addLayer(File f)
    {
        Dimension contentSize = new Dimension(image.getWidth(), image.getHeight());
        double scaleX = this.scale;
        double scaleY = this.scale;

        TemplatePanel2 composite = host.getComposite();
        Dimension displaySize = composite.getSize();

        // The layer sits at the top-left corner and its rectangle is stored as fractions of the
        // display size; with scale 0.4 above it is (0, 0, 1.0, 0.667).
        double x = 0, y = 0;
        double w = contentSize.getWidth() * scaleX;
        double h = contentSize.getHeight() * scaleY;

        java.awt.geom.Rectangle2D.Double frameRect =
             new java.awt.geom.Rectangle2D.Double(x / displaySize.getWidth(),
                                                  y / displaySize.getHeight(),
                                                  w / displaySize.getWidth(),
                                                  h / displaySize.getHeight());

        // The current layer count gives the new frame the index after the existing layers.
        FrameLayer frame = new FrameLayer(
                host.getComposite(), composite.getLayerCount(),
                frameRect, ImageMain.instance.getProject(), Color.white);

        java.awt.geom.Rectangle2D.Double maskUnit = new java.awt.geom.Rectangle2D.Double(0, 0, 1, 1);
        AlbumImage2 layer = new AlbumImage2(
            maskUnit, maskUnit,
            frame, null, null,
            ImageMain.instance.getProject(), f,
            new Dimension(image.getWidth(), image.getHeight()));

        // Built the same way as the mask name in saveImages, so a mask is attached only when that
        // step wrote one.
        File mask = new File(f.getParentFile(),
                             "HR_" + f.getName() + "_mask");
        if (mask.exists())
        {
            layer.setMaskFile(mask);
        }

        frame.addChild(layer);
        composite.addLayer(frame);
    }

    private File saveImages(BufferedImage image) throws Exception
    {
        File out = uniqueOutputFile();

        // The returned file is the bare base name; the files written here add the HR_ and LR_
        // prefixes and a _mask suffix to it.
        File hr = new File(out.getParentFile(), "HR_" + out.getName());
        File lr = new File(out.getParentFile(), "LR_" + out.getName());
        File at = new File(out.getParentFile(), hr.getName() + "_mask");

        BufferedImage scaledMask = new AlphaMaskExtractor(image, Color.black).extract();

        if(scaledMask != null)
        {
           ImageUtils.writeJpegFile(scaledMask, at, 1);
           scaledMask.flush();
           scaledMask = null;
       }

        //save hi-res
        BufferedImage outImage = new BufferedImage(image.getWidth(),image.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Drawing into a TYPE_INT_RGB image drops the alpha channel before the TIFF is written, so
        // transparency survives only in the mask file.
        Graphics2D g2d = (Graphics2D) outImage.getGraphics();
        g2d.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
        ImageUtils.writeTiff(outImage, hr);
        outImage.flush();
        outImage = null;
        //save low-res
        BufferedImage scaledImage = ImageUtils.scaleImage(image, (double) SystemPreferences.getLowResSize() /
              (double) Math.max(image.getWidth(), image.getHeight()));

        // The scaled copy has its longer side equal to the low-res size preference, so 1000 and a
        // 4000x3000 source give a factor of 0.25 and 1000x750; it is written at JPEG quality 0.95.
        ImageUtils.writeJpegFile(scaledImage, lr, 0.95f);
        scaledImage.flush();
        scaledImage = null;

        return out;

    }

    //finds the next unique file name to write output to (avoids overwriting
    //existing hi-res and lo-res files
    private File uniqueOutputFile()
    {
        File out = TemplateFlusher.getImagesDir(host.getComposite());
        out = new File(out, String.valueOf(System.currentTimeMillis()));

        // Only the HR_ and LR_ names are tested, and the clock is read again each pass, so the
        // loop repeats until the millisecond value gives a free name.
        while ((new File(out.getParentFile(), "HR_" + out.getName()).exists())
               || (new File(out.getParentFile(), "LR_" + out.getName()).exists()))
        {
            out = new File(out.getParentFile(), String.valueOf(System.currentTimeMillis()));
        }

        return out;
    }

    public Dimension getSize()
    {
        return new Dimension(this.width, this.height);
    }
    
    public BufferedImage getImage() {
    	return image;
    }
    
    public void clearImage() {
    	if(image != null) {
    		image.flush();
    	}
    	image = null;
    }
}
