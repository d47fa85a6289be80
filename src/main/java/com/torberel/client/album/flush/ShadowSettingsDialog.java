package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.client.ImageMain;
import com.torberel.core.document.common.DocumentStatus;
import com.torberel.core.ui.common.SliderTextField;
import com.torberel.ui.ColorPickerDialog;
import com.torberel.utils.KeyboardShortcutQueue;
import com.torberel.utils.ResourceLoader;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import info.clearthought.layout.TableLayout;

/**
 * A dialog for editing the drop shadow settings of the selected layers and
 * applying the shadow(s) to them.
 *
 * @see DropShadowLayer
 */
public class ShadowSettingsDialog extends JDialog {
	private static final long serialVersionUID = 0L;

	/**
	 * TableLayout sizes: -2 is preferred size, -1 fills the remaining space, values between 0 and
	 * 1 are fractions of the leftover space, and larger values are pixels. The 5 px first and last
	 * entries are margins.
	 */
	private static final double layout[][] = {
		{ 5, 0.5d, TableLayout.PREFERRED, 3.0d, 30.0d, 15.0d, 10.0d, 45.0d, 3.0d, 30, 15, 0.5d, 5.0d },
		{ 5, TableLayout.PREFERRED, 8.0d, TableLayout.PREFERRED, 8.0d, TableLayout.PREFERRED, 8.0d, TableLayout.PREFERRED, TableLayout.FILL, 5}
	};

	// the template panel that this settings dialog edits
	private TemplatePanel2 view = null;
	private ImageProject appInfo = null;

	// if some setting is changed then this will be executed
	private DocumentStatus editCallback = null;
	private SettingsPaneListener paneListener = null;

	/**
	 * This is read once when the class loads and shared by every instance. setShadowEnabled
	 * updates it in place.
	 */
	private static boolean showLegacyWarning = SystemPreferences.getShowShadowWarning();


	///////////////////////////////////////////////////////////////////////////
	// GUI COMPONENTS
	///////////////////////////////////////////////////////////////////////////
	private JButton colorButton = null;

	// the setting fields, each with a button next to it
	private SliderTextField radiusField = null,
							opacityField = null,
							xOffsetField = null,
							yOffsetField = null;
	private JCheckBox showShadowBox = null;
	private static ColorPickerDialog colorChooser = null;




	// constants for the events
	private static final String SHOW_SHADOW_CMD = "show-shadow";
	private static final String EDIT_RADIUS_CMD = "edit-radius";
	private static final String EDIT_COLORS_CMD = "edit-colors";
	private static final String EDIT_OPACITY_CMD = "edit-opacity";
	private static final String EDIT_X_OFFSET_CMD = "edit-xoffset";
	private static final String EDIT_Y_OFFSET_CMD = "edit-yoffset";

	// default settings for the shadow dialog
	private static final boolean DEFAULT_SHOW_SHADOW = false;
	/**
	 * The defaults must lie inside the field ranges set in buildPanel: radius 1..35, opacity
	 * 0..100, offsets -40..40.
	 */
	private static final int DEFAULT_RADIUS = 18,
							 DEFAULT_OPACITY = 70,
							 DEFAULT_X_OFFSET = 5,
							 DEFAULT_Y_OFFSET = 5;
	private static final Color DEFAULT_SHADOW_COLOR = Color.BLACK;
	private static final boolean DEFAULT_ENABLED = false;
	
	// text shadows use a third of the radius and smaller offsets
	private static final int DEFAULT_TEXT_RADIUS = DEFAULT_RADIUS / 3,
							 DEFAULT_TEXT_OPACITY = 70,
							 DEFAULT_TEXT_X_OFFSET = 2,
							 DEFAULT_TEXT_Y_OFFSET = 2;
	private static final Color DEFAULT_TEXT_SHADOW_COLOR = Color.BLACK;


