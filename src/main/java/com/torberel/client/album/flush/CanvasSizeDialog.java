/*
 * Shows a modal dialog for changing the canvas size of a TemplatePanel2 in inches, and applies the
 * new size when OK is pressed. Building the dialog in the constructor also shows it, and because
 * the dialog is modal the constructor returns only after the dialog is disposed. While the dialog
 * is open, the two fields' document listeners keep width and height in the canvas's current
 * proportion whenever constrain is checked. On OK, the new size either stretches the layout with
 * the canvas or keeps each layer's inch size centred on the resized canvas; the editor then
 * relayouts and autosaves.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.SwingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import info.clearthought.layout.TableLayout;

public class CanvasSizeDialog implements ActionListener, WindowListener, DocumentListener {
   private javax.swing.JDialog dialog = null;
   private TemplatePanel2 canvas = null;
   private Window owner = null;
   private JTextField widthField = null;
   private JTextField heightField = null;
   private JCheckBox resizeLayoutCheck = null;
   private JCheckBox constrainCheck = null;
   private CompositeEditor editorWindow = null;
   /**
    * Set while one field's text is being written from the other field's listener, so the echoed
    * document event is ignored instead of rewriting the first field in turn.
    */
   private boolean widthUpdating = false;
   private boolean heightUpdating = false;
   
   public CanvasSizeDialog( TemplatePanel2 canvas, CompositeEditor frame, Window owner ) {
      super();
      
      this.editorWindow = frame;
      this.canvas = canvas;
      this.owner = owner;
      
      buildDialog();
   }
   
   private void buildDialog() {
      // The owner must be a Frame or a Dialog; any other Window fails the cast. The third argument
      // makes the dialog modal.
      if( owner instanceof Frame ) dialog = new JDialog( (Frame)owner, "Edit Canvas Size", true );
      else dialog = new JDialog( (Dialog)owner, "Edit Canvas Size", true );
      dialog.addWindowListener( this );
      
      // Columns are 10-pixel margins plus two half-share fillers that centre the preferred label
      // column and the 50-pixel field column. Rows 1, 4, 6, 8, 10 and 12 hold the title, width,
      // height, the two checkboxes and the buttons, and row 3 holds the units header; the rest are
      // gaps.
      double[][] size = { {
         10, 0.5, TableLayout.PREFERRED, 50, 0.5, 10,  // 2
      }, {
         10, 32, 10, 18, 22, 10, 22, 15, 22, 10, 22, 10, 28, 10, // 13
      } };
      
      Container pane = dialog.getContentPane();
      pane.setLayout( new TableLayout( size ) );
      
      // Constraints read either column,row or first column,first row,last column,last row, so the
      // title spans columns 1 to 4.
      pane.add( new JLabel( "<html><font size=5><b>Edit Canvas Size", SwingConstants.CENTER ), "1,1,4,1" );
      pane.add( new JLabel( "<html><b>Inches", SwingConstants.CENTER ), "3,3" );
      
      pane.add( new JLabel( "Canvas Width: ", SwingConstants.RIGHT ), "2,4" );
      
      // formatNumber drops a zero fraction, so a width of 10.0 shows as 10.
      widthField = new JTextField( formatNumber( canvas.getTemplateWidth() ) );
      // This name property is how syncOtherField tells which field's document fired an event.
      widthField.getDocument().putProperty( "name", "width" );
      widthField.getDocument().addDocumentListener( this );
      widthField.selectAll();
      
      pane.add( widthField, "3,4" );
      
      
      pane.add( new JLabel( "Canvas Height: ", SwingConstants.RIGHT ), "2,6" );
      
      heightField = new JTextField( formatNumber( canvas.getTemplateHeight() ) );
      heightField.getDocument().putProperty( "name", "height" );
      heightField.getDocument().addDocumentListener( this );
      heightField.selectAll();
      
      pane.add( heightField, "3,6" );
      
      constrainCheck = new JCheckBox( "Constrain proportions." );
      
      pane.add( constrainCheck, "1,8,4,8" );
      
      resizeLayoutCheck = new JCheckBox( "<html>Resize layout with the canvas." );
      
      pane.add( resizeLayoutCheck, "1,10,4,10" );
      
      double[][] bSize = {
         {55, 100, 20, 75, 55}, // x
         {TableLayout.FILL} // y
      };
      
      JPanel buttonPanel = new JPanel( new TableLayout( bSize ) );
      
      JButton button = new JButton( "Cancel" );
      button.setActionCommand( "cancel" );
      button.addActionListener( this );
      
      buttonPanel.add( button, "1,0" );
      
      button = new JButton( "OK" );
      button.setActionCommand( "ok" );
      button.addActionListener( this );
      
      buttonPanel.add( button, "3,0" );
      
      pane.add( buttonPanel, "1,12,4,12" );
      
      dialog.pack();
      dialog.setLocation( SwingUtils.getLocationRelativeTo( dialog, owner ) );
      dialog.setResizable( false );
      // Because the dialog is modal, this call blocks until cancelEdit or closeDialog disposes the
      // dialog.
      dialog.setVisible( true );
   }
   
   private String formatNumber( double num ) {
      // A whole value such as 8.0 prints as 8; any fraction keeps the full double text, for
      // example 2.5.
      return num == (int)num ? String.valueOf( (int)num ) : String.valueOf( num );
   }
   
   private void cancelEdit() {
      dialog.dispose();
   }
   
   private void closeDialog() {
      dialog.dispose();
   }
   
   /**
    * Parses and checks both fields, then applies the size only if it differs from the current one.
    * On bad input the dialog stays open with a warning; otherwise it is closed.
    */
   private void applyResize() {
      double newW = 0;
      double newH = 0;
      
      try {
         newW = Double.parseDouble( widthField.getText() );
         newH = Double.parseDouble( heightField.getText() );
         
         // Values below 1 take the same path as unparseable text.
         if( newW < 1 || newH < 1 ) throw new NumberFormatException();
      } catch( Exception e ) {
         showNumberError();
         return;
      }
      
      double oldW = canvas.getTemplateWidth();
      double oldH = canvas.getTemplateHeight();
      
      if( oldW != newW || oldH != newH ) {
         // Stretch mode: the canvas takes the new inch size, and layers, which are kept in
         // normalized bounds, scale with it. Text layers then recompute their editor bounds for
         // the new layout.
         if( resizeLayoutCheck.isSelected() ) {
            canvas.setTemplateWidth( newW );
            canvas.setTemplateHeight( newH );
            
            editorWindow.relayout();
            
            ArrayList<ImageLayer> layers = canvas.getLayers();
            
             for( ImageLayer layer : layers ) {
               if( layer instanceof TextLayer ) 
                  ((TextLayer)layer).getTextEditor().updateBounds();
             }
           
            canvas.setDirty( true );
            canvas.repaint();
            
            editorWindow.autoSave();
         } else {            
            // Layers keep their inch size and are centred. dw and dh are half the growth: going
            // from 10 by 8 to 12 by 8 gives dw 1 and dh 0.
            double oldPixelW = oldW;
            double oldPixelH = oldH;
            
            double dw = (newW - oldW) / 2d;
            double dh = (newH - oldH) / 2d;
            
            // Read before the relayout below, so these pixel sizes belong to the current layout.
            Dimension size = canvas.getSize();
            ArrayList layers = canvas.getLayers();
            
            for( Iterator<ImageLayer> it = layers.iterator(); it.hasNext(); ) {
               ImageLayer layer = it.next();
               // Normalized bounds are fractions of the canvas. With an old width of 10, an x of
               // 0.1 is 1 inch; shifted by dw 1 it becomes 2 inches, which on a 12-inch canvas is
               // 2/12 of the panel width.
               Rectangle2D bounds = layer.getNormalizedBounds();
               
               // Convert the normalized bounds to inches on the old canvas
               bounds.setRect( bounds.getX() * oldPixelW,  bounds.getY() * oldPixelH, 
                               bounds.getWidth() * oldPixelW, bounds.getHeight() * oldPixelH );
               
               // Center on the new canvas and convert to screen pixels
               bounds.setRect( (bounds.getX() + dw) / newW * size.getWidth(),
                               (bounds.getY() + dh) / newH * size.getHeight(),
                                bounds.getWidth() / newW * size.getWidth(),
                                bounds.getHeight() / newH * size.getHeight() );
                  
               layer.setScreenBounds( bounds );
            }
            
            canvas.setTemplateWidth( newW );
            canvas.setTemplateHeight( newH );
            
            // fitToCanvas runs only after the canvas has its new size and layout.
            editorWindow.relayout();
            
            for( Iterator it = layers.iterator(); it.hasNext(); ) {
               ((ImageLayer)it.next())
                  .fitToCanvas();
            }
            
            canvas.setDirty( true );
            editorWindow.autoSave();
         }
      }
      
      closeDialog();
   }
   
   private void showNumberError() {
      SwingUtils.showMessageLater( (Component)dialog, (Object)"<html>Please use numbers greater than 1!", "Numbers Only", JOptionPane.WARNING_MESSAGE );
   }
   
   public void actionPerformed( ActionEvent evt ) {
      String c = evt.getActionCommand();
      
      if( c == null ) return;
      
      if( c.equals( "cancel" ) ) cancelEdit();
      else if( c.equals( "ok" ) ) applyResize();
   }

   public void insertUpdate(DocumentEvent e) {
      syncOtherField( e );
   }

   public void removeUpdate(DocumentEvent e) {
      syncOtherField( e );
   }

   public void changedUpdate(DocumentEvent e) {
      syncOtherField( e );
   }
   
   /**
    * Runs on every edit of either field. When constrain is checked and the edited text is a
    * number, the other field is set from the canvas ratio width/height. For example, a 10 by 8
    * canvas has ratio 1.25, so typing a width of 5 sets the height to 4.
    */
   private void syncOtherField( DocumentEvent evt ) {
      String name = (String)(evt.getDocument().getProperty( "name" ));
      String text = null;
      
      if( name == null ) return;
            
      try {
         text = evt.getDocument().getText( 0, evt.getDocument().getLength() );
      } catch( BadLocationException e ) {
          SwingUtils.showMessageLater( 
          (Component)editorWindow, (Object)("<html>There was a problem saving your preferences. <p>" + 
          "Please notify Acme Studio of the folloing error : <p><p>" + e),
          "Error", JOptionPane.ERROR_MESSAGE );
       
         return;
      }
      
      if( name.equals( "width" ) ) {
         if( widthUpdating ||  // already updating
            !constrainCheck.isSelected() || // auto fill not checked
            "".equals( text ) ) // nothing entered
            return;
         
         double newW = 0;
         
         try {
            newW = Double.parseDouble( widthField.getText() );
         } catch( Exception e ) {
            showNumberError();
            return;
         }
            
         // The ratio comes from the canvas, not from the fields, so it stays the one the dialog
         // opened with, since only OK changes the canvas.
         double ratio = canvas.getTemplateWidth() / canvas.getTemplateHeight();
         double newH = newW / ratio;
         
         String newHString = formatNumber( newH );
         
         // The flag makes the height document events fired by setText return early; without it,
         // the height handler would write back to width.
         heightUpdating = true;
         heightField.setText( newHString );
         heightUpdating = false;
      } else if( name.equals( "height" ) ) {
         if( heightUpdating ||  // already updating
             !constrainCheck.isSelected() || // auto fill not checked
             "".equals( text ) ) // nothing entered
            return;
         
         double newH = 0;
         
         try {
            newH = Double.parseDouble( heightField.getText() );
         } catch( Exception e ) {
            showNumberError();
            return;
         }
            
         double ratio = canvas.getTemplateWidth() / canvas.getTemplateHeight();
         double newW = newH * ratio;
         
         String newWString = formatNumber( newW );
         
         widthUpdating = true;
         widthField.setText( newWString );
         widthUpdating = false;
      }
   }

   public void windowActivated(WindowEvent arg0) {
      
   }

   public void windowClosed(WindowEvent arg0) {
      
   }

   /**
    * Closing the window counts as Cancel, so nothing is applied.
    */
   public void windowClosing(WindowEvent arg0) {
      cancelEdit();
   }

   public void windowDeactivated(WindowEvent arg0) {
      
   }

   public void windowDeiconified(WindowEvent arg0) {
      
   }

   public void windowIconified(WindowEvent arg0) {
      
   }

   public void windowOpened(WindowEvent arg0) {
      
   }
}
