/*
 * Keeps a vertical strip of clickable rows, one LPanel per ImageLayer, in step with the canvas
 * through the TemplatePanel2.LayersUpdated callbacks. Two structures are shared: the ordered
 * layers list decides row order, and the panels map gives each layer its row component. Every
 * change rebuilds the whole strip with a fresh TableLayout of spacer and layer rows. Row clicks go
 * to the canvas as select, deselect or clear calls, and onLayersChanged repaints each row as
 * selected or not from the selection list it receives.
 */
package com.torberel.client.album.flush;

import com.torberel.utils.DragDropHandler;
import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A Panel which displays the layers that are included in a template.  This
 * panel also provides the rendering of the highlighted layers when they were
 * selected on screen.
 * <p>
 * This a component of the Composite Editor which displays the layers
 * that comprise a template.  It handles interactions with the layer
 * selection so that when user clicks on a layer, the selection is
 * highlighted in blue.  Multiple selection can also be performed.
 */

public class LayerPanel extends JPanel implements TemplatePanel2.LayersUpdated{

	/**
	 * This is for drag and drop.
	 */
	DataFlavor layerFlavor;
	/**
	 * This MIME type names a JVM-local object reference whose class is the inner LPanel, so a
	 * DataFlavor built from it hands over the panel object itself within the same VM.
	 */
	String flavorName="application/x-java-jvm-local-objectref;class=com.torberel.client.album.flush.LayerPanel$LPanel";

	private CompositeEditor controller=null;
	private final double gap=5.0;
	/**
	 * Size of each spacer row that buildLayout puts above, between and below the layer rows.
	 */
	private final double unit=1.0;
	/**
	 * Height in pixels of each row holding a layer's panel.
	 */
	private final double rowHeight=22.0;
	/**
	 * Ordered list of the layers shown; rebuild places them top to bottom in this order, and
	 * onDetailsChanged and onSelectionChanged replace it with a new list.
	 */
	private ArrayList layers=new ArrayList();

	// ---------------------------------------------------------------------------
	public LayerPanel(CompositeEditor controller){
		this.controller=controller;

		// Set up the data flavor for dragging layer panels.
		try{
			// The DataFlavor constructor loads the class named in the MIME type; if it cannot be
			// found, the error is only logged and layerFlavor stays null.
			layerFlavor=new DataFlavor(flavorName);
		}catch(ClassNotFoundException cnfE){
			System.err.println("LayerPanel: unable to create data flavor"+cnfE.getMessage());
		}
	}
	/**
	 * Maps each layer to its row panel; rebuild looks layers up here, and a layer with no entry is
	 * logged and left out of the strip.
	 */
	private HashMap panels=new HashMap();
	//----------------------------------------------------------------------------
	public void onLayerAdded(ImageLayer layer){

		// A new layer is appended, so its row shows last; adding the same layer twice leaves two
		// list entries but only the latest panel in the map.
		layers.add(layer);
		panels.put(layer,new LPanel(layer));
		rebuild();
	}
	//----------------------------------------------------------------------------
	public void onLayerRemoved(ImageLayer layer){

		// List.remove drops only the first occurrence of the layer.
		layers.remove(layer);
		panels.remove(layer);
		rebuild();
	}
	//----------------------------------------------------------------------------
	private void rebuild(){

		int r=0;
		// All children are removed before the new layout is set, so no panel keeps a constraint
		// from the old row numbering.
		removeAll();
		buildLayout(layers.size());
		int i=0;
		for (Iterator j=layers.iterator();j.hasNext();){

			// Panels go in every second row, between the spacer rows.
			int n=(2*i+1);
			ImageLayer layer=(ImageLayer)j.next();
			// The constraint "0,n" means column 0, row n; for example the third layer (i=2) goes
			// to row 5, which buildLayout made a layer row.
			if (panels.containsKey(layer))
				add((Component)panels.get(layer),"0,"+n);
			else
				System.err.println(" COULD NOT FIND LAYER FOR PANEL "+layer+" pns "+panels);
			++r;
			++i;
		}
		// validate makes the new TableLayout place the re-added panels; without it the strip would
		// keep its old arrangement until the next layout pass.
		validate();
		repaint();
	}
	//----------------------------------------------------------------------------
	public void onDetailsChanged(ArrayList l2){

		// The list is copied and every panel recreated, so each row starts unselected and panels
		// of layers no longer present are dropped.
		layers=new ArrayList(l2);
		panels=new HashMap();
		for (Iterator j=l2.iterator();j.hasNext();){
			ImageLayer layer=(ImageLayer)j.next();
			LPanel panel=new LPanel(layer);
			panels.put(layer,panel);
		}
		rebuild();
	}
	//----------------------------------------------------------------------------
	public void onSelectionChanged(ArrayList l2){

		// Only the order is replaced; existing panels are reused, so a layer in l2 that never got
		// a panel is logged and skipped by rebuild.
		layers=new ArrayList(l2);
		rebuild();
	}
	//----------------------------------------------------------------------------
	private void buildLayout(int sz){

		// One column that fills the width and no rows yet; rows are inserted below.
		double size[][]={{TableLayout.FILL},{}};
		TableLayout l=new TableLayout(size);
		int w=0;
		int i;
		// i advances twice per pass, giving a spacer row and a layer row per layer. For sz=2: rows
		// 0 and 2 are spacers, rows 1 and 3 are 22 high, then i=4 gives spacer row 4 and filling
		// row 5; with sz=0 only rows 0 and 1 exist.
		for (i=0;i<2*sz;++i){
			l.insertRow(i,unit);
			i++;
			l.insertRow(i,(rowHeight));
		}
		l.insertRow(i,unit);
		l.insertRow((i+1),TableLayout.FILL);
		setLayout(l);
	}
	//----------------------------------------------------------------------------
	public void onLayersChanged(ArrayList selection){

		// Every panel is visited, so a layer missing from the selection is switched off as well as
		// a present one switched on.
		for (Iterator i=panels.values().iterator();i.hasNext();){

			LPanel p=(LPanel)i.next();

			if (selection.contains(p.getLayer()))
				p.setSelected(true);
			else
				p.setSelected(false);
		}
		repaint();
	}
	//----------------------------------------------------------------------------
	private static Border panelBorder=new BevelBorder(BevelBorder.RAISED);

