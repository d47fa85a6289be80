/*
 * Replaces Swing's default components for HTML input elements with controls built from the
 * element's attributes, and returns the base view's component for every other tag. Each control is
 * tied to the form model stored in the element (a ButtonModel for buttons, a Document for text),
 * so form state lives in that model rather than in the widget. Submit and reset buttons forward
 * their actions to this view. Image buttons submit the click point on mouse release. File inputs
 * pair a text field with a browse button that writes the chosen path into the same shared
 * document.
 */
package com.torberel.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class HtmlFormInputView extends FormView {

	/**
	 * Constructor to override the base class's constructor.
	 * 
	 * @param elem
	 *            is the element to construct
	 */
	public HtmlFormInputView(Element elem) {
		super(elem);
	}

	/**
	 * Create the component to be used. Input elements get their own form
	 * controls.
	 */
	protected Component createComponent() {
		AttributeSet atts = this.getElement().getAttributes();
		HTML.Tag tag = (HTML.Tag) atts.getAttribute(StyleConstants.NameAttribute);
		Object model = atts.getAttribute(StyleConstants.ModelAttribute);
		// The base component is still built: for non-INPUT tags such as select or textarea it is
		// the one returned, and for INPUT it is dropped.
		JComponent c = (JComponent) super.createComponent();

		if (tag == HTML.Tag.INPUT) {
			// The replaced base button shares the model, so it must not also forward its action here.
			if (c instanceof AbstractButton) {
				((AbstractButton) c).removeActionListener(this);
			}
			// create the component
			c = createFormControl(atts, model);
			// createFormControl returns null for types with no branch, such as hidden, so null is
			// then returned and nothing is shown.
			if (c != null) {
				c.setAlignmentY(1);
			}
		}
		return c;
	}

	/**
	 * Create a component that represents an HTML form control. 
	 * 
	 * @param attr
	 *            the attribute set
	 * @param model
	 *            model to be attached to the component
	 * 
	 * @return the component
	 */
	private JComponent createFormControl(AttributeSet attr, Object model) {
		// Stays null when the type matches none of the branches below.
		JComponent cmpnt = null;

		String type = (String) attr.getAttribute(HTML.Attribute.TYPE);
		String bgcolor = (String) attr.getAttribute(HTML.Attribute.BGCOLOR);
		Color bg = null;
		// The text up to and including the first '#' is dropped and the rest is read as hex, so
		// "#ff0000" becomes 0xFF0000, which is red; a parse failure is printed and bg stays null,
		// which later means a transparent background.
		if (bgcolor != null) {
			if (bgcolor.indexOf("#") != -1) {
				bgcolor = bgcolor.substring(bgcolor.indexOf("#") + 1);
			}
			try {
				bg = new Color(Integer.parseInt(bgcolor, 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Each branch reads this differently: most treat a missing value or "0" as no border,
		// while the checkbox branch drops its border only when the attribute is missing.
		String border = (String) attr.getAttribute(HTML.Attribute.BORDER);

		if (type.equals("submit") || type.equals("reset")) {
			String defaultValue = (String) attr.getAttribute(HTML.Attribute.VALUE);
			// With no VALUE attribute, the label falls back to the look-and-feel's default submit
			// or reset text.
			if (defaultValue == null) {
				if (type.equals("submit")) {
					defaultValue = UIManager.getString("FormView.submitButtonText");
				} else {
					defaultValue = UIManager.getString("FormView.resetButtonText");
				}
			}
			JButton b = new JButton(defaultValue);
			// Sharing the form's model makes the button's press state the form's state, and the
			// listener routes the action to FormView.actionPerformed, which performs the submit or
			// reset; with no model, neither is wired.
			if (model != null) {
				b.setModel((ButtonModel) model);
				b.addActionListener(this);
			}
			cmpnt = b;
		} else if (type.equals("image")) {
			String src = (String) attr.getAttribute(HTML.Attribute.SRC);
			JButton b = null;
			URL url;
			try {
				// A relative src is resolved against the document's base URL, so the image loads
				// from the same location as the page.
				URL base = ((HTMLDocument) getElement().getDocument()).getBase();
				url = new URL(base, src);
				ImageIcon icon = new ImageIcon(url);
				b = new JButton(icon);

				// Without a bgcolor, the button is made transparent so only the image shows.
				if (bg == null) {
					b.setBackground(null);
					b.setOpaque(false);
				} else {
					b.setBackground(bg);
				}
				// Border 0 means do not paint any border
				if (border == null || "0".equals(border)) {
					b.setBorderPainted(false);
					b.setBorder(null);
				}
			} catch (MalformedURLException e) {
				// If the URL cannot be formed, the button falls back to showing the src text as
				// its label.
				b = new JButton(src);
			}
			if (model != null) {
				b.setModel((ButtonModel) model);
				// Image buttons get a mouse listener instead of an action listener, because the
				// submission needs the click point, which only the MouseEvent carries.
				b.addMouseListener(new MouseEventListener());
			}
			b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			cmpnt = b;
		} else if (type.equals("checkbox")) {
			cmpnt = new JCheckBox();
			if (model != null) {
				// Only the presence of CHECKED matters, not its value; the shared model must be a
				// ToggleButtonModel or the cast fails.
				boolean selected = attr.getAttribute(HTML.Attribute.CHECKED) != null;
				ButtonModel m = (ButtonModel) model;
				((JToggleButton.ToggleButtonModel) m).setSelected(selected);
				((JCheckBox) cmpnt).setModel((JToggleButton.ToggleButtonModel) m);
			}
			if (bg == null) {
				cmpnt.setBackground(null);
				cmpnt.setOpaque(false);
			} else {
				cmpnt.setBackground(bg);
			}
			// No border attribute means no border
			if (border == null) {
				// Unlike the other branches, border="0" keeps the look-and-feel border on a
				// checkbox.
				cmpnt.setBorder(null);
			}
		} else if (type.equals("radio")) {
			cmpnt = new JRadioButton();
			if (model != null) {
				boolean selected = attr.getAttribute(HTML.Attribute.CHECKED) != null;
				ButtonModel m = (ButtonModel) model;
				((JToggleButton.ToggleButtonModel) m).setSelected(selected);
				((JRadioButton) cmpnt).setModel((JToggleButton.ToggleButtonModel) m);
			}
			if (bg == null) {
				cmpnt.setBackground(null);
				cmpnt.setOpaque(false);
			} else {
				cmpnt.setBackground(bg);
			}
			// Border 0 means do not paint any border
			if (border == null || "0".equals(border)) {
				cmpnt.setBorder(null);
			}

		} else if (type.equals("text")) {
			// An absent or non-positive SIZE gives 20 columns, and SIZE="30" gives 30.
			int size = HTML.getIntegerAttributeValue(attr, HTML.Attribute.SIZE, -1);
			JTextField field;
			if (size > 0) {
				field = new JTextField();
				field.setColumns(size);
			} else {
				field = new JTextField();
				field.setColumns(20);
			}
			cmpnt = field;
			if (model != null) {
				// With the shared Document, typed text is the value the form submits.
				field.setDocument((Document) model);
			}

			String value = (String) attr.getAttribute(HTML.Attribute.VALUE);
			// setText writes into the shared document, so each time this control is created, the
			// model's text is reset to the VALUE attribute.
			if (value != null) {
				field.setText(value);
			}
			// Add action listener for Text Fields.
			field.addActionListener(this);
			// Border 0 means do not paint any border
			if (border == null || "0".equals(border)) {
				field.setBorder(null);
			}
		} else if (type.equals("password")) {
			// Same as the text branch, but JPasswordField masks the characters it shows.
			JPasswordField field = new JPasswordField();
			cmpnt = field;
			if (model != null) {
				field.setDocument((Document) model);
			}
			int size = HTML.getIntegerAttributeValue(attr, HTML.Attribute.SIZE, -1);
			field.setColumns((size > 0) ? size : 20);

			String value = (String) attr.getAttribute(HTML.Attribute.VALUE);
			if (value != null) {
				field.setText(value);
			}
			// Add action listener for text fields.
			field.addActionListener(this);

			// Border 0 means do not paint any border
			if (border == null || "0".equals(border)) {
				field.setBorder(null);
			}
		} else if (type.equals("file")) {
			// The field shares the form document, which is also where BrowseFileAction writes the
			// chosen path; no VALUE is applied here.
			JTextField field = new JTextField();
			if (model != null) {
				field.setDocument((Document) model);
			}
			int size = HTML.getIntegerAttributeValue(attr, HTML.Attribute.SIZE, -1);
			field.setColumns((size > 0) ? size : 20);

			JButton browseFileButton = new JButton(UIManager.getString("FormView.browseFileButtonText"));
			if (bg == null) {
				browseFileButton.setBackground(null);
				browseFileButton.setOpaque(false);
			} else {
				browseFileButton.setBackground(bg);
			}
			// Border 0 means do not paint any border
			if (border == null || "0".equals(border)) {
				browseFileButton.setBorderPainted(false);
			}

			// The field and button sit side by side with a 5-pixel gap, and the Box itself becomes
			// the returned control.
			Box box = Box.createHorizontalBox();
			box.add(field);
			box.add(Box.createHorizontalStrut(5));
			box.add(browseFileButton);

			// Add action listener to the browse button
			BrowseFileAction action = new BrowseFileAction(attr, (Document) model);
			browseFileButton.addActionListener(action);
			cmpnt = box;
		}
		return cmpnt;
	}

	/**
	 * Opens a single-selection file chooser over the view's container; on approval, it replaces
	 * the whole document content with the file's path, and on cancel the document is left as it
	 * was.
	 */
	private class BrowseFileAction implements ActionListener {

		private AttributeSet attributes;
		private Document document;

		BrowseFileAction(AttributeSet attr, Document doc) {
			attributes = attr;
			document = doc;
		}

		public void actionPerformed(ActionEvent ev) {
			JFileChooser chooser = new JFileChooser();
			chooser.setMultiSelectionEnabled(false);
			int ret = chooser.showOpenDialog(getContainer());
			if (ret == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				if (file != null) {
					try {
						// Existing text is removed only when there is some, then the path is
						// inserted at offset 0.
						if (document.getLength() > 0)
							document.remove(0, document.getLength());
						document.insertString(0, file.getPath(), null);
					} catch (BadLocationException ex) {
					}
				}
			}
		}
	}

	/**
	 * Builds the image submission data: a point (12, 34) on an input named "go" gives
	 * "go.x=12&go.y=34", and with no or empty name it gives "x=12&y=34". The name is URL-encoded;
	 * the coordinates are relative to the button.
	 */
	private String imageCoordinatesQuery(Point point) {
		String queryString = (new StringBuffer()).append(point.x).append(":").append(point.y).toString();
		int split = queryString.indexOf(':');
		String x = queryString.substring(0, split);
		String y = queryString.substring(split + 1);
		AttributeSet as = getElement().getAttributes();
		String query;
		String name = (String) as.getAttribute(HTML.Attribute.NAME);
		if (name != null && !name.equals("")) {
			name = URLEncoder.encode(name);
			query = (new StringBuffer()).append(name).append(".x").append("=").append(x).append("&").append(name)
					.append(".y").append("=").append(y).toString();
		} else {
			query = (new StringBuffer()).append("x").append("=").append(x).append("&").append("y").append("=")
					.append(y).toString();
		}
		return query;
	}

	protected class MouseEventListener extends MouseAdapter {

		protected MouseEventListener() {
			super();
		}

		/**
		 * A release delivered to the button, by any mouse button, builds the coordinate query and
		 * hands it to FormView.imageSubmit, which submits the form with it.
		 */
		public void mouseReleased(MouseEvent ev) {
			String query = imageCoordinatesQuery(ev.getPoint());
			imageSubmit(query);
		}
	}

}
