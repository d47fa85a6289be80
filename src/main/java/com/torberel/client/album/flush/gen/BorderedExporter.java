/*
 * Lays out an exported template framed by a border. layout is the hook that ImageExporter.render
 * calls once the template exists and its print size is set; it adds the border shading first and
 * then up to four rotated text labels. All placement uses coordinates relative to the template,
 * where 0 to 1 spans its full width or height, so the border sizes are divided by the template's
 * width and height before use. createWrapLayers is static and returns the border rectangles with
 * their opacities, so the geometry can be computed without a template. Each label is measured
 * after its text and rotation are applied, then shrunk to fit its side and centred in its strip.
 */
package com.torberel.client.album.flush.gen;

import com.torberel.client.ImageProject;
import com.torberel.client.album.flush.ImageLayer;
import com.torberel.client.album.flush.TemplateGroup;
import com.torberel.client.album.flush.TemplatePanel2;
import com.torberel.client.album.flush.TextLayer;
import com.torberel.utils.PrintSize;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A template generator that generates a template of the given dimensions
 * with a solid border of the given dimensions containing the given text
 */
public class BorderedExporter extends ImageExporter {

	/**
	 * Fill colour of every border layer. textColor is used for each label, both when its TextLayer
	 * is created and again after the label's attributes are reset.
	 */
	public static final Color borderColor = Color.black;
	public static final Color textColor   = Color.white;
	
	// wrapper options
	private double borderWidth=0, borderHeight=0;
	/**
	 * A null text leaves that side without a label, but the border strip on that side is still
	 * drawn.
	 */
	private String topText=null,bottomText=null,leftText=null,rightText=null;

	
	/**
	 * Pairs one border rectangle, in relative template coordinates, with the opacity its layer is
	 * drawn at. createWrapLayers returns a list of these, and drawWrapLayers turns each one into
	 * an ImageLayer.
	 */
	public static class WrapLayerDisplayInfo {
		private Rectangle2D area = null;
		private float alpha = 0;
		
		public WrapLayerDisplayInfo(Rectangle2D area, float alpha) {
			this.area = area;
			this.alpha = alpha;
		}

		public Rectangle2D getArea() {
			return area;
		}

		public float getAlpha() {
			return alpha;
		}
	}
	

	/**
	 * Uses the same text on all four sides, so passing null draws the border with no labels at
	 * all.
	 */
	public BorderedExporter(String fileName, TemplateGroup settings, PrintSize profile, double scaleX, double scaleY,
						  double borderWidth, double borderHeight, String text) {
		this(fileName, settings, profile, scaleX, scaleY, borderWidth, borderHeight, text, text, text, text);
	}
	
	
	/**
	 * Each side's text may differ or be null. borderWidth and borderHeight are in the same units
	 * as the template's width and height, because they are divided by them.
	 */
	public BorderedExporter(String fileName, TemplateGroup settings, PrintSize profile, double scaleX, double scaleY,
						  double borderWidth, double borderHeight, 
						  String topText, String bottomText, String leftText, String rightText) {
		super(fileName, settings, profile, scaleX, scaleY);
		this.borderWidth = borderWidth;
		this.borderHeight = borderHeight; 
		this.topText = topText;		
		this.bottomText = bottomText;
		this.leftText = leftText;	
		this.rightText = rightText;
	}
	
		
	/**
	 * Every border layer is added to the template before any label is added.
	 */
	protected void layout(TemplatePanel2 template) {
		drawWrapLayers(template);
		drawLabels(template);		
	}	

	
	/**
	 * Adds one ImageLayer per rectangle from createWrapLayers, in list order: first the four
	 * strips at half opacity, then the four corners at 0.9.
	 */
	private void drawWrapLayers(TemplatePanel2 template) {
		ImageProject project = template.getSession();
		List layerInfo = createWrapLayers(template.getTemplateWidth(), template.getTemplateHeight(), borderWidth, borderHeight);
		for (Iterator it = layerInfo.iterator(); it.hasNext();) {
			WrapLayerDisplayInfo info = (WrapLayerDisplayInfo) it.next();
			template.addLayer(new ImageLayer(template,0,info.getArea(), project, borderColor, info.getAlpha(), true));
		}
	}
	
	
	/**
	 * Converts the border size to fractions of the template and gives each side its strip and
	 * rotation: top 0, bottom 180, left 270 and right 90 degrees. With a 1000 by 800 template and
	 * a 50 by 40 border, both fractions are 0.05, so the top label area starts at x 0.05 with
	 * width 0.95 and height 0.05.
	 */
	private void drawLabels(TemplatePanel2 template) {
		double relBorderWidth  = (borderWidth  / template.getTemplateWidth() );
		double relBorderHeight = (borderHeight / template.getTemplateHeight());
		
		if (topText != null) 	drawLabel(template, new Rectangle2D.Double(relBorderWidth, 0, 1-relBorderWidth,  relBorderHeight),   topText,    relBorderWidth, relBorderHeight,   0);
		if (bottomText != null) drawLabel(template, new Rectangle2D.Double(relBorderWidth, 1-relBorderHeight, 1-relBorderWidth, relBorderHeight), bottomText, relBorderWidth, relBorderHeight, 180);
		if (leftText != null) 	drawLabel(template, new Rectangle2D.Double(0, relBorderHeight, relBorderWidth, 1-relBorderHeight),    leftText,    relBorderWidth, relBorderHeight, 270);
		if (rightText != null) 	drawLabel(template, new Rectangle2D.Double(1-relBorderWidth, relBorderHeight, relBorderWidth, 1-relBorderHeight),  rightText,   relBorderWidth, relBorderHeight, 90);
	}

	
	/**
	 * Creates the label in its strip and applies the text, rotation and colour, and only then
	 * reads the normalized bounds, so the measured size is that of the rotated text. lblX and lblY
	 * keep the strip's corner, because new_bounds is reused later for the final position.
	 */
	private void drawLabel(TemplatePanel2 template, Rectangle2D area, String text, double relBorderWidth, double relBorderHeight, int rot) {
		double lblX = area.getX(), lblY = area.getY();
		TextLayer text_lbl = new TextLayer(template, 0, area, template.getSession(), textColor, false, true);
		template.addLayer(text_lbl);
		text_lbl.getTextEditor().setText(text);
		text_lbl.getTextEditor().resetAttributes();
		text_lbl.rotateBy(rot);
		text_lbl.getTextEditor().setTextColor(textColor);
		text_lbl.getTextEditor().updateBounds();
		Rectangle2D new_bounds = text_lbl.getNormalizedBounds();
		
		// center vertically and horizontally
		double centerX = lblX, centerY = lblY;
		double lblWidth = new_bounds.getWidth(), lblHeight = new_bounds.getHeight();
		// The ratio lets the height follow the width when the width is capped. A zero measured
		// height would make the ratio infinite or NaN.
		double wh_ratio = lblWidth / lblHeight;
		
		// constrain
		if (rot % 180 == 0) {
			double maxWidth = (1 - 2*relBorderWidth);
			
			if (lblWidth > maxWidth) {
				lblWidth = maxWidth;
				lblHeight = lblWidth / wh_ratio;
			}

			// Centres the label in that span and in the strip's height. A label 0.5 wide at lblX
			// 0.05 gets centerX 0.05 + (0.9 - 0.5) / 2 = 0.25.
			centerX = lblX + (1 - 2*relBorderWidth - lblWidth) / 2;		
			centerY = lblY + (relBorderHeight - lblHeight) / 2;
			
		} else {
			// Rotations of 90 and 270 run down the sides, so the cap is the span between the top
			// and bottom borders, checked against the measured width.
			double maxHeight = (1 - 2*relBorderHeight);
			
			if (lblWidth > maxHeight) {
				lblWidth = maxHeight;
				lblHeight = lblWidth / wh_ratio;
			}
			
			centerX = lblX + (relBorderWidth - lblWidth) / 2;
			centerY = lblY + (1 - 2*relBorderHeight - lblHeight) / 2;
		}
		
		// Passes centerX + lblWidth and centerY + lblHeight as setRect's width and height
		// arguments. It then moves the layer to that rectangle and has the editor recompute its
		// size.
		new_bounds.setRect(centerX, centerY, centerX + lblWidth, centerY + lblHeight);
		text_lbl.setPosition(new_bounds);
		text_lbl.getTextEditor().updateSize();
	}
	

