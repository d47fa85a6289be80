/*
 * Models one print product: dimensions, price, description, id, minimum pixel resolution and
 * flags. It can be built from explicit values, from a list-size XML element, or as a copy of
 * another size. PriceList reads each list-size element through the Element constructor and writes
 * it back with appendXml. Equality compares width, height and description, where a missing
 * description falls back to the formatted dimensions. PriceList's contains, remove and indexOf
 * depend on that equality. The id also falls back to the formatted dimensions when it is not set.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;

import java.awt.Dimension;
import java.text.DecimalFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
* Class to represent a printable image size and it's price.
*/
public class PrintSize {
	/**
	 * This is a 0 by 0 size whose id and description both fall back to "0x0". Building it at class
	 * load reads ImageMain.instance, so that must be set before PrintSize is first used.
	 */
	public static final PrintSize EMPTY = new PrintSize(0,0);
	public static final String WIDTH_KEY = "width";
	public static final String HEIGHT_KEY = "height";
	public static final String PRICE_KEY = "price";
	public static final String DESCRIPTION_KEY = "description";
	public static final String ORDER_MULTIPLE_KEY = "order-multiple";
	public static final String X_PIXEL_MIN_KEY = "x-pixel-min";
	public static final String Y_PIXEL_MIN_KEY = "y-pixel-min";
	public static final String STANDARD_PRINT_SIZE_KEY = "is-standard-print-size";
	public static final String SIZE_ID_KEY = "size-id";
	public static final String ID_KEY = "id";
	public static final String VISIBLE_KEY = "visible";
	public static final String DEPRECATED_KEY = "deprecated";
	public static final String PRODUCT_GROUP_KEY = "product-group";
	
	protected double width;
	protected double height; 
	protected double price = 0.0;
	/**
	 * Defaults to 1 when no order-multiple is given.
	 */
	private int orderMultiple = 1;
	protected String description = null;
	protected Dimension minResolution = null;
	/**
	 * Defaults to true. The Element constructor keeps it when the flag is missing or empty.
	 */
	protected boolean standardPrintSize = true;
	protected String id = null;
	protected boolean visible = true;
	private boolean deprecated = false;
	private String productGroup = "Standard Products";

	/**
	 * Width and height stay 0.0 here.
	 */
	public PrintSize( String description, String id ) {
		this.description = description;
		this.id = id;
	}
	
	public PrintSize( double width, double height ) {
		this(	width, 
			height, 
			0.0, 
			null, 
			1, 
			null, 
			true, 
			"Standard Products" );
	}
	
	public PrintSize( double width, double height, double price, String description, 
			int orderMultiple, String id, boolean standardPrintSize, String productGroup ) {
		// When the flag is set, exactly 2 by 3 becomes 2.5 by 3.5. 3 by 2 is left as it is, and
		// the Element and copy constructors never apply this change.
		if( ImageMain.instance.replaceTwoByThree ) {
			if ( width == 2 && height == 3 ) {
				width = 2.5;
				height = 3.5;
			}
		}
		this.orderMultiple = orderMultiple;
		this.width = width;
		this.height = height;
		this.price = price;
		this.description = description;
		this.id = id;
		this.standardPrintSize = standardPrintSize;
		this.productGroup = productGroup;
	}
	
	/**
	 * Width, height and price are required. A missing or malformed value makes parsing throw,
	 * which ends in the wrapped exception below.
	 */
	public PrintSize( Element elem ) throws Exception {
		try {
			width = Double.parseDouble( XmlUtils.getChildText( elem, WIDTH_KEY ) );
			height = Double.parseDouble( XmlUtils.getChildText( elem, HEIGHT_KEY ) );
			price = Double.parseDouble(XmlUtils.getChildText( elem, PRICE_KEY ) );
			String om_ = XmlUtils.getChildText( elem, ORDER_MULTIPLE_KEY );
			if( om_ != null ) {
				this.orderMultiple = Integer.parseInt( om_ );
			} else {
				this.orderMultiple = 1;
			}
			String vis = XmlUtils.getChildText( elem, VISIBLE_KEY );
			if( vis != null ) {
				// Only "true", in any letter case, counts as visible, so a value such as "yes"
				// hides the size.
				visible = vis.toUpperCase().equals("TRUE");
			} else {
				// a missing value means visible
				visible = true;
			}
			String dep = XmlUtils.getChildText( elem, DEPRECATED_KEY );
			if( dep != null ) {
				deprecated = dep.toUpperCase().equals("TRUE");
			} else {
				// a missing value means not deprecated
				deprecated = false;
			}
			description = XmlUtils.getChildText( elem, DESCRIPTION_KEY );
			id = XmlUtils.getChildText( elem, ID_KEY );
			// set standard print size
			String isStandardPrintSizeStr = XmlUtils.getChildText(elem, STANDARD_PRINT_SIZE_KEY);
			// A missing or empty flag keeps the default of true.
			if (isStandardPrintSizeStr != null && !"".equals(isStandardPrintSizeStr)) {
				standardPrintSize = "true".equalsIgnoreCase(isStandardPrintSizeStr);
			}
			NodeList minResList = elem.getElementsByTagName( "min-resolution" );
			// The minimum resolution is read from a nested min-resolution element holding both
			// pixel values, or else from pixel values directly under the size element. Otherwise
			// it stays null.
			Element minResElem = ( minResList != null && minResList.getLength() > 0 ) ? (Element)minResList.item( 0 ) : elem;
			{
				String xmin = XmlUtils.getChildText( minResElem, X_PIXEL_MIN_KEY );
				String ymin = XmlUtils.getChildText( minResElem, Y_PIXEL_MIN_KEY );
				if ( xmin != null && ymin != null ) {
					int xint =  Integer.parseInt( xmin );
					int yint = Integer.parseInt( ymin );
					minResolution = new Dimension( xint, yint );
				}
			}
			
			String _productGroup = XmlUtils.getChildText( elem, PRODUCT_GROUP_KEY );
			productGroup = _productGroup == null ? "Standard Products" : _productGroup;
		} catch( Exception e ) {
			// Only the message of the original exception is carried over. Its stack trace is
			// printed here, and it is not attached as the cause.
			Exception e_ = new Exception("There was an error opening a print size: "+e.toString());
			e.printStackTrace();
			throw( e_ );
		}
	}
	