	/**
	 * One border instance is shared by all row panels.
	 */
	static Border getPanelBorder(){
		return panelBorder;
	}
	//----------------------------------------------------------------------------
	private static Color defaultBackground=(new JButton()).getBackground();

	/**
	 * Taken once from a new JButton when the class loads, so unselected rows match the look of a
	 * plain button.
	 */
	static Color getDefaultBackground(){
		return defaultBackground;
	}
	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------
	private class LPanel extends JPanel implements MouseListener,PopupMenuListener,DragDropHandler.DnDSource,DragGestureListener,DragSourceListener{

		private ImageLayer layer=null;
		private boolean selected=false;
		JLabel label=new JLabel();

		// ----------------------------------------------------------------------
		public LPanel(ImageLayer layer){

			// Field initialisers have already created label, so setSelected and refreshLabel can
			// set its text before it is added.
			this.layer=layer;
			setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
			setBorder(getPanelBorder());
			setSelected(false);
			refreshLabel();
			add(label);
			addMouseListener(this);

			// Register this panel as a drag source.
			DragSource ds=DragSource.getDefaultDragSource();
			// The panel becomes a drag gesture source for copy or move actions; recognised
			// gestures are delivered to dragGestureRecognized.
			ds.createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY_OR_MOVE,this);
		}
		// ----------------------------------------------------------------------
		private void setLabelText(String s){

			// The white text is set for the dark blue selected background, black for the default
			// one.
			if (selected)
				label.setText("<html><font color=white size=2>"+s);
			else
				label.setText("<html><font color=black size=2>"+s);
		}
		// ----------------------------------------------------------------------
		public ImageLayer getLayer(){
			return layer;
		}
		// ----------------------------------------------------------------------
		public void setSelected(boolean b){

			// Dark blue marks a selected row; selected is updated before refreshLabel so the label
			// colour follows.
			if (b)
				setBackground(new java.awt.Color(0,0,153));
			else
				setBackground(getDefaultBackground());
			selected=b;
			refreshLabel();
			repaint();
		}
		// ----------------------------------------------------------------------
		private void refreshLabel(){
			setLabelText(layer.getDisplayName());
		}
		//-----------------------------------------------------------------------
		public boolean isSelected(){
			return selected;
		}
		//-----------------------------------------------------------------------
		public void mousePressed(MouseEvent e){

			// Cases: a popup trigger selects this layer without clearing others and opens the
			// menu; Ctrl on a selected row deselects it; a plain click on an unselected row clears
			// all then selects it; Ctrl on an unselected row adds it; a plain click on a selected
			// row selects it again and keeps the others.
			TemplatePanel2 canvas=layer.getCanvas();
			if (e.isPopupTrigger()){
				canvas.selectLayer(layer);
				showPopup(e.getPoint());
			}else{
				if (selected&&e.isControlDown())
					canvas.deselectLayer(layer);
				else{
					if ((!selected)&&(!e.isControlDown())) canvas.clearSelection();
					canvas.selectLayer(layer);
				}
				canvas.repaint();
			}
		}
		//-----------------------------------------------------------------------
		public void mouseReleased(MouseEvent e){
			// Swing platforms differ on whether the press or the release is the popup trigger, so
			// it is checked here as well as in mousePressed.
			if (e.isPopupTrigger()){
				layer.getCanvas().selectLayer(layer);
				showPopup(e.getPoint());
			}

		}
		//-----------------------------------------------------------------------
		public void mouseClicked(MouseEvent e){
		}
		//-----------------------------------------------------------------------
		public void mouseExited(MouseEvent e){
		}
		//-----------------------------------------------------------------------
		public void mouseEntered(MouseEvent e){
		}
		//-----------------------------------------------------------------------------
		public void popupMenuCanceled(PopupMenuEvent e){
			// Cancelling the menu clears the canvas's whole selection, not only this layer.
			layer.getCanvas().clearSelection();
			layer.getCanvas().repaint();
		}
		//-----------------------------------------------------------------------------
		public void popupMenuWillBecomeVisible(PopupMenuEvent e){
		}
		//-----------------------------------------------------------------------------
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
		}
		//-----------------------------------------------------------------------------
		private void showPopup(Point p){

			JPopupMenu pm=layer.getCanvas().buildContextMenu(layer,layer.getFirstArea());
			pm.show(this,p.x,p.y);
			// The listener is attached after show, so popupMenuCanceled is reached when this menu
			// is dismissed without a choice.
			pm.addPopupMenuListener(this);
		}
		//-----------------------------------------------------------------------------
		/**
		 * Methods for DnDSource
		 */
		public Transferable beginDrag(Point p){
			/**
			 *  Currently, we don't let users drag
			 *  layers around
			 *  @return Transferable if the drag should proceed, null otherwise
			 */
			return null;
		}
		//-----------------------------------------------------------------------------
		public void endDrag(Point p){
		}
		//-----------------------------------------------------------------------------
		/**
		 * Methods from DragGestureListener and Drag Source Listener for the source components.
		 */

		public void dragGestureRecognized(DragGestureEvent dge){
		}
		//-----------------------------------------------------------------------------
		public void dragDropEnd(DragSourceDropEvent dsde){
		}
		//-----------------------------------------------------------------------------
		public void dragEnter(DragSourceDragEvent dsde){
		}
		//-----------------------------------------------------------------------------
		public void dragExit(DragSourceEvent dse){
		}
		//-----------------------------------------------------------------------------
		public void dragOver(DragSourceDragEvent dsde){
		}
		//-----------------------------------------------------------------------------
		public void dropActionChanged(DragSourceDragEvent dsde){
		}
		//-----------------------------------------------------------------------------
		/**
		 * This Transferable is used for moving the layers around in the panel using drag and drop
		 */
		public class LPanelTransferable implements Transferable{

			/**
			 * The row panel this transferable carries.
			 */
			LPanel layerPanel;

			public LPanelTransferable(LPanel layerPanel){
				this.layerPanel=layerPanel;
			}
			//--------------------------------------------------------------------------
			// Returns an object which represents the Transferable's data.
			public Object getTransferData(DataFlavor flavor)throws UnsupportedFlavorException{
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				// The panel object itself is returned, not a copy, as the local-object flavor
				// implies.
				return layerPanel;
			}
			//--------------------------------------------------------------------------
			// Returns an array of DataFlavor objects indicating the flavors the data can be provided in.
			public DataFlavor[] getTransferDataFlavors(){
				DataFlavor flavor[]=new DataFlavor[1];
				// The only flavor offered is the outer panel's layerFlavor.
				flavor[0]=LayerPanel.this.layerFlavor;
				return flavor;
			}
			//--------------------------------------------------------------------------
			// Returns whether or not the specified data flavor is supported for this object.
			public boolean isDataFlavorSupported(DataFlavor flavor){
				if (LayerPanel.this.layerFlavor.equals(flavor))
					return true;
				return false;
			}
		}
	}
}
//---------------------------------------------------------------------------------
