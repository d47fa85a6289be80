package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.FileUtils;
import com.torberel.utils.XmlUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This subclass of {@link com.torberel.client.album.flush.ImageLayer} represents a frame
 * (that can contain nested images) on an album template.
 *
 * @see com.torberel.client.album.flush.ImageLayer
 */

public class FrameLayer extends ImageLayer {

    // --------------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------------

    /**
     * Creates a new frame layer with the given bounds and color.
     */

    public FrameLayer(TemplatePanel2 canvas,int number,Rectangle2D r,ImageProject project,Color c){
        // Delegates with clientOnly set to false.
        this(canvas,number,r,project,c,false);
    }
    public FrameLayer(TemplatePanel2 canvas,int number,Rectangle2D r,ImageProject project,Color c,boolean clientOnly){

        this.canvas = canvas;
        sequence = number;
        normalizedBounds = r;
        this.project = project;
        color = c;
        this.clientOnly = clientOnly;
    }
    /**
     * Rotation is not read back here, although writeXml writes it.
     */
    public FrameLayer(TemplatePanel2 canvas,ImageProject project,Element layerXml,boolean isStock,boolean clientOnly)throws Exception{
        int i;

        this.canvas = canvas;
        // Sequence, ColorR, ColorG, ColorB and Opacity must be numeric; otherwise this constructor
        // throws.
        sequence = Integer.parseInt(XmlUtils.getChildText(layerXml,"Sequence"));
        this.clientOnly = clientOnly;

        // Process the geometry positioning of the frame.
        loadGeometry(layerXml);

        // Initialize the color.
        int r = Integer.parseInt(XmlUtils.getChildText(layerXml,"ColorR"));
        int g = Integer.parseInt(XmlUtils.getChildText(layerXml,"ColorG"));
        int b = Integer.parseInt(XmlUtils.getChildText(layerXml,"ColorB"));
        color = new Color(r,g,b);

        // Initialize the image-editing attributes.
        opacity = Float.parseFloat(XmlUtils.getChildText(layerXml,"Opacity"));

        // Set up important properties used for painting the image.
        this.project = project;

        // Load all drop-images that belong to this layer.
        NodeList nodes = layerXml.getElementsByTagName("FrameImageArea");
        // Every FrameImageArea at any depth becomes an area, in document order, which is the order
        // writeXml writes them.
        for (i = 0;i<nodes.getLength();++i){
            Element e = (Element)nodes.item(i);
            AlbumImage2 i2 = new AlbumImage2(project,e,this,isStock);
            imageAreas.add(i2);
        }

        // Initialize the image shadow.
        nodes = layerXml.getElementsByTagName("ImageShadow");
        // Each ImageShadow match replaces the previous one, so the last one wins.
        for (i = 0;i<nodes.getLength();++i){
            Element e = (Element)nodes.item(i);
            shadow = new DropShadowLayer(e,this,isStock);
        }
    }

    // --------------------------------------------------------------------
    //  Painting
    // --------------------------------------------------------------------

    /**
     * Paints the shadow and the child image areas, and the selection
     * when the layer is selected.
     */

    public void paint(Graphics2D g){

        Shape saveClip = g.getClip();
        Rectangle2D r = getScreenBounds();
        // The selection is drawn once before rotation and again after the areas, so the second
        // pass sits on top of them.
        if (canvas.isLayerSelected(this)) drawSelection(g,r);
        AffineTransform a = null;
        if (rotation!=0) a = applyRotation(g);
        if (shadow!=null) shadow.paintImage(g);

        // Paint the areas from last to first, images before overlays.
        Object items[] = imageAreas.toArray();
        int j,i = items.length;
        for (j=i;j>0;--j) ((AlbumImage)items[j-1]).paintImage(g);
        for (j=i;j>0;--j) ((AlbumImage)items[j-1]).paintOverlay(g);
        if (canvas.isLayerSelected(this)) drawSelection(g,r);
        if (a!=null) g.setTransform(a);
        g.setClip(saveClip);
    }

    // --------------------------------------------------------------------
    //  Base class methods never used by the FrameLayer
    // --------------------------------------------------------------------
    protected boolean canRotate(float r){
        // Refuses every angle, so frame layers never rotate.
        return false;
    }
    public void setBounds(Rectangle r){
    }
    public void setShape(String s){
    }

    // --------------------------------------------------------------------
    public void addChild(AlbumImage image){
        imageAreas.add(image);
    }
    // --------------------------------------------------------------------
    public void effectiveOpacity(){
        // Every entry must be an AlbumImage2 here; any other AlbumImage added through addChild
        // would throw ClassCastException.
        for (AlbumImage2 ii:(ArrayList<AlbumImage2>)imageAreas) FileUtils.updateFile(ii.getImageFile());
    }
    // --------------------------------------------------------------------
    public AlbumImage2 renameMaskFile(){
        // Returns the first image area, or null if there is none.
        Iterator ii = imageAreas.iterator();
        if (ii.hasNext()) return ((AlbumImage2)ii.next());
        return null;
    }
    // --------------------------------------------------------------------
    public String getDisplayName(){
        return "Frame Layer";
    }
    // --------------------------------------------------------------------
    /**
     * Writes the geometry and formatting of the displayed image to
     * the XML element which will be added to the document.
     */

    public void writeXml(Document doc,Element templateXml,boolean includeHighRes,boolean includeLowRes)throws ParserConfigurationException,IOException{
        Element e,e2;
        final String _LAYER=getLayerTag();

        e2 = doc.createElement(_LAYER);
        templateXml.appendChild(e2);
        e2.appendChild(XmlUtils.createTextElement(doc,"LayerType","type-frame"));
        Rectangle2D r = normalizedBounds;
        e2.appendChild(XmlUtils.createTextElement(doc,"X",String.valueOf(r.getX())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Y",String.valueOf(r.getY())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Width",String.valueOf(r.getWidth())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Height",String.valueOf(r.getHeight())));
        // maxBounds must be non-null for the two lines that follow; this call is relied on to set
        // it.
        if (maxBounds==null) setScreenBounds(getScreenBounds());
        e2.appendChild(XmlUtils.createTextElement(doc,"MaxX",String.valueOf(maxBounds.getWidth())));
        e2.appendChild(XmlUtils.createTextElement(doc,"MaxY",String.valueOf(maxBounds.getHeight())));

        // Write the color.
        e2.appendChild(XmlUtils.createTextElement(doc,"ColorR",String.valueOf(color.getRed())));
        e2.appendChild(XmlUtils.createTextElement(doc,"ColorG",String.valueOf(color.getGreen())));
        e2.appendChild(XmlUtils.createTextElement(doc,"ColorB",String.valueOf(color.getBlue())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Opacity",String.valueOf(opacity)));
        e2.appendChild(XmlUtils.createTextElement(doc,"Rotation",String.valueOf(rotation)));
        e2.appendChild(XmlUtils.createTextElement(doc,"Sequence",String.valueOf(sequence)));

        // Loop thru all sub-objects images and write them
        for (AlbumImage ii:(ArrayList<AlbumImage>)imageAreas){
            e = doc.createElement("FrameImageArea");
            e2.appendChild(e);
            ii.writeXml(doc,e,includeHighRes,includeLowRes);
        }
        if (shadow!=null){
            e=doc.createElement("ImageShadow");
            e2.appendChild(e);
            shadow.writeXml(doc,e,includeHighRes,includeLowRes);
        }
    }
}
