package com.torberel.core.document.common;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class is a limited extension of PlainDocument, allowing for only numeric
 * input.
 * 
 */
public class NumericDocument extends PlainDocument
{

    private static final long serialVersionUID = 0L;

    // Private Instance Variables
    private int minimum = Integer.MIN_VALUE;
    /**
     * Bounds are inclusive and default to the full int range.
     */
    private int maximum = Integer.MAX_VALUE;

    /**
     * Creates a new NumericDocument object.
     */
    public NumericDocument()
    {
    }

    /**
     * This method returns the integer value represented by the contents of the
     * parent document..
     * 
     * @return The Numeric representation of the parent document.
     */
    public final int getNumeric()
    {
        int value = 0;
        System.out.println("NumericDocument.getNumeric()");

        try
        {
            // Empty or unparseable text, including values beyond the int range, returns 0, even
            // when 0 lies outside the bounds.
            value = Integer.parseInt(this.getText(0, this.getLength()));
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace(System.err);
        }
        catch (BadLocationException e)
        {
            e.printStackTrace(System.err);
        }

        return value;
    }

    /**
     * This method sets the maximum value.
     * 
     * @param maximum
     */
    public void setMaximum(int maximum)
    {
        this.maximum = maximum;
    }

    /**
     * This method sets the minimum value.
     * 
     * @param minimum
     */
    public void setMinimum(int minimum)
    {
        this.minimum = minimum;
    }

    /**
     * This method inserts the supplied string, assuming that it is properly
     * numeric.
     * 
     * @param offset
     *            The given offset.
     * @param string
     *            The supplied string.
     * @param attributes
     *            The given attributes.
     * @exception BadLocationException
     *                Thrown if a bad location it is specified..
     */
    public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException
    {
        // Convert to char string, and create a copy.
        char array[] = string.toCharArray();
        char copy[] = new char[array.length];

        // Scan through the character array. If we encounter a digit, or a '-' while
        // negative values are allowed, add to the copy..
        int size = 0;

        for (int index = 0; index < copy.length; index++)
        {
            // Other characters are dropped, e.g. pasting "1a2" inserts "12"; '-' survives only
            // while minimum is 0 or below.
            if (Character.isDigit(array[index]) || ((minimum <= 0) && (array[index] == '-')))
            {
                copy[size++] = array[index];
            }
        }

        // Wrap the parent in a string buffer..
        StringBuffer result = new StringBuffer(getText(0, this.getLength()));

        // Insert our numeric portion, and check the bounds..
        try
        {
            // Bounds apply to the whole text after insertion, so with minimum 10 a first keystroke
            // "1" is refused, and a lone "-" fails to parse and is refused too.
            Integer value = new Integer(result.insert(offset, (new String(copy, 0, size))).toString());

            if ((value.intValue() >= minimum) && (value.intValue() <= maximum))
            {
                // Inserts the filtered characters, not the string as given.
                super.insertString(offset, (new String(copy, 0, size)), attributes);
            }
        }
        catch (NumberFormatException e)
        {
            // ignore
        }
    }
}