	/**
	 * The minimum resolution Dimension is shared with the original, not duplicated.
	 */
	public PrintSize( PrintSize original ) {
		this.width = original.getWidth();
		this.height = original.getHeight();
		this.price = original.getPrice();
		this.description = original.getDescription();
		// getId never returns null, so the copy always has an explicit id. A 4 by 6 size with no
		// id gets "4x6".
		this.id = original.getId();
		setMinResolution( original.getMinResolution() );
		orderMultiple = original.getOrderMultiple();
		standardPrintSize = original.isStandardPrintSize();
		deprecated = original.isDeprecated();
		visible = original.isVisible();
		productGroup = original.getProductGroup();
	}
	
	public PrintSize( PrintSize original, ImageProject project ) {
		this.width = original.getWidth();
		this.height = original.getHeight();
		this.price = original.getPrice();
		this.description = original.getDescription();
		// The project is passed on, but getIdFor returns the same result for any project.
		this.id = original.getIdFor( project );
		setMinResolution( original.getMinResolution() );
		orderMultiple = original.getOrderMultiple();
		standardPrintSize = original.isStandardPrintSize();
		deprecated = original.isDeprecated();
		visible = original.isVisible();
		productGroup = original.getProductGroup();
	}
	
	public String getProductGroup() {
		return productGroup;
	}
	
	public void setMinResolution( Dimension res ) {
		this.minResolution = res;
	}
	