	/**
	 * Returns eight WrapLayerDisplayInfo entries in relative coordinates: full-length strips along
	 * each edge, then the four corner squares where the strips overlap. A zero template width or
	 * height gives infinite or NaN fractions rather than an exception, because the division is
	 * done in doubles.
	 */
	public static List createWrapLayers(double templateWidth, double templateHeight,
	   double borderWidth, double borderHeight) {
		
		double relBorderWidth = borderWidth / templateWidth ;
		double relBorderHeight = borderHeight / templateHeight;

		List layers = new ArrayList();
		// The strips are half opaque. The corners, each of which also lies inside two strips, use
		// 0.9.
		float aSolid = .5f, aCorner = .9f;
		
		// border strips first, then the overlapping corners
		Rectangle2D.Double top = new Rectangle2D.Double(0,0,1.,relBorderHeight);
		Rectangle2D.Double bottom = new Rectangle2D.Double(0,1-relBorderHeight,1.,relBorderHeight);
		Rectangle2D.Double left = new Rectangle2D.Double(0,0, relBorderWidth,1.);
		Rectangle2D.Double right = new Rectangle2D.Double(1-relBorderWidth,0, relBorderWidth, 1.);
		
		layers.add(new WrapLayerDisplayInfo(top, aSolid));
		layers.add(new WrapLayerDisplayInfo(bottom, aSolid));
		layers.add(new WrapLayerDisplayInfo(left, aSolid));
		layers.add(new WrapLayerDisplayInfo(right, aSolid));

		// Each corner square matches the overlap of one horizontal and one vertical strip. For
		// example, with fractions of 0.05, bottomright starts at (0.95, 0.95).
		Rectangle2D.Double topleft = new Rectangle2D.Double(0,0,relBorderWidth,relBorderHeight);
		Rectangle2D.Double topright = new Rectangle2D.Double(1-relBorderWidth ,0,relBorderWidth, relBorderHeight);
		Rectangle2D.Double bottomleft = new Rectangle2D.Double(0,1-relBorderHeight,relBorderWidth, relBorderHeight);
		Rectangle2D.Double bottomright = new Rectangle2D.Double(1-relBorderWidth,1-relBorderHeight,relBorderWidth, relBorderHeight);
			
		
		layers.add(new WrapLayerDisplayInfo(topleft, aCorner));
		layers.add(new WrapLayerDisplayInfo(topright, aCorner));
		layers.add(new WrapLayerDisplayInfo(bottomleft, aCorner));
		layers.add(new WrapLayerDisplayInfo(bottomright, aCorner));

						
		return layers;
	}

}
