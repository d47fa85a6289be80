package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.utils.XmlUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This subclass of {@link com.torberel.client.album.flush.ImageLayer} represents a text
 * layer on an album template.
 *
 * @see com.torberel.client.album.flush.ImageLayer
 */

public class TextLayer extends ImageLayer {

    // --------------------------------------------------------------------
    //  Fields (other than inherited)
    // --------------------------------------------------------------------
    protected TextLayer2 textEditor = null;

    // --------------------------------------------------------------------
    //  Constructors
    // --------------------------------------------------------------------

    /**
     * Creates a new text layer with the given bounds and color.
     */

    public TextLayer(TemplatePanel2 canvas,int number,Rectangle2D r,ImageProject project,Color c,boolean isStock){
        // Delegates with clientOnly set to false.
        this(canvas,number,r,project,c,isStock,false);
    }
    /**
     * The text editor is created last and is handed this layer, so canvas, bounds, project and
     * color are already set when it receives it.
     */
    public TextLayer(TemplatePanel2 canvas,int number,Rectangle2D r,ImageProject project,Color c,boolean isStock,boolean clientOnly){

        this.canvas=canvas;
        sequence=number;
        normalizedBounds=r;
        this.project=project;
        color = c;
        this.clientOnly = clientOnly;
        // Create the editor that draws the text of this layer.
        textEditor=new TextLayer2(canvas.getEditor().getWindow(),this,isStock);
    }

    // --------------------------------------------------------------------
    /**
     * This constructor is used when a text layer is created from
     * saved XML.
     */

    public TextLayer(TemplatePanel2 canvas,ImageProject project,Element layerXml,boolean isStock,boolean clientOnly)throws Exception{
        int i;

        this.canvas = canvas;
        // Sequence, ColorR, ColorG, ColorB and Opacity must hold numbers; a missing or non-numeric
        // value throws and no layer is built.
        sequence = Integer.parseInt(XmlUtils.getChildText(layerXml,"Sequence"));
        this.clientOnly = clientOnly;
        // Process the rotation.
        String s = XmlUtils.getChildText(layerXml,"LayerRotation");
        // LayerRotation is optional; without it the rotation keeps its default. Only this tag is
        // read back, although writeXml also writes Rotation.
        if (s!=null) rotation = Float.parseFloat(s);

        // Process the geometry positioning of the text area.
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
        // The result is discarded; the call is made after the project is set and before the editor
        // is built from the XML.
        getScreenBounds();

        // Create the text editor from the XML.
        textEditor=new TextLayer2(canvas.getEditor().getWindow(),layerXml,this);

        // Initialize the image shadow.
        NodeList nodes = layerXml.getElementsByTagName("ImageShadow");
        // getElementsByTagName matches ImageShadow elements at any depth, and each match replaces
        // the previous shadow, so the last one in document order wins.
        for (i = 0;i<nodes.getLength();++i){
            Element e = (Element)nodes.item(i);
            shadow = new DropShadowItem(e,this,isStock);
        }
    }

    // --------------------------------------------------------------------
    //  Painting
    // --------------------------------------------------------------------

    /**
     * Paints the shadow, the text editor's drawing and, when the layer is
     * selected, the selection.
     */