	/**
	 * A size with no minimum resolution fits any image. With orientation 2 the sides are compared
	 * directly, and with any other value they are swapped. For a minimum of 1200x1800 and an image
	 * of 1800x1200, orientation 2 fails while any other orientation passes.
	 */
	public boolean fits( Dimension resolution, int orientation ) {
		if ( this.minResolution == null ) {
			return true;
		} else if ( orientation == 2 ) {
			// orientation matches the minimum resolution as given
			if ( resolution.getWidth() >= minResolution.getWidth() 
			&& resolution.getHeight() >= minResolution.getHeight() )
			{
				return true;
			}
		} else {
			if ( resolution.getHeight() >= minResolution.getWidth() 
			&& resolution.getWidth() >= minResolution.getHeight() )
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	
	public void setVisible( boolean visible ) {
		this.visible = visible;
	}
	
	public boolean isDeprecated() {
		return deprecated;
	}
	
	public double getWidth() {
		return width;
	}
	
	public double getHeight() {
		return height;
	}
	
	/** Returns the id of this print size for the current project
	*/
	public String getId() {
		// Resolves through the current project. The result is the explicit id or, when it is null,
		// the formatted dimensions.
		return getIdFor( ImageMain.instance.getProject() );
	}
	
	/** Returns the explicit id of this print size or,
	* if there is none, its formatted dimensions
	*/
	public String getIdFor( ImageProject project ) {
		return (id != null ? id : formatDimensions());
	}
	
	public boolean isStandardPrintSize() {
		return standardPrintSize;
	}
	
	public int getOrderMultiple() {
		return orderMultiple;
	}
	
	/**
	 * Whole values lose their decimals, so 4.0 by 6.0 gives "4x6" and 3.5 by 5.0 gives "3.5x5".
	 */
	public String formatDimensions() {
		String wStr;
		String hStr;
		
		int widthInt = (int) width;
		int heightInt = (int) height;

		wStr = null;
		hStr = null;

		if ( widthInt == width ) {
			// whole number, no fancy formatting
			wStr = String.valueOf(widthInt);
		} else {
			wStr = String.valueOf(width);
		}
		if ( heightInt == height ) {
			hStr = String.valueOf(heightInt);
		} else {
			hStr = String.valueOf(height);
		}
		return wStr+"x"+hStr;
	}
	
	public double getPrice() {
		return price;
	}
	
	public String getFormattedPrice() {
		// Always two decimals, so 1.5 prints as "1.50".
		DecimalFormat dFormat = new DecimalFormat( "0.00" );
		return dFormat.format( price );
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setStandardPrintSize(boolean standardPrintSize) {
		this.standardPrintSize = standardPrintSize;
	}
	
	public void setDeprecated(boolean dep) {
		this.deprecated = dep;
	}
	
	public void setOrderMultiple(int multiple) {
		this.orderMultiple = multiple;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}
	
	public String toString() {
		return getDescription();
	}
	
	public String getDescription() {
		return (description != null ? description : formatDimensions());
	}
	
	public double getArea() {
		return width * height;
	}
	
	public String getRatioText() {
		return joinDimensions( "x" );
	}
	
	/**
	 * Puts height before width and uses plain double text, so a 4 by 6 size joined with "x" gives
	 * "6.0x4.0".
	 */
	public String joinDimensions( String sep ) {
		return String.valueOf( height ) + sep + String.valueOf( width );
	}
	
	public double getAspect() {
		// Double division, so a zero height gives infinity, or NaN when the width is also zero.
		return width / height;
	}
	
	public Dimension getMinResolution() {
		return minResolution;
	}
	
	/**
	* Returns the id when the current project's size factor is above 1,
	* otherwise a label of the form shorter:longer side.
	*/
	public String getRatioLabel() {
		ImageProject proj = ImageMain.instance.getProject();
		if ( proj != null && proj.getLab().getUnsetFactor() > 1.0 && id != null ) {
			return id;
		}
		// The shorter side comes first, so a 6 wide by 4 high size gives "4.0:6.0".
		if ( height > width ) {
			return String.valueOf( width ) + ":" + String.valueOf( height );
		}
		return String.valueOf( height ) + ":" + String.valueOf( width );
	}
	
	public boolean hasSameDimensions( PrintSize otherSize ) {
		if ( otherSize.getWidth() == width && otherSize.getHeight() == height ) {
			return true;
		}
		return false;
	}
	
	public boolean equals( Object otherObject ) {
		boolean equal = false;
		if ( otherObject instanceof PrintSize ) {
			PrintSize otherSize = (PrintSize)otherObject;
			// Id and price are ignored. Because the description falls back to the formatted
			// dimensions, two 4 by 6 sizes that both lack a description are equal.
			equal = hasSameDimensions( otherSize ) && this.getDescription().equals( otherSize.getDescription() );
		}
		return equal;
	}
	
	public void appendXml( Document doc, Element elSize ) {
		elSize.appendChild( XmlUtils.createTextElement( doc, PRICE_KEY, String.valueOf( getPrice() ) ) ); 
		elSize.appendChild( XmlUtils.createTextElement( doc, WIDTH_KEY, String.valueOf( getWidth() ) ) ); 
		elSize.appendChild( XmlUtils.createTextElement( doc, HEIGHT_KEY, String.valueOf( getHeight() ) ) );
		// getDescription is written, so an unset description is saved as the formatted dimensions
		// and read back later as an explicit description.
		elSize.appendChild( XmlUtils.createTextElement( doc, DESCRIPTION_KEY, String.valueOf( getDescription() ) ) );
		System.out.println("ImageSize.toXml(), here is the size: "+getDescription());
		elSize.appendChild( XmlUtils.createTextElement( doc, ORDER_MULTIPLE_KEY, String.valueOf( orderMultiple ) ) );
		// The minimum resolution is written only when set. The pixel values are written
		// directly under the size element, not inside min-resolution.
		if ( getMinResolution() != null ) {
			// These pixel values are readable by the Element constructor, which falls back to
			// direct children when there is no min-resolution element.
			elSize.appendChild( XmlUtils.createTextElement( doc, X_PIXEL_MIN_KEY, String.valueOf( getMinResolution().width ) ) );
			elSize.appendChild( XmlUtils.createTextElement( doc, Y_PIXEL_MIN_KEY, String.valueOf( getMinResolution().height ) ) );
		}
		// The id field itself is written here, not getId's fallback to the formatted dimensions.
		elSize.appendChild( XmlUtils.createTextElement( doc, ID_KEY, id ) );
		elSize.appendChild( XmlUtils.createTextElement( doc, STANDARD_PRINT_SIZE_KEY, String.valueOf(standardPrintSize)) );
		elSize.appendChild( XmlUtils.createTextElement( doc, VISIBLE_KEY, String.valueOf( visible ) ) );
		elSize.appendChild( XmlUtils.createTextElement( doc, DEPRECATED_KEY, String.valueOf( deprecated ) ) );
		elSize.appendChild( XmlUtils.createTextElement( doc, PRODUCT_GROUP_KEY, productGroup ) );
	}
}
