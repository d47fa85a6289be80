/*
 * Installs itself in place of the system AWT event queue and inspects each KeyEvent before normal
 * dispatch. Key strokes are looked up in an InputMap and ActionMap kept for each top-level window;
 * a matching enabled action runs with the original event source, and the event is then dispatched
 * as usual. The single instance is created and pushed when the class initializes, and its
 * constructor binds Ctrl+A, Delete and, in production studio, the arrow and page keys on
 * ImageMain.instance. Window maps are created on first use and dropped when the window closes.
 */
package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.MainFlushPanel;
import com.torberel.client.album.flush.MaskSettingsDialog;
import com.torberel.client.album.flush.ShadowSettingsDialog;
import com.torberel.client.GroupPanel;
import com.torberel.client.ImageEditPanel;
import com.torberel.client.OrderProcessor;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class KeyboardShortcutQueue extends EventQueue {
	private static final KeyboardShortcutQueue INSTANCE = new KeyboardShortcutQueue();
	
	private static final boolean DEBUG = false;
	
	/**
	 * Maps each Window to its WindowHotKeys; entries are added lazily by getWindowHotKeys and
	 * removed by the window listener.
	 */
	private Map windowKeys = new HashMap();
	
	private AbstractAction selectAllAction = new AbstractAction() {
			
			public void actionPerformed(ActionEvent e) {
				// The source is the key event's own source, so each branch fires only when that
				// component is itself one of these types.
				if( e.getSource() instanceof ImageMain ) {
					if( ImageMain.instance.getTabbedPane().getSelectedComponent()
						.equals(((ImageMain)e.getSource()).getLightTablePanel() ) ) {
						((ImageMain)e.getSource()).getLightTablePanel().refreshLightTable();
					}
				} else if( e.getSource() instanceof MainFlushPanel )
					((MainFlushPanel)e.getSource()).getCompositeEditor().refreshComposite();
				else if( e.getSource() instanceof MaskSettingsDialog ) {
					// In the mask dialog the composite is refreshed only when the mask list does
					// not hold the focus.
					if( !((MaskSettingsDialog)e.getSource()).getMaskList().hasFocus() )
						((MaskSettingsDialog)e.getSource()).getEditor().getEditor().refreshComposite();
					
				} else if( e.getSource() instanceof ShadowSettingsDialog )
					((ShadowSettingsDialog)e.getSource()).getView().getEditor().refreshComposite();
			}
		};
		
	private AbstractAction deleteAction = new AbstractAction() {
		
		public void actionPerformed(ActionEvent e) {
			if( e.getSource() instanceof ImageMain ) {
				Component component = ImageMain.instance.getTabbedPane().getSelectedComponent();

				ImageEditPanel imageEditPanel = ((ImageMain)e.getSource()).getEditPanel();
				GroupPanel lightTablePanel = ((ImageMain)e.getSource()).getLightTablePanel();
				// Deleting from the edit panel is allowed in production studio, or else only when
				// no quantity field of the order grid has the focus.
				if( component.equals(imageEditPanel)
					&& (ImageMain.isProductionStudio 
					|| !imageEditPanel.getOrderGrid().hasFieldFocus()) ) {
					ImageData imageData = imageEditPanel.getImage();
					boolean selectedInReportGrid = false;
					Iterator iter = ImageMain.instance.getProject().getOrders().iterator();
					while( iter.hasNext() && !selectedInReportGrid ) {
						selectedInReportGrid = ((OrderProcessor)iter.next()).hasSelection(imageData);
					}
					int response = JOptionPane.YES_OPTION;
					// An image selected in any order, or one needing reprocessing, is deleted
					// without the confirmation dialog, since response keeps YES_OPTION.
					if( !selectedInReportGrid && !imageData.needsReprocess() ) {
						response = JOptionPane.showConfirmDialog(ImageMain.instance, "Delete this Image?", "Select an Option", JOptionPane.YES_NO_OPTION);
					}
					if( response == JOptionPane.YES_OPTION ) {
						imageEditPanel.deleteCurrentImage();
					}
				} else if( component.equals(lightTablePanel) ) {
					ImageData[] files = lightTablePanel.getLightTable().getSelectedImages();
					if (( files != null ) && ( files.length > 0 )) {
							int totalSelected = files.length;
							String message = "";
							// Picks the singular or plural prompt from the number of selected
							// images.
							if (totalSelected == 1)
								message = "Delete this image?";
							else
								message = "Delete these images?";
							int answer = JOptionPane.showConfirmDialog(ImageMain.instance, message,
									"Select an Option", JOptionPane.YES_NO_OPTION);
							if (answer == JOptionPane.YES_OPTION) {
								lightTablePanel.moveToTrash();
							}
					}
				}
			}
		}
	};
	
	private AbstractAction scrollAction = new AbstractAction() {
		
		public void actionPerformed(ActionEvent e) {
			if( ImageMain.isProductionStudio && e.getSource() instanceof ImageMain ) {
				if( ImageMain.instance.getTabbedPane().getSelectedComponent()
						.equals(((ImageMain)e.getSource()).getEditPanel())) {
					// On the edit tab, Left and Page Down step back one image, Right and Page Up
					// step forward one, and the edit tab is then reselected.
					if( e.getActionCommand().equals("SCROLL_IMAGE_LEFT") 
						|| e.getActionCommand().equals("SCROLL_IMAGE_PGDOWN") )
						((ImageMain)e.getSource()).getEditPanel().getImageNavigator().moveBy(-1);
					else if( e.getActionCommand().equals("SCROLL_IMAGE_RIGHT") 
						|| e.getActionCommand().equals("SCROLL_IMAGE_PGUP") )
						((ImageMain)e.getSource()).getEditPanel().getImageNavigator().moveBy(1);
					ImageMain.instance.getTabbedPane().setSelectedComponent( ((ImageMain)e.getSource()).getEditPanel());
				} else if( ImageMain.instance.getTabbedPane().getSelectedComponent()
						.equals(((ImageMain)e.getSource()).getDesignerPanel())
					&& ((ImageMain)e.getSource()).getDesignerPanel().getCompositeEditor().getComposite() != null) {
					if( e.getActionCommand().equals("SCROLL_IMAGE_LEFT") )
						((ImageMain)e.getSource()).getDesignerPanel().getCompositeEditor().nudgeLeft( e.getModifiers() == ActionEvent.SHIFT_MASK );
					else if( e.getActionCommand().equals("SCROLL_IMAGE_RIGHT") )
						((ImageMain)e.getSource()).getDesignerPanel().getCompositeEditor().nudgeRight( e.getModifiers() == ActionEvent.SHIFT_MASK );
				}
				
			}
		}
	};
	
	public static KeyboardShortcutQueue getInstance() {
		return INSTANCE;
	}
	
	static {
		// INSTANCE is initialized before this block runs, so a built queue is pushed.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(INSTANCE);
	}
	
	private KeyboardShortcutQueue() {
		// ImageMain.instance must already be set when this class initializes; these bindings live
		// in that window's maps.
		InputMap inputMap =  getInputMap(ImageMain.instance);
		ActionMap actionMap = getActionMap(ImageMain.instance);
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK ), "CONTROL_A");
		actionMap.put("CONTROL_A", selectAllAction);
		
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0 ), "DELETE_IM");
		actionMap.put("DELETE_IM", deleteAction);
		
		if( ImageMain.isProductionStudio ) {
			// The Shift variants reuse the same action names; scrollAction tells them apart only
			// by the event's modifiers.
			int moddifier = KeyEvent.SHIFT_DOWN_MASK;
			// arrow keys, alone or with shift, and the page keys step through images
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0 ), "SCROLL_IMAGE_LEFT");
			actionMap.put("SCROLL_IMAGE_LEFT", scrollAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0 ), "SCROLL_IMAGE_RIGHT");
			actionMap.put("SCROLL_IMAGE_RIGHT", scrollAction);
			
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, moddifier ), "SCROLL_IMAGE_LEFT");
			actionMap.put("SCROLL_IMAGE_LEFT", scrollAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, moddifier ), "SCROLL_IMAGE_RIGHT");
			actionMap.put("SCROLL_IMAGE_RIGHT", scrollAction);
			
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0 ), "SCROLL_IMAGE_PGUP");
			actionMap.put("SCROLL_IMAGE_PGUP", scrollAction);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0 ), "SCROLL_IMAGE_PGDOWN");
			actionMap.put("SCROLL_IMAGE_PGDOWN", scrollAction);
		}
	}
	
	public InputMap getInputMap(Window window ) {
		return getWindowHotKeys(window).getInputMap();
	}
	
	public ActionMap getActionMap(Window window ) {
		return getWindowHotKeys(window).getActionMap();
	}
	
	/**
	 * Any lookup, including one from dispatchEvent for an unbound window, creates and registers
	 * empty maps for that window.
	 */
	private WindowHotKeys getWindowHotKeys(Window window ) {
		WindowHotKeys windowHotKeys = (WindowHotKeys) windowKeys.get(window);
		if( windowHotKeys == null ) {
			windowHotKeys = createWindowHotKeys(window);
		}
		return windowHotKeys;
	}
	
	private WindowHotKeys createWindowHotKeys(Window window) {
		WindowHotKeys windowHotKeys = new WindowHotKeys(window, new InputMap(), new ActionMap());
		windowKeys.put(window, windowHotKeys);
		
		// Whichever of closing or closed comes first drops the entry and unhooks the listener; if
		// a close is cancelled, the window's next key event starts with new empty maps.
		window.addWindowListener(
			new WindowAdapter() {
				private final Window target;
				
				{ 
					target = window; 
				}
			
				public void windowClosed(WindowEvent e) { 
					windowKeys.remove(target);
					target.removeWindowListener(this);
				}
				public void windowClosing(WindowEvent e) { 
					windowKeys.remove(target);
					target.removeWindowListener(this);
				}
			}
		);
		return windowHotKeys;
	}
	
	private class WindowHotKeys {
		private Window window = null;
		private InputMap inputMap = null;
		private ActionMap actionMap = null;
		
		public WindowHotKeys(Window window, InputMap inputMap, ActionMap actionMap) {
			this.window = window;
			this.inputMap = inputMap;
			this.actionMap = actionMap;
		}
		
		public Window getWindow() {
			return window;
		}
		
		public InputMap getInputMap() {
			return inputMap;
		}
		
		public ActionMap getActionMap() {
			return actionMap;
		}
	}
	
	// walks up dialog owners and parents to the top-level window
	private Window findWindow(Component c) {
        Component owner;
        if (c instanceof Dialog) {
            owner = ((Dialog)c).getOwner();
        } else {
            owner = c.getParent();
        }
        while (owner != null) {
            c = owner;
            if (c instanceof Dialog) {
                owner = ((Dialog)c).getOwner();
            } else {
                owner = c.getParent();
            }
        }
        return (Window)c;
    }
	
	protected void dispatchEvent(AWTEvent event) {
	    if (event instanceof KeyEvent ) {
	    	// Bindings are pressed strokes, so only KEY_PRESSED events, repeats included, match;
	    	// released and typed events find no action name.
	    	KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent( (KeyEvent)event );
	    	Component component = (Component)event.getSource();
	    	
	    	Window window = null;
	    	// A window that is itself the source uses its own maps without climbing to an owner.
	    	if( !(component instanceof Window) ) {
	    		window = findWindow( component );
	    	} else {
	    		window = (Window)component;
	    	}
	    	
	    	InputMap inputMap = getInputMap( window );
	    	ActionMap actionMap = getActionMap( window );
	    	
	    	String actionName = (String)inputMap.get(keyStroke);
		    	if( actionName != null ) {
		    		Action action = actionMap.get(actionName);
		    	if( action != null && action.isEnabled() ) {
		    		// The ActionEvent carries the key event's id and modifiers, and the binding
		    		// name as its command, which scrollAction reads.
		    		action.actionPerformed(
		    			new ActionEvent( event.getSource(), event.getID(), 
		    				actionName, ((KeyEvent)event).getModifiers() 
		    			) );
		    	}
	    	}
	    }
	    
        // Always reached, so components still get every key event even after an action has handled
        // it.
        super.dispatchEvent(event);
    }
}
