package com.torberel.core.ui;

import com.torberel.core.ui.common.LinePreview;
import com.torberel.core.ui.common.TextStyleButton;
import com.torberel.core.ui.common.LineStyleButton;
import com.torberel.core.ui.common.ColorButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

/**
 * Builds form controls onto a table layout and wires each one to the shared handler. The handler
 * is passed as an action, document, focus and change listener, so UiListener has to be all four.
 * The style flag groups below reuse bit values (0x01 is FLAG_TEXT_LABEL, LABEL_ABOVE and
 * FLAG_SHOW_CAPTION), so a flag means whatever the method reading it decides.
 */
public class FormPanel extends JPanel 
				implements WizardPane, PaneHandler,
				ComponentListener {

	private static final long serialVersionUID = 0L;	
	/**
	 * Set once by the static block for the host platform. The final sizes below are derived from
	 * them, so these must be assigned before the derived values.
	 */
	public static int borderWidth, hgap, lineHeight;
	public static int columnWidth, captionWidth, iconWidth, spinnerWidth, dateWidth;
	public static int buttonWidth, halfButtonWidth, buttonHeight;
	/**
	 * Derived at class load. On Mac, 80 + 50 gives a wide button of 130 and a full button of 260,
	 * with rows 20 high. Elsewhere, 75 + 40 gives 115 and 230, with rows 23 high.
	 */
	public static final int wideButtonWidth, fullButtonWidth, rowHeight;
	/** The margin left around a form's content, as a row or column size. */
	public static final int gradient;
	private static final Color BLACK = new Color(0, 0, 0);
	private static final Color LIGHT_GRAY = new Color(192, 192, 192);
	/**
	 * Must stay above the static block. Static initializers run in textual order and the block
	 * reads this value, so placed after it would still be null there.
	 */
	private static final String OS_NAME = System.getProperty("os.name");

	/**
	 * Currency fields use this fixed locale whatever the default locale is.
	 */
	static final Locale US_LOCALE = new Locale("en", "US");
	
	static {
		/////	Mac OS style button widths and values (in pixel units)
		if (OS_NAME.indexOf("Mac") != -1) {
			/////	Border and padding sizes
			FormPanel.borderWidth = 4;
			// columnWidth is derived from lineHeight, so lineHeight is set first: 7 * 4 gives 28
			// on this branch.
			FormPanel.lineHeight = 7;
			FormPanel.hgap = 10;
			FormPanel.captionWidth = 14;
			FormPanel.iconWidth = 20;
			FormPanel.spinnerWidth = 20;
			FormPanel.dateWidth = 20;
	
			
			/////	Button widths and values
			FormPanel.halfButtonWidth = 50;
			FormPanel.buttonWidth = 80;
			FormPanel.buttonHeight = 20;
	
			/////	Caption column width
			FormPanel.columnWidth = FormPanel.lineHeight * 4;
		} 
		else {
			/////	Windows style button widths and values (in pixel units)
			FormPanel.borderWidth = 2;
			// Here 6 * 6 gives a column width of 36.
			FormPanel.lineHeight = 6;
			FormPanel.hgap = 10;
			FormPanel.captionWidth = 11;
			FormPanel.iconWidth = 11;
			FormPanel.spinnerWidth = 11;
			FormPanel.dateWidth = 11;
	
			/////	Button sizes			
			FormPanel.halfButtonWidth = 40;
			FormPanel.buttonWidth = 75;
			FormPanel.buttonHeight = 23;
	
			/////	Default column width
			FormPanel.columnWidth = FormPanel.lineHeight * 6;
		}
		
		/////	Calculated button values (in pixel units)
		wideButtonWidth = FormPanel.buttonWidth + FormPanel.halfButtonWidth;
		fullButtonWidth = wideButtonWidth + wideButtonWidth;
		rowHeight = FormPanel.buttonHeight;
		gradient = FormPanel.hgap;
	}
	
	/////	Border format constants
	public static final int BORDER_LINE = 0x00;
	/**
	 * setBorderStyle matches these values exactly, so OR-ing two of them selects no border at all.
	 * BORDER_LINE is 0, which is what a zero style gives.
	 */
	public static final int BORDER_TITLED = 0x01;
	public static final int BORDER_ETCHED = 0x02;
	public static final int BORDER_LIGHT_LINE = 0x04;
		
	///// Default pane formatting resources
	protected static Font titleFont = null;
	/**
	 * Both fonts are static and shared by every FormPanel. Each activate() overwrites them with
	 * that panel's font, and each deactivate() clears them for all panels.
	 */
	protected static Font baseFont = null;

	/////   Generic panel attributes
	protected String title;

	/////   Table-based layout manager
	protected info.clearthought.layout.TableLayout layout = null;

	/////   Action target handler
	protected UiListener handler;

	///// Set after form controls are laid out
	boolean laidOut = false;

	/////	Control style flags
	public static final int FLAG_EDITOR_FOCUS = 0x40;
	/**
	 * FLAG_EDITOR_FOCUS shares 0x40 with ALIGN_RIGHT. Only addComboBox reads it, while
	 * addFormattedField reads the same bit as alignment.
	 */
	public static final int FLAG_TEXT_LABEL = 0x01;

	/////	Formatted field value formats
	public static final int MASK_FORMAT = 0xF000;
	/**
	 * Only one format bit may be set. addFormattedField matches the masked value exactly, so zero
	 * or any two bits fall back to a plain number format. FORMAT_NUMBER shares 0x1000 with
	 * FLAG_TOOLTIP.
	 */
	public static final int FORMAT_NUMBER = 0x1000;
	public static final int FORMAT_CURRENCY = 0x2000;
	public static final int FORMAT_SHORT_DATE = 0x4000;
	public static final int FORMAT_LONG_DATE = 0x8000;

	/////	Formatted field text alignment
	public static final int MASK_ALIGN = 0x70;
	/**
	 * Zero or any combination of these bits leaves the text centered.
	 */
	public static final int ALIGN_CENTER = 0x10;
	public static final int ALIGN_LEFT = 0x20;
	public static final int ALIGN_RIGHT = 0x40;

	/////	Formatted field editing state
	public static final int MASK_EDIT = 0x300;
	/**
	 * Only FLAG_EDITABLE on its own makes the field editable. Zero, FLAG_READONLY or both give a
	 * read-only field.
	 */
	public static final int FLAG_EDITABLE = 0x100;
	public static final int FLAG_READONLY = 0x200;

	/////	Decoration label placement and frame styles
	public static final int MASK_LABEL = 0x03;
	/**
	 * FLAG_BORDER_FRAME is the union of the three frame bits (0x04 | 0x08 | 0x10). A frame is
	 * drawn only when exactly one of them is set.
	 */
	public static final int FLAG_BORDER_FRAME = 0x1C;
	public static final int LABEL_ABOVE = 0x01;
	public static final int LABEL_LEFT = 0x02;
	public static final int FLAG_BORDER_LINE = 0x04;
	public static final int FLAG_BORDER_TITLED = 0x08;
	public static final int FLAG_BORDER_ETCHED = 0x10;
	public static final int SCROLL_AS_NEEDED = 0x100;
	public static final int SCROLL_ALWAYS = 0x200;
	public static final int SCROLL_NEVER = 0x400;
	public static final int FLAG_FOCUS_LISTENER = 0x800;
	public static final int FLAG_TOOLTIP = 0x1000;

	/////	General control options
	public static final int FLAG_CHANGE_LISTENER = 0x08;
	public static final int FLAG_ALLOW_EDIT = 0x04;
	public static final int FLAG_BORDER_TITLE = 0x02;
	public static final int FLAG_SHOW_CAPTION = 0x01;

	/////   Default constructor
	public FormPanel()
	{
		initialize(null, null);
	}

	/////   Constructor for tab title only
	public FormPanel(String paneTitle)
	{
		initialize(null, paneTitle);
	}

	/////   Constructor for action handler only
	public FormPanel(UiListener actionHandler)
	{
		initialize(actionHandler, null);
	}

	/////   Constructor for supplied action handler and tab title
	public FormPanel(UiListener actionHandler, String paneTitle)
	{
		initialize(actionHandler, paneTitle);
	}

	/////   Action pane initializer
	private void initialize(UiListener actionHandler, String paneTitle)
	{
		// Never left null, so getTitle() and tab captions get an empty string for an untitled
		// pane.
		title = (paneTitle == null ? "" : paneTitle);
		handler = actionHandler;
	}

	/////	Override in derived classes to supply layout as required
	public boolean prepare()
	{
		// Runs from activate() after the layout manager is installed, so overrides may size rows
		// and add components. Its result becomes laidOut.
		return true;
	}
	
	/////	Override in derived classes to release resources as required
	public boolean release()
	{
		return true;
	}

	/////	Get default value for back button availablity
	public boolean canGoBack()
	{
		return true;
	}
	
	/////	Get default value for next/finish button availablity
	public boolean canGoNext()
	{
		return true;
	}
	
	//////  Internal initialization called following construction
	public boolean activate()
	{
		// The fonts are read from this panel. With no font, the layout stays unset and the method
		// returns false.
		baseFont = getFont();
		titleFont = getFont();

		if ((baseFont != null) && (titleFont != null))
		{
			//////  Initialize the layout manager
			layout = new info.clearthought.layout.TableLayout();
			if (layout != null)
			{
				setLayout(layout);
				// prepare() must follow setLayout, because overrides add components with layout
				// constraints.
				laidOut = prepare();
			}
		}
	
		return laidOut;
	}

	public boolean deactivate()
	{
		baseFont = null;
		titleFont = null;
		layout = null;
		
		if (layout == null)
		{
			setLayout(layout);
			// laidOut becomes false when release() succeeds, so the method returns true on
			// success.
			laidOut = !release();
		}
		
		return !laidOut;
	}
	
	/////    Private method to apply title style to attached label
	public void addLabel(String caption, Object constraints)
	{
		// Captions placed beside a control all go through here, so they share titleFont.
		JLabel title = new JLabel(caption);
		title.setFont(titleFont);
		add(title, constraints);
	}

	/////    Progress indicator formatting
	public final JProgressBar addProgressBar(String caption, String constraints,
		int controlStyle)
	{
		JLabel title = null;
		JProgressBar control = new JProgressBar();
		// The caption is shown inside the bar only when FLAG_TEXT_LABEL is set. Otherwise it is
		// ignored.
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
		{
			control.setStringPainted(true);
			control.setString(caption);
		}
		add(control, constraints);
		return control;
	}

	// Generic panel preview display
	public final LinePreview addPanel(String caption, String constraints,
		int controlStyle)
	{
		LinePreview control = new LinePreview();
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
		{
			setBorderStyle(control, caption, BORDER_TITLED);
		}
		
		// When both flags are set, this etched border replaces the titled one set just above.
		if ((controlStyle & FLAG_BORDER_TITLE) != 0)
		{
			setBorderStyle(control, null, BORDER_ETCHED);
		}
		add(control, constraints);
		return control;
	}

	//////	Multiline text area formatting
	public final JTextArea addTextArea(String title, String actionCmd,
		String constraints, int controlStyle)
	{
		JTextArea control = new JTextArea();
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
		{
			control.setEditable(true);
		}
		add(control, constraints);
		return control;
	}

	//////  Multiline styled text pane formatting
	public final JTextPane addTextPane(String title, String actionCmd,
		String constraints, int controlStyle)
	{
		JTextPane control = new JTextPane();
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
		{
			control.setEditable(true);
		}
		add(control, constraints);
		return control;
	}

	/////    Apply fixed label formatting
	public final JLabel addPlainLabel(String caption, String constraints)
	{
		JLabel control = new JLabel(caption);
		add(control, constraints);
		return control;
	}

	public final JLabel addLabel(String caption, String constraints, int controlStyle)
	{
		return addFlaggedLabel(caption, constraints, controlStyle);
	}

	/////    Apply fixed label formatting
	public final JLabel addFlaggedLabel(String caption, String constraints,
		int controlStyle)
	{
		JLabel control = new JLabel(caption);

		// FLAG_TEXT_LABEL gives an etched frame without a title. FLAG_BORDER_TITLE alone gives a
		// titled line border that repeats the caption. With both, the etched frame wins.
		if (((controlStyle & FLAG_TEXT_LABEL) != 0) ||
			((controlStyle & FLAG_BORDER_TITLE) != 0))
		{
			if ((controlStyle & FLAG_TEXT_LABEL) == 0)
			{
				setBorderStyle(control, caption, BORDER_TITLED);
			}
			else
			{
				setBorderStyle(control, null, BORDER_ETCHED);
			}
		}

		add(control, constraints);
		return control;
	}

	/////    Label for image or icon formatting
	public final JLabel addIconLabel(Icon icon, String actionCmd,
		String constraints, int controlStyle)
	{
		JLabel control = new JLabel(icon);
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			setBorderStyle(control, null, BORDER_ETCHED);

		add(control, constraints);
		return control;
	}

	/////    Apply fixed label formatting
	public final JLabel addTitle(String caption, String constraints)
	{
		JLabel title = new JLabel(caption);
		title.setFont(titleFont);
		add(title, constraints);
		return title;
	}

	/////    Apply drop down list formatting
	public final JComboBox addComboBox(String caption, String actionCmd,
		Object constraints, String labelPosition, int controlStyle)
	{

		JComboBox control = new JComboBox();

		// The caption becomes a separate label at labelPosition, added before the combo box
		// itself.
		if ((controlStyle & FLAG_TEXT_LABEL) != 0) 
			addLabel(caption, labelPosition);
		if ((controlStyle & FLAG_BORDER_TITLE) != 0)
			setBorderStyle(control, null, BORDER_ETCHED);

		if ((controlStyle & FLAG_ALLOW_EDIT) != 0)
			control.setEditable(true);
		
		// Raw bits: 0x08 sends editor action events to the handler, 0x10 its text document
		// changes, and 0x20 centers both the list renderer and the editor text. The casts assume
		// the editor component is a text field and the renderer a JLabel, which holds for the
		// default Swing editor and renderer.
		if ((controlStyle & 0x08) != 0)
			control.getEditor().addActionListener(handler);

		if ((controlStyle & 0x10) != 0)
			((JTextComponent)
				control.getEditor().getEditorComponent()).getDocument().addDocumentListener(handler);

		if ((controlStyle & 0x20) != 0)
		{
			((JLabel)control.getRenderer()).
				setHorizontalAlignment(JTextField.CENTER);
			((JTextField)control.getEditor().
				getEditorComponent()).setHorizontalAlignment(JTextField.CENTER);
		}

		if ((controlStyle & FLAG_EDITOR_FOCUS) != 0)
		{
			control.getEditor().getEditorComponent().
			addFocusListener(handler);
		}

		// Only a non-null command hooks the handler to the control. The add methods below follow
		// the same pattern.
		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	/////    Apply drop down list formatting
	public final JComboBox addTitledComboBox(String title,
		String actionCmd, String constraints)
	{
			JComboBox control = new JComboBox();
			// Show the supplied title in an empty titled border
			control.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(),title));

			if (actionCmd != null)
			{
				control.setActionCommand(actionCmd);
				control.addActionListener(handler);
			}
			add(control, constraints);
			return control;
	}

	/////   Apply text field formatting with optional label
	public final JTextField addTextField(String caption, String actionCmd,
		String constraints, String labelPosition, int controlStyle)
	{
		JTextField control = null;
		control = new JTextField();

		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, labelPosition);

		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	/////    Apply formatted text field with optional label
	public final JFormattedTextField addFormattedField(
		String caption, String actionCmd, String constraints,
		String labelPosition, int controlStyle)
	{
		JFormattedTextField control = null;

		/////   Select the format specifier for the control
		switch (controlStyle & MASK_FORMAT)
		{

			// Currency is always US-formatted, e.g. 1234.5 shows as $1,234.50. The date and plain
			// number formats follow the default locale.
			case FORMAT_CURRENCY:
			control = new JFormattedTextField(
			NumberFormat.getCurrencyInstance(US_LOCALE));
			break;

			case FORMAT_SHORT_DATE:
			control = new JFormattedTextField(
			DateFormat.getDateInstance(DateFormat.SHORT));				
			break;

			case FORMAT_LONG_DATE:
			control = new JFormattedTextField(
			DateFormat.getDateInstance(DateFormat.LONG));								
			break;

			default:
			control = new JFormattedTextField(
			NumberFormat.getNumberInstance());
			break;
		}

		/////  Select editing state of the control
		switch (controlStyle & MASK_EDIT)
		{
				case FLAG_EDITABLE:
				control.setEditable(true);
				break;

				case FLAG_READONLY:
				default:
				control.setEditable(false);
				break;
		}

		/////   Select the alignment of the field text
		switch (controlStyle & MASK_ALIGN)
		{
				case ALIGN_RIGHT:
				control.setHorizontalAlignment(JTextField.RIGHT);
				break;

				case ALIGN_LEFT:
				control.setHorizontalAlignment(JTextField.LEFT);
				break;

				case ALIGN_CENTER:
				default:
				control.setHorizontalAlignment(JTextField.CENTER);
				break;
		}
		
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, labelPosition);

		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	/////    Apply formatted date field with optional label
	public final JFormattedTextField addDateField(String caption,
		String actionCmd, String constraints,
		String labelPosition, int controlStyle)
	{
		JFormattedTextField control = null;
		control = new JFormattedTextField(
			DateFormat.getDateInstance(DateFormat.SHORT));
		// Always a short date in the default locale, centered. controlStyle only decides whether
		// the caption label is added.
		control.setHorizontalAlignment(JTextField.CENTER);
		
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, labelPosition);
			
		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	/////    Apply day selector spinner with optional label
	public final JSpinner addDaySpinner(String caption,
		Calendar dateEx, String constraints,
		String labelPosition, int controlStyle)
	{
		// The range runs from 1 to the last day of dateEx's month, e.g. 29 for February in a leap
		// year. The bound is fixed here and does not follow later month changes. dateEx must not
		// be null.
		SpinnerNumberModel days = new SpinnerNumberModel(
			dateEx.get(Calendar.DAY_OF_MONTH),
			1, dateEx.getActualMaximum(Calendar.DAY_OF_MONTH), 1);

		JSpinner spinner = new JSpinner(days);
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, labelPosition);
			
		if ((controlStyle & FLAG_CHANGE_LISTENER) != 0)
			spinner.addChangeListener(handler);
	
		add(spinner, constraints);
		return spinner;
	}

	/////    Apply month selector spinner with optional label
	public final JSpinner addMonthSpinner(String caption,
		Calendar dateEx, String constraints,
		String labelPosition, int controlStyle)
	{
		// Names follow the default locale. Calendar.MONTH is zero-based like this array, so
		// January maps to index 0. setValue cannot reject the value, since it comes from the same
		// array.
		String[] months = Arrays.copyOf(new DateFormatSymbols().getMonths(),
			dateEx.getActualMaximum(Calendar.MONTH) + 1);

		SpinnerModel mlist = new SpinnerListModel(months);
		mlist.setValue(months[dateEx.get(Calendar.MONTH)]);

		JSpinner spinner = new JSpinner(mlist);
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, labelPosition);

		if ((controlStyle & FLAG_CHANGE_LISTENER) != 0)
			spinner.addChangeListener(handler);

		add(spinner, constraints);
		
		((JSpinner.DefaultEditor)spinner.
			getEditor()).getTextField().setColumns(8);
		((JSpinner.DefaultEditor)spinner.
			getEditor()).getTextField().setHorizontalAlignment(JTextField.RIGHT);
		return spinner;
	}

	/////    Add year selector spinner with optional label
	public final JSpinner addYearSpinner(String caption,
		Calendar dateEx, String constraints,
		String labelPosition, int controlStyle)
	{
		// Allows ten years either side of dateEx's year: year Y spans Y - 10 to Y + 10.
		SpinnerNumberModel years = new SpinnerNumberModel(
			dateEx.get(Calendar.YEAR), dateEx.get(Calendar.YEAR) - 10,
			dateEx.get(Calendar.YEAR) + 10, 1);

		JSpinner spinner = new JSpinner(years);
		// The "#" pattern shows the year without a grouping separator.
		spinner.
			setEditor(new JSpinner.NumberEditor(spinner, "#"));

		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, labelPosition);

		if ((controlStyle & FLAG_CHANGE_LISTENER) != 0)
			spinner.addChangeListener(handler);

		add(spinner, constraints);
		return spinner;
	}

	//////  Tree control formatting
	public final JTree addTree(String title, String caption,
		String actionCmd, int controlStyle)
	{
		// actionCmd serves only as the layout position for the scroll pane and the label; no
		// action listener is attached. The scroll pane, not the tree, is the direct child of this
		// panel.
		JTree tree = new JTree();
		if (applyDecoration(tree, title, caption, controlStyle,
			actionCmd) == false)
		{
			////// Place the control on a scrolling panel unless
			////// an error occurred positioning the tree decoration           
			JScrollPane container = new JScrollPane(tree);
			add(container, actionCmd);
		}
		else
			tree = null;

		return tree;
	}
	
	//////  List control formatting
	public final JList addList(String title, String caption, String actionCmd, int controlStyle)
	{
		JList list = new JList();
		if (applyDecoration(list, title, caption, controlStyle, actionCmd) == false)
		{
			//////		Place the control on a scrolling panel with 
			//////		caption unless an error occurred placing the decoration

			JScrollPane container = new JScrollPane(list);
			add(container, actionCmd);
		}

		return list;
	}

	/////   General control decoration routine
	private final boolean applyDecoration(JComponent control,
		String title, String caption,
		int controlStyle, String layoutStyle)
	{
		return applyDecorationAt(control,
			title, caption, controlStyle,
		new info.clearthought.layout.TableLayoutConstraints(layoutStyle));
	}

	/////   General control decoration routine
	private final boolean applyDecorationAt(JComponent control,
		String title, String caption, int controlStyle,
		info.clearthought.layout.TableLayoutConstraints layoutStyle)
	{
		// error is never set, so this returns false on every path and callers always add the
		// control.
		boolean error = false;
		//////   Position a label beside the supplied control
		if ((controlStyle & (FLAG_TEXT_LABEL|FLAG_BORDER_TITLE)) != 0)
		{
			JLabel label = new JLabel(title);
			label.setFont(titleFont);
			info.clearthought.layout.TableLayoutConstraints labelPosition = new info.clearthought.layout.TableLayoutConstraints(
				layoutStyle.col1,
				layoutStyle.row1,
				layoutStyle.col1,
				layoutStyle.row1, 0, 3);

			///////  Adjust the placement for specialized options
			switch (controlStyle & (FLAG_TEXT_LABEL|FLAG_BORDER_TITLE))
			{

				/////   Position the label above the control
				case FLAG_TEXT_LABEL:
				// With FLAG_TEXT_LABEL alone, b and d become two less than the control's values: a
				// control at b = 4 puts the label at 2. With both bits set, the label keeps the
				// control's values.
				labelPosition.row1 = labelPosition.row2 = labelPosition.row1 - 2;
				break;

				/////   Position the label off to the left
				case FLAG_BORDER_TITLE:
				// With FLAG_BORDER_TITLE alone, a and c are moved back by two instead.
				labelPosition.col1 = labelPosition.col2 = labelPosition.col1 - 2;
				break;

				/////   Ignore label style in all other cases
				default:
				break;
			}
			add(label, labelPosition);
		}

		/////    Draw a frame around the control if requested
		if ((controlStyle & FLAG_BORDER_FRAME) != 0)
		{
			///////  Select the type of border to prepend
			switch (controlStyle & FLAG_BORDER_FRAME)
			{

				/////   Draw a simple solid line frame around the control
				case FLAG_BORDER_LINE:
				// Two or more frame bits match no case and leave the control's border unchanged.
				control.setBorder(BorderFactory.createLineBorder(Color.black));
				break;
		
				/////   Attach a titled line border to the control
				case FLAG_BORDER_TITLED:
				// The title argument, not the caption, becomes the border text.
				control.setBorder(BorderFactory.
					createTitledBorder(BorderFactory.createLineBorder(Color.black), title,
				
				TitledBorder.LEFT, TitledBorder.ABOVE_TOP, titleFont));
				break;

				/////   Draw an etched frame around the control
				case FLAG_BORDER_ETCHED:
				control.setBorder(
					BorderFactory.createEtchedBorder());
				break;

				/////   Ignore for all other states
				default:
				break;
			}
		}

		///////   Enable focus change listener as required
		if ((controlStyle & FLAG_FOCUS_LISTENER) != 0)
			control.addFocusListener(handler);

		///////   Register the tooltip manager with the new control
		if ((controlStyle & FLAG_TOOLTIP) != 0)
			ToolTipManager.sharedInstance().registerComponent(control);
		return error;
	}

	/////   Command button formatting
	public final JButton addButton(String caption,
		String actionCmd, String constraints, int controlStyle)
	{
		JButton control = new JButton(caption);
		
		if (controlStyle != 0)
		{
			// Size bits are checked in order: 0x01 (wide) beats 0x02 (half), which beats 0x04.
			// Zero or other bits keep the look-and-feel size. On Windows a wide button is 115 by
			// 23.
			if ((controlStyle & 0x01) != 0)
				control.setPreferredSize(
					new Dimension(wideButtonWidth, buttonHeight));
			else if ((controlStyle & 0x02) != 0)
				control.setPreferredSize(
					new Dimension(halfButtonWidth, buttonHeight));
			else if ((controlStyle & 0x04) != 0)
				control.setPreferredSize(
					new Dimension(buttonWidth, buttonHeight));
		}

		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	//////  Button control with icon formatting
	public final JButton addIconButton(Icon icon, String actionCmd,
		String constraints, int controlStyle)
	{
		JButton control = new JButton(icon);
		// A zero style draws only the icon, with no fill, no border and a transparent background.
		// Any other value keeps the standard button look.
		if (controlStyle == 0)
		{
			control.setContentAreaFilled(false);
			control.setBorderPainted(false);
			control.setOpaque(false);
		}

		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	/////   Check button formatting
	public final JCheckBox addCheckBox(String caption,
		String actionCmd, String constraints, int controlStyle)
	{
		JCheckBox control = new JCheckBox(caption);

		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	/////   Check button formatting without text label
	public final JCheckBox addCheckBoxAt(String caption,
		String actionCmd, String constraints,
		String labelPosition, int controlStyle)
	{
		// The check box has no text of its own. The caption, if shown, is a separate label at
		// labelPosition.
		JCheckBox control = new JCheckBox();
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, labelPosition);

		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	//////   Radio button formatting
	public final JRadioButton addRadioButton(String caption,
		String actionCmd, String constraints, int controlStyle)
	{
		JRadioButton control = new JRadioButton(caption);

		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			control.setFont(titleFont);
		// A change listener on a button fires on every model change, including rollover and press,
		// not only on selection.
		if ((controlStyle & FLAG_CHANGE_LISTENER) != 0)
			control.addChangeListener(handler);
		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	//////  Styled button control formatting 
	public final TextStyleButton addTextStyleButton(String caption,
	String actionCmd, String constraints, int controlStyle)
	{
		TextStyleButton control = new TextStyleButton(caption);

		/////	Black background, sized to 120x25 pixels when requested
		control.setBackground(Color.black);
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
		{
			control.setPreferredSize(new Dimension(120, 25));
		}

		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, constraints);
		return control;
	}

	/////	General button formatting method
	public final LineStyleButton addLineStyleButton(String caption,
			String actionCmd, String constraints, int controlStyle)
	{
		LineStyleButton control = new LineStyleButton(caption);
	
		/////	The default button size is set to 70x25 pixels
		control.setPreferredSize(new Dimension(70, 25));
		// FLAG_TEXT_LABEL widens the 70 by 25 default to 120 by 25.
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			control.setPreferredSize(new Dimension(120, 25));
	
		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}
	
		add(control, constraints);
		return control;
	}

	//////	Supply custom component formatting method
	public final ColorButton addCustomComponent(String caption,
		String actionCmd, Object model, Object constraints, int controlStyle)
	{
		// Parameters are used as they stand: constraints positions the caption label and model
		// positions the button.
		ColorButton control = new ColorButton();
		/////   Supply fixed label text if requested
		if ((controlStyle & FLAG_TEXT_LABEL) != 0)
			addLabel(caption, constraints);

		/////   Register the action handler as required
		if (actionCmd != null)
		{
			control.setActionCommand(actionCmd);
			control.addActionListener(handler);
		}

		add(control, model);
		return control;
	}

	/////   Apply border styling to the panel
	public final void setBorderMode(int borderStyle)
	{
		setBorderStyle(this, title, borderStyle);
	}

	/////   Private method to set the styling for any generic JPanel
	private void setBorderStyle(JComponent thePane, String paneTitle,
		int borderStyle)
	{
		// Values are matched exactly. A combined style, or one not listed, leaves the current
		// border in place.
		switch (borderStyle)
		{
			
			case BORDER_LINE:
			thePane.setBorder(BorderFactory.createLineBorder(BLACK, 1));
			break;
			
			case BORDER_LIGHT_LINE:
			thePane.setBorder(BorderFactory.createLineBorder(LIGHT_GRAY, 1));
			break;
			
			
			case BORDER_TITLED:
			thePane.setBorder(BorderFactory.
			createTitledBorder(BorderFactory.createLineBorder(Color.black), paneTitle,
			TitledBorder.LEFT, TitledBorder.ABOVE_TOP, titleFont));
			break;
			
			case BORDER_ETCHED:
			thePane.setBorder(BorderFactory.createEtchedBorder());
			break;
			
			default:
			break;
		}
	}

	/////   Override in derived classes that swap their content
	public void removeContent()
	{
	}

	//////  Interface method to get the pane title
	public final String getTitle()
	{
		return title;
	}

	/////   Interface method to return null reference
	public final Icon getIcon()
	{
		return null;
	}

	/////   Generic enable/disable handler for UI controls
	public void setEnabled(boolean enabled)
	{
		// Only direct children change, because Component.setEnabled does not recurse. A tree or
		// list from addTree or addList sits inside a JScrollPane, so only the scroll pane is
		// toggled.
		int i = 0;
		Component[] embedded = this.getComponents();
		for (; i < embedded.length; i++)
			embedded[i].setEnabled(enabled);
		super.setEnabled(enabled);
	}
	
	/////   General methods to support layout manager - these allow
	/////   manipulation without access to the manager as required
	
	public final int addRow(double size)
	{
		// These need an active layout. layout is null before activate() and after deactivate(),
		// and every call here then throws NullPointerException.
		int index = layout.getNumRow();
		layout.insertRow(index, size);
		return index;
	}

	public final int addColumn(double size)
	{
		int index = layout.getNumColumn();
		layout.insertColumn(index, size);
		return index;
	}

	public final void setRowSize(int rowIndex, double rowSize)
	{
		layout.insertColumn(rowIndex, rowSize);
	}

	public final void setColumnSize(int columnIndex, double columnSize)
	{
		layout.insertRow(columnIndex, columnSize);
	}

	public final void setSizeAt(int index, double amount)
	{
		layout.setColumn(index, amount);
	}

	public final void clearAll()
	{
		// Components are removed first, then columns and rows.
		removeAll();
		removeColumns();
		removeRows();
	}

	public final void removeRows()
	{
		// Counts down from the highest index to 0, so every row is deleted.
		for (int i = (layout.getNumRow()-1); i >= 0; i--)
			layout.deleteRow(i);
	}

	public final void removeColumns()
	{
		// As in removeRows, every column is deleted.
		for (int i = (layout.getNumColumn()-1); i >= 0; i--)
			layout.deleteColumn(i);
	}
	
	public final void removeComponent(Component control)
	{
		layout.
			removeLayoutComponent(control);
	}

	///// Empty listener default implementations
	class WindowListener implements PaneHandler
	{
		/////	Reference to the outer class containing the form panel
		final FormPanel owner = FormPanel.this;
		
		/**
		 * Empty handlers. owner lets subclasses reach the enclosing panel.
		 */
		public void onAction(ActionEvent event) {}
		public void onChange(ChangeEvent event) {}
		public void onTextInserted(DocumentEvent event) {}
		public void onTextRemoved(DocumentEvent event) {}
		public void onTextChanged(DocumentEvent event) {}
		public void onFocusGained(FocusEvent event) {}
		public void onFocusLost(FocusEvent event) {}
	}


	/////	Protected service method to generate a child panel
	protected final FormPanel createChild()
	{
		// The child shares this panel's handler and is activated before it is returned. This also
		// resets the static fonts from the child's font.
		FormPanel child = 
			new FormPanel(handler);
		if (child != null)
			child.activate();
		return child;
	}

	/////	Protected service method to generate a child panel
	protected final FormPanel createChildTitled(String title)
	{
		FormPanel child =
			new FormPanel(handler, title);
		if (child != null)
			child.activate();
		return child;
	}

	////	Protected service method to generate a window with the supplied 
	////	event handler to be linked to this instance
	protected final FormPanel createChildWithHandler(UiListener newHandler)
	{
		// Unlike createChild, the child gets the supplied handler instead of this panel's.
		FormPanel child = 
			new FormPanel(newHandler);
		if (child != null)
			child.activate();
		return child;
	}

	///// Empty listener default implementations
	public void onAction(ActionEvent event) {}
	public void onChange(ChangeEvent event) {}
	public void onTextInserted(DocumentEvent event) {}
	public void onTextRemoved(DocumentEvent event) {}
	public void onTextChanged(DocumentEvent event) {}
	public void onFocusGained(FocusEvent event) {}
	public void onFocusLost(FocusEvent event) {}
	public void componentHidden(ComponentEvent event) {}
	public void componentMoved(ComponentEvent event) {}	
	public void componentResized(ComponentEvent event) {}
	public void componentShown(ComponentEvent event) {}

	/////	General image scaling method
	protected BufferedImage scaleImage(final BufferedImage bufferedImage,
			final double boundary)
	{
		// The longer side is scaled to boundary and the other side keeps the aspect ratio: 800 by
		// 600 with boundary 200 gives a scale of 0.25 and a 200 by 150 image. Images smaller than
		// boundary are enlarged. A side that rounds to 0, e.g. 1000 by 2 with boundary 100, makes
		// the BufferedImage constructor throw IllegalArgumentException, as does a source of
		// TYPE_CUSTOM.
		BufferedImage scaledImage = null;
	
		// calculate the scale - in this case we want to reduce the size with an upper bound
		double scale = boundary / Math.max(bufferedImage.getWidth(),bufferedImage.getHeight());
		// apply the scale against the original image and produce a scaled integer width and height
		int scaledWidth = Math.round((float)(bufferedImage.getWidth() * scale));
		int scaledHeight = Math.round((float)(bufferedImage.getHeight() * scale));
		// create a new scaled instance
		Image image = bufferedImage.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH);
		// create a new buffered image with the scaled instance and the same type
		scaledImage = new BufferedImage(scaledWidth, scaledHeight, bufferedImage.getType());
		// get the graphics of the new image
		Graphics2D graphics = scaledImage.createGraphics();
		// draw the image in its new scaled size
		graphics.drawImage(image, 0, 0, null);
		// Releases the graphics context once drawing is done.
		graphics.dispose();
		graphics = null;
	
		return scaledImage;
	}

}