	/**
	 * A helper function to create slider fields for this dialog box.
	 */
	SliderTextField createField( int minimum, int maximum, int value,
					int minorTickSpacing, int majorTickSpacing, String actionCommand, Container container, String constraints ) {
		SliderTextField ret;
		// SliderTextField takes the initial value first, then min, max, minor and major tick spacing. This
		// order differs from createField's parameter order.
		ret = new SliderTextField( value, minimum, maximum, minorTickSpacing, majorTickSpacing );
		
		ret.setHorizontalAlignment( JTextField.CENTER );
		// add this object as a listener for changes to it
		ret.getDocument().addDocumentListener( paneListener );
		// set the action command so we can easily distinguish the component
		// from similar components
		ret.setActionCommand( actionCommand );
		// add the component to the panel
		container.add( ret, constraints );
		
		return ret;		
	}


	/**
	 * Sets the template panel that this dialog operates on.
	 */
	public void setView( TemplatePanel2 view ) { this.view = view; }

	/**
	 * Gets the template panel that this dialog operates on.
	 */
	public final TemplatePanel2 getView() { return view; }


	public ShadowSettingsDialog( ImageProject appInfo, TemplatePanel2 view,
								 int di ) {
		// view must be non-null here, because the owner frame is taken from its editor before any
		// field is set.
		super( view.getEditor().getFrame().getFrame() );
		this.appInfo = appInfo;
		this.view = view;

		// The listener must exist before buildPanel, because createField registers it on every
		// field's document and buttons.
		paneListener = new ShadowSettingsDialog.SettingsPaneListener();
		editCallback = new ShadowSettingsDialog.SettingsEditListener();
		buildPanel(di);
		addWindowListener( paneListener );
		bindKeyboardShortcuts();
	}


	private void buildPanel(int di) {
		String str;




		setTitle("Shadow Settings");

		JPanel main = new JPanel();
		main.setLayout( new TableLayout( layout ) );

		showShadowBox = new JCheckBox( "<html><font size=2>Show drop shadow" );
		showShadowBox.addActionListener(paneListener);
		showShadowBox.setActionCommand( SHOW_SHADOW_CMD );
		main.add( showShadowBox, "1,1,7,1" );

		JButton add;

		// create the label for the radius field
		str = "blur_radius.gif";
		main.add( new JLabel( ResourceLoader.loadImageIcon( str ), SwingConstants.RIGHT )
							  , "2,3" );
		// create the slider field for the radius field
		radiusField = createField( 1, 35, DEFAULT_RADIUS, 1, 5,
								   EDIT_RADIUS_CMD, main, "4,3" );
		// create the add/sub button for the radius
		str = "small_down_arrow.gif";
		add = new JButton( ResourceLoader.loadImageIcon( str ) );
		add.setActionCommand( EDIT_RADIUS_CMD );
		add.addActionListener( paneListener );
		main.add( add, "5,3" );

		//create the label for the opacity field
		str = "opacity.gif";
		main.add( new JLabel( ResourceLoader.loadImageIcon( str ), SwingConstants.RIGHT )
							  , "2,5" );
		// create the slider field for the opacity field
		opacityField = createField( 0, 100, DEFAULT_OPACITY, 1, 10,
									EDIT_OPACITY_CMD, main, "4,5" );
		// create the add/sub button for the opacity
		str = "small_down_arrow.gif";
		add = new JButton( ResourceLoader.loadImageIcon( str ) );
		add.setActionCommand( EDIT_OPACITY_CMD );
		add.addActionListener( paneListener );
		main.add( add, "5,5" );


		// X-offset label and field
		main.add( new JLabel( "<html><font size=2>Offset X:" ),
				  "7,3" );
		xOffsetField = createField( -40, 40, DEFAULT_X_OFFSET, 1, 10,
						   			EDIT_X_OFFSET_CMD, main,
						   			"9,3" );
		str = "small_down_arrow.gif";
		add = new JButton( ResourceLoader.loadImageIcon( str ));
		add.setActionCommand( EDIT_X_OFFSET_CMD );
		add.addActionListener( paneListener );
		main.add( add, "10,3" );

		// Y-offset label and field
		main.add( new JLabel( "<html><font size=2>Offset Y:" ),
				  "7,5" );
		yOffsetField = createField( -40, 40, DEFAULT_Y_OFFSET, 1, 10,
								   EDIT_Y_OFFSET_CMD, main,
								   "9,5" );
		str = "small_down_arrow.gif";
		add = new JButton( ResourceLoader.loadImageIcon( str ));
		add.setActionCommand( EDIT_Y_OFFSET_CMD );
		add.addActionListener( paneListener );
		main.add( add, "10,5" );

		// Label/button for color selection
		main.add( new JLabel( "<html><font size=2>Color:", SwingConstants.RIGHT ),
				  "2,7,5,7" );
		colorButton = new JButton();
		colorButton.setOpaque( true );
		colorButton.setContentAreaFilled(false);
		colorButton.setBorder( new LineBorder( Color.black ) );
		colorButton.addActionListener( paneListener );
		colorButton.setActionCommand( EDIT_COLORS_CMD );
		main.add( colorButton, "6,7,7,7" );


		main.setBorder( new EtchedBorder() );

		// load the settings of the current selection and finish the dialog
		syncWithSelection();
		getContentPane().add( main );
		pack();

		LayerHost h = view.getEditor().getFrame();
		Point p = h.getFrame().getLocation();
		// The dialog's right edge sits 40 px inside the owner frame's right edge, and di shifts it
		// down. For example, owner x=100, width 1200, dialog width 300 gives x = 100 + 1200 - 340
		// = 960.
		if (ImageMain.isProductionStudio) {
			setLocation( (int)(p.getX() + h.getFrame().getWidth() - (getWidth()+40)),
					 (int)(p.getY() + 140 + di ) );		
		} else {
			setLocation( (int)(p.getX() + h.getFrame().getWidth() - (getWidth()+40)),
					 (int)(p.getY() + 80 + di ) );		
		}

		setVisible(true);
		
		setResizable(false);
	}


	

