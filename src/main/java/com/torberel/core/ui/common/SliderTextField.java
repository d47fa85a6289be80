/*
 * Integer entry field whose text is held in a NumericDocument bounded by a minimum and maximum. It
 * can also have an undecorated popup that holds a JSlider over the same range. Values are written
 * with a US number format and read back by parsing the text, with a beep on out-of-range or
 * unparsable input. The slider feeds its value into the field through the same range-checked
 * setValue, and the popup hides itself when its window loses focus.
 */
package com.torberel.core.ui.common;

import com.torberel.core.document.common.DocumentStatus;
import com.torberel.core.document.common.NumericDocument;

import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Document;

public class SliderTextField extends JTextField {

    private static final long serialVersionUID = 0L;
    
    /**
     * Shared by all instances; it is used only to sound the error beep.
     */
    private static final Toolkit toolkit = Toolkit.getDefaultToolkit();

    /**
     * Assigned by createDefaultModel while the JTextField constructor runs, before any constructor
     * body here. It has no initializer, so nothing overwrites that assignment afterwards.
     */
    private NumericDocument document;

    /**
     * Kept alongside the document's own bounds because setValue checks against these fields, not
     * the document.
     */
    private int minimum, maximum;

    private NumberFormat format;

    private JDialog dialog;

    private JSlider slider;
    
    private DocumentStatus commitListener;

    public SliderTextField() {
        // The column count of 2 is replaced in configure by the result of countDigits.
        super(2);
        this.minimum = Integer.MIN_VALUE;
        this.maximum = Integer.MAX_VALUE;
        format = null;
        dialog = null;
        slider = null;
        commitListener = null;
        configure(0, minimum, maximum, 0, 0);
    }

    public SliderTextField(int value) {
        super(2);
        this.minimum = Integer.MIN_VALUE;
        this.maximum = Integer.MAX_VALUE;
        format = null;
        dialog = null;
        slider = null;
        commitListener = null;
        configure(value, minimum, maximum, 0, 0);
    }

    public SliderTextField(int value, int minimum, int maximum, int minorTickSpacing,
            int majorTickSpacing) {
        // The implicit JTextField() call still builds the NumericDocument through
        // createDefaultModel, so configure can use document here.
        this.minimum = Integer.MIN_VALUE;
        this.maximum = Integer.MAX_VALUE;
        format = null;
        dialog = null;
        slider = null;
        commitListener = null;
        configure(value, minimum, maximum, minorTickSpacing, majorTickSpacing);
    }

    /**
     * The bound fields and the format must be set before setValue, which reads both. If value lies
     * outside minimum..maximum, JSlider throws IllegalArgumentException.
     */
    private void configure(int value, int minimum, int maximum, int minorSpacing, int majorSpacing) {
        this.maximum = maximum;
        this.minimum = minimum;
        document.setMaximum(maximum);
        document.setMinimum(minimum);
        setColumns(countDigits(minimum, maximum));
        // US grouping writes 12345 as "12,345", and integer-only parsing reads that back as 12345
        // and stops at any decimal point.
        format = NumberFormat.getNumberInstance(Locale.US);
        format.setParseIntegerOnly(true);
        setValue(value);
        
        // The popup slider is only created when both tick spacings are given
        if (minorSpacing > 0 && majorSpacing > 0) {
            FieldListener handler = new FieldListener();
            slider = new JSlider(minimum, maximum, value);
            slider.setMajorTickSpacing(majorSpacing);
            slider.setMinorTickSpacing(minorSpacing);
            slider.setPaintTicks(true);
            slider.addChangeListener(handler);
            slider.addFocusListener(handler);
            dialog = new JDialog();
            dialog.setSize(100, 40);
            dialog.getContentPane().add(slider);
            dialog.setUndecorated(true);
            dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            dialog.addWindowFocusListener(handler);
        }
    }
    
    public void setCommitListener(DocumentStatus commitListener) {
        this.commitListener = commitListener;
    }

    public final JSlider getSlider() {
        return slider;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
        document.setMaximum(maximum);
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
        document.setMinimum(minimum);
    }

    protected Document createDefaultModel() {
        return document = new NumericDocument();
    }

    public int getValue() {
        int retVal = 0;
        // parse reads the leading number and ignores trailing characters. Text with no leading
        // number, such as an empty field, throws, and the method beeps and returns 0.
        try {
            retVal = format.parse(getText()).intValue();
        } catch (ParseException e) {
            toolkit.beep();
        }
        return retVal;
    }

    public void setValue(int value) {
        try {
            // An out-of-range value only beeps, and the previous text stays unchanged.
            if (value >= minimum && value <= maximum)
                setText(format.format(value));
            else
                toolkit.beep();
        } catch (NumberFormatException e) {
            toolkit.beep();
        }
    }

    /**
     * Divides the larger magnitude by ten while it is above 9. For 0..100, n goes 100, 10, 1, so 2
     * is returned. For the default full int range, Math.abs(Integer.MIN_VALUE) stays negative,
     * Integer.MAX_VALUE wins, and 9 is returned.
     */
    private int countDigits(int minimum, int maximum) {
        int digits = 0;
        int n = Math.max(Math.abs(minimum), Math.abs(maximum));
        while (n > 9) {
            n /= 10;
            digits++;
        }
        return digits;
    }

    /**
     * Needs slider and dialog, which exist only when both tick spacings were positive. The field
     * must be showing on screen, or getLocationOnScreen throws. The slider is synced to the
     * document's number, then the popup opens 20 pixels below the field's top-left corner.
     */
    public void showDialog() {
        slider.setValue(document.getNumeric());
        dialog.setLocation(getLocationOnScreen().x, getLocationOnScreen().y + 20);
        dialog.setVisible(true);
    }

    private class FieldListener extends WindowAdapter implements ChangeListener, FocusListener {

        /**
         * Each slider move rewrites the field text through the range-checked setValue.
         */
        public void stateChanged(ChangeEvent e) {
            setValue(slider.getValue());
        }

        /**
         * Clicking outside the popup hides it, and the next showDialog reuses it.
         */
        public void windowLostFocus(WindowEvent e) {
            dialog.setVisible(false);
        }

		@Override
		public void focusGained(FocusEvent e) {
		}

		/**
		 * Fires when the slider loses focus, not the text field. With no commit listener set, it
		 * does nothing.
		 */
		@Override
		public void focusLost(FocusEvent e) {
			if (commitListener != null) {
				commitListener.isValid();
			}
		}
    }

}