    public void paint(Graphics2D g){

        // The shadow and text are drawn under the layer's rotation and opacity; each change to the
        // graphics state is undone before returning.
        AffineTransform a = null;
        Shape saveClip = g.getClip();
        Rectangle2D r = getScreenBounds();

        // Draw any applicable drop-shadow.
        if (rotation!=0) a = applyRotation(g);
        // The shadow is painted before the clip is narrowed, so it may extend past the layer's
        // bounds.
        if (shadow!=null) shadow.paintImage(g);
        if (opacity!=1F) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,opacity));
        g.clip(r);
        textEditor.drawBorder(g);

        // Opacity goes back to fully opaque so the selection and later layers are not faded.
        if (opacity!=1F) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,1F));
        if (a!=null) g.setTransform(a);
        if (canvas.isLayerSelected(this)){
            // The selection is drawn with the caller's clip so handles outside the layer bounds
            // are not cut off; rotation is applied again for it.
            g.setClip(saveClip);
            if (rotation!=0) a = applyRotation(g);
            drawSelection(g,r);
            if (a!=null) g.setTransform(a);
        }
        // The caller's clip is always restored, whether or not the layer is selected.
        g.setClip(saveClip);
    }

    // --------------------------------------------------------------------
    public void beginDrag(Point p){

        super.beginDrag(p);
        // Set after the base call, so it overrides whatever the base drag setup chose.
        limitBounds = false;
    }

    // --------------------------------------------------------------------
    public void dragTo(Point p){

        dragTo(p,false);
    }

    // --------------------------------------------------------------------
    protected void dragRotated(Point p){

        moveRotated(p,false);
    }

    // --------------------------------------------------------------------
    //  Base class methods never used by the TextLayer
    // --------------------------------------------------------------------
    public void setBounds(Rectangle r){

    }
    // --------------------------------------------------------------------
    /**
     * Returns the text editor if the point hits this layer, else null.
     */

    public AlbumImage findAreaAt(Point p){

        // The hit test uses the layer's own bounds, but the text editor is returned as the hit
        // area.
        if (super.isHit(p)) return textEditor;
        return null;
    }

    // --------------------------------------------------------------------
    /**
     * Returns a shape representing the area of the layer.
     */

    public Shape getShape(){
        return textEditor.getTextShape();
    }
    // --------------------------------------------------------------------
    public void addChild(AlbumImage image){
        imageAreas.add(image);
    }

    // --------------------------------------------------------------------
    public TextLayer2 getTextEditor(){
        return textEditor;
    }
    // --------------------------------------------------------------------
    public void setLocked(boolean b){
        locked = b;
    }
    // --------------------------------------------------------------------

    public void invalidate(){

        // The field is nulled before getMaskFile runs, so that call starts with no mask file.
        opacityMaskFile = null;
        getMaskFile();
        dirty = true;
        if (shadow!=null){
            shadow.ensureTempFiles();
            shadow.setDirty(true);
        }
        textEditor.ensureTempFiles();
    }
    // --------------------------------------------------------------------
    public void rotate90(){
        super.rotate90();
        // The base rotation runs first; the editor then updates its bounds from the turned layer.
        textEditor.updateBounds();
    }
    // --------------------------------------------------------------------
    /**
     * Opens the text editor.
     */

    public void stopEditing(){
        textEditor.openEditor();
    }
    // --------------------------------------------------------------------
    //  Attribute property-setters provided as overrides from the base
    //  class.
    // --------------------------------------------------------------------
    public void setShape(String s){
    }
    // --------------------------------------------------------------------
    /**
     * For text layers, the area border width is the text border's width.
     */

    public void setAreaBorderWidth(float width){
        textEditor.setBorderWidth(width);
    }
    // --------------------------------------------------------------------
    public void setAreaColor(Color c){
        textEditor.setBorderColor(c);
    }

    // --------------------------------------------------------------------
    public Color getAreaColor(){
        return textEditor.getBorderColor();
    }

    // --------------------------------------------------------------------
    public float getAreaBorderWidth(){
        // Mirrors setAreaBorderWidth.
        return textEditor.getBorderWidth();
    }
    // --------------------------------------------------------------------
    public String getDisplayName(){
        return "Text Layer";
    }
    // --------------------------------------------------------------------
    /**
     * This command resizes the current layer to fit the bounds of the
     * canvas and to not extend beyond the edge of the canvas.
     */

    public void fitToCanvas(){
        // Rotated layers take their own fitting path and return early; checkAspect is not called
        // on that path.
        if (rotation!=0F){
            fitRotatedToCanvas();
            textEditor.resetAttributes();
            return;
        }
        // Example: on an 800x600 canvas, bounds (700,-20,300,700) become (500,0,300,600): the
        // height is clamped to 600, y to 0, and x to 800-300.
        Dimension dim = canvas.getSize();
        Rectangle2D r = getScreenBounds();
        double x = r.getX();
        double y = r.getY();
        double w = r.getWidth();
        double h = r.getHeight();
        // Size is clamped before position so that the canvas size minus the size can never be
        // negative.
        if (w>dim.getWidth()) w=dim.getWidth();
        if (h>dim.getHeight()) h=dim.getHeight();
        if (x<0) x=0;else if (x+w>dim.getWidth()) x=dim.getWidth()-w;
        if (y<0) y=0;else if (y+h>dim.getHeight()) y=dim.getHeight()-h;

        setScreenBounds(new Rectangle2D.Double(x,y,w,h));
        textEditor.checkAspect();
    }
    // --------------------------------------------------------------------
    /**
     * Returns a clone of the current text area.
     */

    public ImageLayer copy(){
        // The copy's maxBounds is offset by this many units in x and y; normalizedBounds is copied
        // without an offset.
        final int SHIFT = 3;

        Rectangle2D nb = new Rectangle2D.Double();
        // A new rectangle is used so the copy does not share the original's bounds object.
        nb.setRect(normalizedBounds.getX(),normalizedBounds.getY(),normalizedBounds.getWidth(),normalizedBounds.getHeight());

        // The copy takes the current layer count as its sequence number and is never a stock
        // layer.
        TextLayer l = new TextLayer(canvas,canvas.getLayers().size(),nb,project,color,false);
        // Replaces the editor made by the constructor with a copy that is bound to the new layer.
        l.setTextEditor(textEditor.copyTo(l));
        l.setRotation(getRotation());

        if (getOpacity()!=1F) l.setOpacity(getOpacity());

        // Copy the maxBounds, shifted slightly.
        if (maxBounds!=null){
            Rectangle2D rr = new Rectangle2D.Double();
            rr.setRect(maxBounds.getX()+SHIFT,maxBounds.getY()+SHIFT,maxBounds.getWidth(),maxBounds.getHeight());
            l.setMaxBounds(rr);
        }
        // The shadow is rebuilt for the new layer rather than shared.
        if (shadow!=null) l.setShadow(shadow.copyFor(l));
        return l;
    }
    // --------------------------------------------------------------------
    public void setTextEditor(TextLayer2 l){
        textEditor = l;
    }
    // --------------------------------------------------------------------
    /**
     * Adds the given amount to the rotation.
     */

    public void rotateBy(int r){

        // The shadow depends on rotation, so it is marked dirty. The angle is not wrapped: 350
        // plus 20 gives 370.
        if (shadow!=null) shadow.setDirty(true);
        rotation+=(float)r;
    }
    // --------------------------------------------------------------------
    public void setRotationDegrees(int r){

        if (shadow!=null) shadow.setDirty(true);
        rotation=(float)r;
    }
    // --------------------------------------------------------------------

    public void endDrag(){

        // Handle 0 means a move; the editor bounds are updated only after a resize, and before the
        // base drag ends.
        if ((activeHandle>0)&&(textEditor!=null)) textEditor.updateBounds();
        super.endDrag();
    }
    // --------------------------------------------------------------------
    /**
     * To implement the standard MouseMotionListener interface for the
     * mouseDragged event.
     */

    public void mouseDragged(MouseEvent e){

        // Drags are ignored unless this layer is selected and the editor is unlocked.
        if (!canvas.isLayerSelected(this)) return;
        if (canvas.getEditor().isLocked()) return;
        moved = true;

        if (activeHandle==HANDLE_NONE) dragTo(e.getPoint());
        else{
            // Resize points are converted into the layer's rotated frame and snapped to guides
            // before resizing.
            Point p = rotatePointToLayer(e.getPoint());
            Rectangle2D r = getScreenBounds();
            snapToGuides(p,r);
            resizeFrom(activeHandle,p,true);
        }
        canvas.getEditor().refreshFieldsFromFirstLayer();
    }
    // --------------------------------------------------------------------
    /**
     * Returns whether the text editor reports content for this layer.
     */

    public boolean hasContent()throws Exception{
        // Each call runs saveTextMask; its result is the answer.
        return textEditor.saveTextMask();
    }
    // --------------------------------------------------------------------
    protected String getTypeTag(){
        return "type-text";
    }
    // --------------------------------------------------------------------
    /**
     * Writes the geometry and formatting of the displayed text image to
     * the XML element which will be added to the document.
     */

    public void writeXml(Document doc,Element templateXml,boolean includeHighRes,boolean includeLowRes)throws ParserConfigurationException,IOException{
        Element e,e2;
        final String _LAYER=getLayerTag();

        e2 = doc.createElement(_LAYER);
        templateXml.appendChild(e2);

        // Set the attributes for the text area type and geometry.
        e2.appendChild(XmlUtils.createTextElement(doc,"LayerType","type-text"));
        Rectangle2D r = normalizedBounds;
        e2.appendChild(XmlUtils.createTextElement(doc,"X",String.valueOf(r.getX())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Y",String.valueOf(r.getY())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Width",String.valueOf(r.getWidth())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Height",String.valueOf(r.getHeight())));
        // maxBounds must be non-null for the next two lines; this call is relied on to set it.
        if (maxBounds==null) setScreenBounds(getScreenBounds());
        e2.appendChild(XmlUtils.createTextElement(doc,"MaxX",String.valueOf(maxBounds.getWidth())));
        e2.appendChild(XmlUtils.createTextElement(doc,"MaxY",String.valueOf(maxBounds.getHeight())));
        // Rotation is written both here and as Rotation below; the XML constructor reads only
        // LayerRotation.
        e2.appendChild(XmlUtils.createTextElement(doc,"LayerRotation",String.valueOf(rotation)));

        // Write the color.
        e2.appendChild(XmlUtils.createTextElement(doc,"ColorR",String.valueOf(color.getRed())));
        e2.appendChild(XmlUtils.createTextElement(doc,"ColorG",String.valueOf(color.getGreen())));
        e2.appendChild(XmlUtils.createTextElement(doc,"ColorB",String.valueOf(color.getBlue())));
        e2.appendChild(XmlUtils.createTextElement(doc,"Opacity",String.valueOf(opacity)));
        e2.appendChild(XmlUtils.createTextElement(doc,"Rotation",String.valueOf(rotation)));
        e2.appendChild(XmlUtils.createTextElement(doc,"Sequence",String.valueOf(sequence)));

        // Write the text editor's settings.
        textEditor.writeXml(doc,e2,includeHighRes,includeLowRes);
        if (shadow!=null){
            e=doc.createElement("ImageShadow");
            e2.appendChild(e);
            shadow.writeXml(doc,e,includeHighRes,includeLowRes);
        }
    }
}