	/// helper function which can be used to reposition a dialog properly
	public void repositionDialog() {
		LayerHost h = view.getEditor().getFrame();
		Point p = h.getFrame().getLocation();
		if (ImageMain.isProductionStudio) {
			// The dialog is moved only when its x or y differs from the expected position, so
			// repeated calls cause no redundant relocation.
			if ( getLocation().y != (int)(p.getY() + 140)
			  || getLocation().x != (int)(p.getX() + h.getFrame().getWidth() - (getWidth()+40)) ) {
				setLocation( (int)(p.getX() + h.getFrame().getWidth() - (getWidth()+40)),
						 (int)(p.getY() + 140) );
			}			
		} else {
			if ( getLocation().y != (int)(p.getY() + 80)
			  || getLocation().x != (int)(p.getX() + h.getFrame().getWidth() - (getWidth()+40)) ) {
				setLocation( (int)(p.getX() + h.getFrame().getWidth() - (getWidth()+40)),
						 (int)(p.getY() + 80) );
			}			
		}
	}

	private void bindKeyboardShortcuts() {

		final CompositeEditor compositeEditor = view.getEditor();

		AbstractAction undoAction = new AbstractAction() {
			private static final long serialVersionUID = 0L;
			public void actionPerformed(ActionEvent e) {
				// The modifiers must equal CTRL_MASK exactly, so Ctrl+Shift+Z and similar
				// combinations do nothing.
				if ( e.getModifiers() == ActionEvent.CTRL_MASK  ) {
					JDialog owner = compositeEditor.getMaskWindow();
					// The mask window is preferred. The shadow window is used when the mask window
					// is absent or holds no focus.
					if ( owner == null
					|| ( owner != null
					 	 && owner.getFocusOwner() == null
					   ) ) {
						owner = compositeEditor.getShadowWindow();
					}
					if ( owner != null && owner.getFocusOwner() != null ) {
						// This walks from the focused component to its root pane's parent. The
						// action runs only when that parent is one of the two settings dialogs.
						Container comp = ((JComponent)owner.getFocusOwner()).getRootPane().getParent();
						if (comp instanceof MaskSettingsDialog || comp instanceof ShadowSettingsDialog) {
							compositeEditor.undo();
						}
					}
				}
			}
		};
		AbstractAction redoAction = new AbstractAction() {
			private static final long serialVersionUID = 0L;
			public void actionPerformed(ActionEvent e) {
				if ( e.getModifiers() == ActionEvent.CTRL_MASK  ) {
					JDialog owner = compositeEditor.getMaskWindow();
					if ( owner == null
					|| ( owner != null
					 	 && owner.getFocusOwner() == null
					   ) ) {
						owner = compositeEditor.getShadowWindow();
					}
					if ( owner != null && owner.getFocusOwner() != null ) {
						Container comp = ((JComponent)owner.getFocusOwner()).getRootPane().getParent();
						if (comp instanceof MaskSettingsDialog || comp instanceof ShadowSettingsDialog) {
							compositeEditor.redo();
						}
					}
				}
			}
		};
		AbstractAction copyAction = new AbstractAction() {
			private static final long serialVersionUID = 0L;
			public void actionPerformed(ActionEvent e) {
				JDialog owner = compositeEditor.getMaskWindow();
				if ( owner == null
				|| ( owner != null
				 	 && owner.getFocusOwner() == null
				   ) ) {
					owner = compositeEditor.getShadowWindow();
				}
				if ( owner != null && owner.getFocusOwner() != null ) {
					Container comp = ((JComponent)owner.getFocusOwner()).getRootPane().getParent();
					if (comp instanceof MaskSettingsDialog || comp instanceof ShadowSettingsDialog) {
						compositeEditor.snapshotLayers();
					}
				}
			}
		};
		AbstractAction pasteAction = new AbstractAction() {
			private static final long serialVersionUID = 0L;
			public void actionPerformed(ActionEvent e) {
				JDialog owner = compositeEditor.getMaskWindow();
				if ( owner == null
				|| ( owner != null
				 	 && owner.getFocusOwner() == null
				   ) ) {
					owner = compositeEditor.getShadowWindow();
				}
				if ( owner != null && owner.getFocusOwner() != null ) {
					Container comp = ((JComponent)owner.getFocusOwner()).getRootPane().getParent();
					if (comp instanceof MaskSettingsDialog || comp instanceof ShadowSettingsDialog) {
						compositeEditor.restoreLayerSnapshot();
					}
				}
			}
		};
		AbstractAction delAction = new AbstractAction() {
			private static final long serialVersionUID = 0L;
			public void actionPerformed(ActionEvent e) {
				JDialog owner = compositeEditor.getMaskWindow();
				if ( owner == null
				|| ( owner != null
				 	 && owner.getFocusOwner() == null
				   ) ) {
					owner = compositeEditor.getShadowWindow();
				}
				if ( owner != null && owner.getFocusOwner() != null ) {
					Container comp = ((JComponent)owner.getFocusOwner()).getRootPane().getParent();
					if (comp instanceof MaskSettingsDialog || comp instanceof ShadowSettingsDialog) {
						compositeEditor.removeSelectedLayer();
					}
				}
			}
		};

		// Bindings are registered through KeyboardShortcutQueue for this dialog rather than on the
		// dialog's own root pane.
		InputMap imap = KeyboardShortcutQueue.getInstance().getInputMap( this );
		imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_Z, ActionEvent.CTRL_MASK ),
				  "TEMPLATE_Z" );
		imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_Y, ActionEvent.CTRL_MASK ),
				  "TEMPLATE_Y" );
		imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, ActionEvent.CTRL_MASK ),
				  "TEMPLATE_C" );
		imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, ActionEvent.CTRL_MASK ),
				  "TEMPLATE_V" );
		imap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ),
				  "TEMPLATE_DELETE" );

		ActionMap amap = KeyboardShortcutQueue.getInstance().getActionMap( this );
		amap.put( "TEMPLATE_Z", undoAction );
		amap.put( "TEMPLATE_Y", redoAction );
		amap.put( "TEMPLATE_C", copyAction );
		amap.put( "TEMPLATE_V", pasteAction );
		amap.put( "TEMPLATE_DELETE", delAction);
	}


	///////////////////////////////////////////////////////////////////////////
	// PRIVATE UTILS
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Enables or disables the drop shadow on the selected layers. Disabling
	 * removes the shadow from each layer; the dialog keeps its current
	 * settings.
	 *
	 * @param en True if the shadow is enabled, false otherwise.
	 */
	private void setShadowEnabled( boolean en ) {
		boolean warntext = false;

		if ( en ) {
			Iterator<ImageLayer> itr = view.getSelected().iterator();
			while ( itr.hasNext() ) {
				ImageLayer layr = itr.next();
				layr = applyShadow( layr );
				// Results are OR-ed across the whole selection, so at most one warning is shown
				// however many text layers are selected.
				warntext |= (layr instanceof TextLayer && showLegacyWarning);
			}
			// The warning needs three things: a shadowed text layer, the preference still allowing
			// it, and a project file version below 1.3.
			if( warntext && appInfo.getFileVersion() < 1.3 ) {
				String msg = "<html>PLEASE NOTE: Previous version of this program<p>"
						   + "(before v4.0) do not support drop shadows on<p>"
						   + "text layers. If you continue to save this<p>"
						   + "composite with a drop shadow on the text you<p>"
						   + "will not be able to open this composite in any<p>"
						   + "older versions of the software. If you wish to<p>"
						   + "remove the shadow please press \"Ok\" below,<p>"
						   + "remove the shadow from the text, and resave<p>"
						   + "the composite.";
				String[] sc = {"Ok"};
				Object[] res =  SwingUtils.showOptionDialogWithCheckbox( this, msg,"Warning about opening with v3.x", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, sc, sc[0], "Don't show this to me again");
				// Element 1 of the result is the checkbox state. When it is checked, the warning
				// is turned off for the session (the flag is static) and saved to preferences.
				Boolean ret = (Boolean)res[1];
				showLegacyWarning = !ret.booleanValue();
				SystemPreferences.setShowShadowWarning( showLegacyWarning );
			}
		} else {
			Iterator<ImageLayer> it = view.getSelected().iterator();
			while ( it.hasNext() ) {
				ImageLayer lay = it.next();
				lay = removeShadow( lay );
			}
		}
		view.repaint();
		// isValid on the edit callback triggers an autosave and marks the view dirty. The toggle
		// path calls it here.
		this.editCallback.isValid();
	}

	/**
	 * Applies the current settings to the argument layer.
	 */
	private ImageLayer applyShadow( ImageLayer lay ) {
		DropShadowLayer shadow;
		Rectangle2D.Double block = new Rectangle2D.Double(0,0,1,1);
		Shape scale;
		if (lay instanceof TextLayer) {
			scale = ((TextLayer) lay).getShape();
			shadow = new DropShadowItem(block, scale, (TextLayer)lay);
		} else {
			scale = lay.getFirstArea().getShape();
			shadow = new DropShadowLayer( block, scale, lay );
		}
		// The color button's background holds the current shadow color. There is no separate color
		// field.
		shadow.setShadowColor( colorButton.getBackground() );
		shadow.setRadiusPixels( radiusField.getValue() );
		// The field holds a percentage from 0 to 100, and the shadow takes a fraction. For
		// example, 70 becomes 0.7f.
		shadow.setShadowOpacity( (float)(opacityField.getValue() / 100.0d) );
		shadow.setOffsetXPixels( xOffsetField.getValue() );
		shadow.setOffsetYPixels( yOffsetField.getValue() );
		AlbumImage img = lay.getFirstArea();
		if(img != null){
			File f = img.getUserMaskFile();
			if(f != null){
				shadow.setUserMaskFile(f);
			}
		}
		lay.setShadow(shadow);
		shadow.regenerateImage();
		return lay;
	}

	/**
	 * Removes the shadow from the given layer, if it has one.
	 */
	private ImageLayer removeShadow( ImageLayer lay ) {
		lay.setShadow( (DropShadowLayer)null );
		return lay;
	}

	/**
	 * Updates all the selected layers with the current settings.
	 */
	private void updateAllShadows() {
		// With an empty selection nothing is updated and the view is not repainted.
		if ( this.view.getSelected().size() <= 0 ) {
			return;
		}
		Iterator<ImageLayer> itr = view.getSelected().iterator();
		while ( itr.hasNext() ) {
			ImageLayer layr = itr.next();
			updateShadow( layr );
		}
		view.repaint();
		this.editCallback.isValid();
	}

	/**
	 * Updates the shadow of the given layer, if it has one, with the current
	 * settings.
	 */
	private void updateShadow( ImageLayer lay ) {
		// Layers without a shadow are left alone, so editing a field never adds a shadow. Only the
		// checkbox does.
		if ( !lay.hasShadow() ) {
			return;
		}

		DropShadowLayer s = lay.getShadow();

		s.setRadiusPixels( radiusField.getValue() );
		s.setOffsetXPixels( xOffsetField.getValue() );
		s.setOffsetYPixels( yOffsetField.getValue() );
		// The same percentage-to-fraction mapping is used here. For example, 45 becomes 0.45.
		s.setShadowOpacity( (float)(opacityField.getValue() / 100.0d) );

		s.regenerateImage();
	}

	/**
	 * Loads the drop shadow settings of the first selected layer (or else the
	 * first layer) into the dialog.
	 */
	private void syncWithSelection() {
		// take the first item in the list
		ImageLayer lay = null;

		// The source of settings is the first selected layer, else the first layer, else none.
		if ( this.view.getSelected().size() != 0 ) {
			lay = (ImageLayer) view.getSelected().get(0);
		} else if(this.view.getLayers().size() != 0) {
			lay = (ImageLayer) view.getLayers().get(0);
		}
		loadLayerSettings( lay );
	}

	/**
	 * Loads the shadow settings of the given layer into the dialog's fields,
	 * or the defaults if it has no shadow.
	 */
	public void loadLayerSettings( ImageLayer layer ) {
		// A null layer fails every instanceof test and gets the non-text defaults.
		// syncWithSelection passes null when there are no layers at all.
		boolean enabled = (layer instanceof TextLayer) ? DEFAULT_ENABLED : DEFAULT_SHOW_SHADOW;
		// Text layers default to an 18 / 3 = 6 px radius and 2 px offsets. Other layers default to
		// 18 px and 5 px.
		int radius = (layer instanceof TextLayer) ? DEFAULT_TEXT_RADIUS : DEFAULT_RADIUS;
		int opacity = (layer instanceof TextLayer) ? DEFAULT_TEXT_OPACITY : DEFAULT_OPACITY;
		int xOffset = (layer instanceof TextLayer) ? DEFAULT_TEXT_X_OFFSET : DEFAULT_X_OFFSET;
		int yOffset = (layer instanceof TextLayer) ? DEFAULT_TEXT_Y_OFFSET : DEFAULT_Y_OFFSET;
		Color color = (layer instanceof TextLayer) ? DEFAULT_TEXT_SHADOW_COLOR : DEFAULT_SHADOW_COLOR;

		if ( layer != null && layer.getShadow() != null ) {
			DropShadowLayer item = layer.getShadow();
			enabled = true;
			radius = item.getRadiusPixels();
			// The stored fraction becomes a percentage, and the int cast truncates toward zero.
			// For example, 0.456 loads as 45.
			opacity = (int)(item.getShadowOpacity() * 100);
			xOffset = item.getOffsetXPixels();
			yOffset = item.getOffsetYPixels();
			color = item.getShadowColor();
		}

		showShadowBox.setSelected( enabled );

		radiusField.setValue(radius);
		opacityField.setValue(opacity);
		xOffsetField.setValue(xOffset);
		yOffsetField.setValue(yOffset);

		colorButton.setOpaque( true );
		colorButton.setContentAreaFilled(false);
		colorButton.setBackground(color);
		colorButton.setOpaque( true );
		colorButton.setContentAreaFilled(false);
	}

	private void openColorChooser() {
		colorChooser = new ColorPickerDialog( this.colorButton, "Choose Shadow Color",
							true, this.paneListener, this.paneListener,
							colorButton.getBackground(),
							JOptionPane.getFrameForComponent( this ),
							true, false, true );
	}

	private void applyChosenColor() {
		// colorChooser is static, so this reads the chooser most recently opened by any instance
		// of this dialog.
		Color col = colorChooser.getSelectedColor();
		// we may have escaped the dialog
		if ( col == null ) {
			return;
		}
		// if the color didn't actually change then don't update
		if ( col.equals( this.colorButton.getBackground() ) ) {
			return;
		}
		// update the color button and the selected images
		colorButton.setBackground( col );
		Iterator<ImageLayer> itr = this.view.getSelected().iterator();
		while ( itr.hasNext() ) {
			ImageLayer layr = itr.next();
			// Only layers that already have a shadow are recolored. The new color still takes
			// effect for later applyShadow calls through the button.
			DropShadowLayer shadow = layr.getShadow();
			if ( shadow != null ) {
				shadow.setShadowColor( col );
				shadow.regenerateImage();
			}
		}
		this.view.repaint();
		this.editCallback.isValid();
	}




	///////////////////////////////////////////////////////////////////////////
	// EVENT CLASSES
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Listens to this dialog's window, buttons and text fields.
	 */
	private class SettingsPaneListener extends WindowAdapter
							   implements ActionListener,
										  DocumentListener {


		/** Sent when ANY of the settings text fields have changed */
		public void changedUpdate( DocumentEvent e ) {
			updateAllShadows();
		}

		/** Sent when ANY of the settings text fields have changed. */
		public void insertUpdate( DocumentEvent e ) {
			// Insert and remove events that leave a field empty are skipped, so clearing a field
			// to retype a number pushes nothing to the shadows until a digit is present again.
			if ( e.getDocument().getLength() > 0 ) {
				updateAllShadows();
			}
		}

		/** Sent when ANY of the settings text fields have changed. */
		public void removeUpdate( DocumentEvent e ) {
			// Same rule as insertUpdate: an emptied field is not applied to the selected layers.
			if ( e.getDocument().getLength() > 0 ) {
				updateAllShadows();
			}
		}

		public void windowClosing(WindowEvent e) {
			view.getEditor().toggleShadowWindow(false);
		}


		/** Handles the shadow toggle, the field buttons and the color chooser */
		public void actionPerformed( ActionEvent e ) {

			String comm = e.getActionCommand();
			if ( comm.equals( SHOW_SHADOW_CMD ) ) {
				setShadowEnabled( showShadowBox.isSelected() );

			} else if ( comm.equals( EDIT_RADIUS_CMD ) ) {
				radiusField.showDialog();

			} else if ( comm.equals( EDIT_OPACITY_CMD ) ) {
				opacityField.showDialog();

			} else if ( comm.equals( EDIT_X_OFFSET_CMD ) ) {
				xOffsetField.showDialog();

			} else if ( comm.equals( EDIT_Y_OFFSET_CMD ) ) {
				yOffsetField.showDialog();
			}
			// This is a separate if, not part of the chain above. The color chooser is given
			// paneListener as its listener, so its "OK" action also arrives here and applies the
			// picked color.
			if( comm.equals(EDIT_COLORS_CMD) ) {
				openColorChooser();
			} else if ( comm.equals( "OK" ) ) {
				applyChosenColor();
			}
		}
	}


	/**
	 * Notifies the editor that the shadow settings have changed.
	 */
	private class SettingsEditListener implements DocumentStatus {


		public boolean isLocked() {
			return false;
		}

		/**
		 * Saves the editor and marks the view as changed.
		 */
		public boolean isValid() {
			view.getEditor().autoSave();
			view.setDirty(true);
			return true;
		}

		public boolean isReady() {
			return false;
		}
	}
}
