/*
 * A 140-by-140 Swing tile for one template folder. The constructor reads the name, aspect ratio,
 * image count and lid from the folder's description.txt. paint draws the folder's thumb.jpg
 * centered, with the name below it. The dialog setters each change one field and rewrite the whole
 * description file, and the match methods and equals compare tiles by those fields and the folder.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TemplatePanel extends JPanel {

	
	public static final String NEWLINE = "\r\n" ;
	private String templateName = "Template Name Here";
	private File folder = null;
	/**
	 * Stays 0 when description.txt has no ratio line; matchesAspectRatio treats a 0 argument as
	 * matching anything.
	 */
	private double aspectRatio = 0.0d;
	private int imageCount = 0 ;
	/**
	 * An empty lid means none, as hasLid checks.
	 */
	private String lid = ""; 
	
	public TemplatePanel(File folder) {
		this.folder = folder;
		this.setPreferredSize(new Dimension(140,140));
		this.setBackground(Color.black);
		loadDescription();
	}
	
	public void paint (Graphics g) {
		super.paint(g);
		g.setColor(getBackground());
		g.fillRect(0,0,this.getSize().width, this.getSize().height);
		BufferedImage image = null;
		File thumbnail = new File(folder, "thumb.jpg");
		// Only a non-empty thumb.jpg is read; a failed read leaves image null, and then neither
		// the thumbnail nor the name is drawn.
		if (thumbnail.exists() && thumbnail.length()!=0) {
			try {
				image = ImageUtils.readImage(new File(folder, "thumb.jpg"));
			} catch (Exception e) {
				// an unreadable thumbnail is simply not drawn
			}

			if (image != null) {
                int imgWidth = image.getWidth(), imgHeight = image.getHeight();

                // Centers the image: a 100-pixel-wide image in a 140-wide panel starts at x 20. It
                // is drawn 3 pixels higher, above the name.
                int imgXCenter = (this.getWidth() - imgWidth) / 2, imgYCenter = (this
                        .getHeight()
                        - imgHeight) / 2;
                g.drawImage(image, imgXCenter, imgYCenter - 3, imgWidth,
                        imgHeight, this);
                if (this.templateName != null) {
                    g.setColor(Color.white);
                    // Font name as written; Java substitutes a default font when no font by that
                    // name is installed.
                    Font f = new Font("Ariel", Font.PLAIN, 10);
                    g.setFont(f);
                    FontMetrics fm = g.getFontMetrics();
                    Rectangle2D r = fm.getStringBounds(this.templateName, g);

                    // Names wider than 140 at size 10 get one retry at size 9, and nothing smaller
                    // is tried.
                    if (r.getWidth() > 140.0) {
                        f = new Font("Ariel", Font.PLAIN, 9);
                        g.setFont(f);
                        fm = g.getFontMetrics();
                        r = fm.getStringBounds(this.templateName, g);
                    }

                    g.drawString(this.templateName, (this.getWidth() / 2)
                            - (fm.stringWidth(this.templateName) / 2), this
                            .getHeight()
                            - fm.getMaxDescent() + 1);
                }

            }
		}
	}
	
	/**
	 * Uses exact double comparison: a stored 0.5 matches 0.5 and its reciprocal 2.0, since 1 / 2.0
	 * is exactly 0.5, while a 0 argument matches any stored ratio.
	 */
	public boolean matchesAspectRatio(double aspectRatio) {
		if (aspectRatio == 0.0 || aspectRatio == this.aspectRatio || (1/aspectRatio)==this.aspectRatio )
			return true;
		return false;
	}
	
	/**
	 * A count of 0 matches any stored count.
	 */
	public boolean matchesImageCount(int count) {
		if (count==0 || this.imageCount ==  count)
			return true ;
		return false ;
	}
	
	public File getFolder() {
		return this.folder ;
	}
	
	public String getLid() {
		return this.lid ;
	}
	
	public double getAspectRatio() {
		return this.aspectRatio ;
	}
	
	public int getImageCount() {
		return this.imageCount ;
	}
	
	public String getTemplateName() {
		return this.templateName;
	}
	
	public File getTemplateFile() {
		return new File(folder, "template.xml");
	}
	
	
	
	public String toString() {
		return this.templateName;
	}
	
	public void setHighlighted(boolean isH) {
		this.setBackground(isH ? Color.blue : Color.black);
	}
	
	/**
	 * Reads lines in the order saveDescription writes them. A missing file is reported and leaves
	 * the defaults in place, while a non-numeric ratio or count line throws NumberFormatException
	 * out of the constructor. An empty file sets templateName to null, so paint skips the name.
	 */
	private String loadDescription() {
		FileReader fr = null;
		BufferedReader reader = null;
		String val = "" ;
		try {
			fr = new FileReader(new File(folder,"description.txt"));
			reader = new BufferedReader(fr);
			this.templateName = reader.readLine();
			val = reader.readLine();
			if (val!=null && !"".equals(val))
				aspectRatio = Double.parseDouble(val);
			val = reader.readLine(); 
			if (val!=null && !"".equals(val)) {
				imageCount=Integer.parseInt(val);
			}
			
			val = reader.readLine(); 
			
			if (val!=null && !"".equals(val)) {
				this.lid=val;
				
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return val;
	}
	
	/**
	 * Cancelling the first prompt does nothing. An empty answer re-prompts until the user enters
	 * text or cancels, and a cancel there also returns without saving.
	 */
	public void renameTemplate() {
		String message = "Please enter in a new name:";
		String optionString = JOptionPane.showInputDialog(this, message);
		if (optionString!=null) {
			while ("".equals(optionString)) {
				optionString = JOptionPane.showInputDialog(this, message);
			}
			if (optionString == null)
				return;
			this.templateName = optionString;
			saveDescription();
		}
	}
	public void setImageCount() {
		String message = "Please enter in the number of images:";
		String optionString = JOptionPane.showInputDialog(this, message);
		if (optionString!=null) {
			while ("".equals(optionString)) {
				optionString = JOptionPane.showInputDialog(this, message);
			}
			if (optionString == null)
				return;
			// A non-integer answer throws NumberFormatException from here, before anything is
			// saved.
			this.imageCount = Integer.parseInt(optionString);
			saveDescription();
		}
	}
	
	public void setAspectRatio() {
		String message = "Please enter in the template aspect ratio:";
		String optionString = JOptionPane.showInputDialog(this, message);
		if (optionString!=null) {
			while ("".equals(optionString)) {
				optionString = JOptionPane.showInputDialog(this, message);
			}
			if (optionString == null)
				return;
			this.aspectRatio = Double.parseDouble(optionString);
			saveDescription();
		}
	}
	
	public void setLid() {
		String message = "LID:";
		String optionString = JOptionPane.showInputDialog(this, message);
		if (optionString!=null) {
			while ("".equals(optionString)) {
				optionString = JOptionPane.showInputDialog(this, message);
			}
			// Unlike the other setters, a cancel during re-prompting clears the lid and still
			// saves.
			this.lid = optionString==null?"": optionString;
			saveDescription();
		}
	}
	
	public boolean hasLid () {
		return "".equals(this.lid)? false : true ; 
	}
	
	/**
	 * Rewrites all four lines, each ending in NEWLINE, in the order loadDescription reads them;
	 * numbers use Java's default formatting, such as 1.5 and 3, which parse back.
	 */
	private void saveDescription () {
		FileWriter fw = null;
		try {
			fw = new FileWriter(new File(folder,"description.txt"));
			fw.write(this.templateName+NEWLINE);
			fw.write(this.aspectRatio+NEWLINE);
			fw.write(this.imageCount+NEWLINE);
			fw.write(this.lid+NEWLINE);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Requires an equal lid and folder, and checks ratio and count through the other tile's match
	 * methods with this tile's values, so a 0 here matches any value there.
	 */
	public boolean equals (Object rightSide) {
		TemplatePanel tp = null ;
		if (!(rightSide instanceof TemplatePanel) )
			return false ;
		tp=(TemplatePanel)rightSide;
		if (tp == this)
			return true ;

		if (!tp.getLid().equals(this.getLid())) {
			return false ;
	
		}
		if (!tp.matchesAspectRatio(this.aspectRatio)) {
			return false ;

		}
		if (!tp.matchesImageCount(this.imageCount)) {
			return false ;

		}		
		if (!tp.getFolder().equals(this.getFolder())) {
			return false ;

		}		
		
		return true ;
	}
		
	}
