/*
 * Holds a numeric value that steps up and down by stepSize between a minimum and a maximum bound.
 * Bounds built from numbers are NumberCompare objects that accept anything within half a step of
 * their center, so floating-point drift at the edge still counts as inside. A NumberFormat, whose
 * fraction digits come from the step size, formats the value for display and is shared with the
 * NumberCompare bounds. Stepped values are stored as Double, and a step that goes past a bound
 * leaves the value unchanged.
 */
package com.torberel.ui.spinner;

import java.text.NumberFormat;

/**
 * SpinnerModel that stores a value of minimum, maximum, stepSize.
 */
public class NumberSpinnerModel extends AbstractSpinnerModel {

  /**
   * Used for min max values
   */
  private class NumberCompare implements Comparable {
    /**
     * The bound itself.
     */
    private double center;

    /**
     * The allowed distance past the center; half the step size in every constructor.
     */
    private double tolerance;

    /**
     * Set through setFormat by the model's setMinimum and setMaximum; toString depends on it.
     */
    private NumberFormat format;

    public NumberCompare(double d, double e) {
      this.center = d;
      this.tolerance = e;
    }

    public void setFormat(NumberFormat format) {
      this.format = format;
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
      // values within the tolerance of the center compare as equal
      if (!(o instanceof Number))
        return 0;
      // Any argument that is not a Number compares as 0, meaning it is inside the bound.
      double val = ((Number)o).doubleValue();
      // Returns 1 when the argument lies above center + tolerance and -1 when it lies below center
      // - tolerance. With max 1 and step 0.15 (tolerance 0.075), 1.05 returns 0 and is accepted,
      // while 1.1 returns 1.
      if (center + tolerance < val) {
        return 1;
      } else {
        if (center - tolerance > val) {
          return -1;
        } else {
          return 0;
        }
      }
    }

    public String toString() {
      return format.format(center);
    }
  }

  private Number value;

  private Number stepSize;

  private Comparable maximum;

  private Comparable minimum;

  private NumberFormat numberFormat;

  /**
   * Starts at 0 with a step of 1 and no bounds; infinite centers make the 0.5 tolerance
   * irrelevant.
   */
  public NumberSpinnerModel() {
    super();
    initialize(new Integer(0), new NumberCompare(Double.NEGATIVE_INFINITY, 1.0 / 2.0),
        new NumberCompare(Double.POSITIVE_INFINITY, 1.0 / 2.0), new Integer(1));
  }

  public NumberSpinnerModel(double val, double min, double max, double step) {
    super();
    initialize(new Double(val), new NumberCompare(min, step / 2.0), new NumberCompare(max, step / 2.0),
        new Double(step));
  }

  public NumberSpinnerModel(int val, int min, int max, int step) {
    super();
    // The tolerance uses step / 2.0, so an int step of 3 gives 1.5.
    initialize(new Integer(val), new NumberCompare(min, step / 2.0), new NumberCompare(max, step / 2.0),
        new Integer(step));
  }

  /**
   * Constructor.
   * 
   * @param val
   *          value of spinner
   * @param min
   *          minimum value
   * @param max
   *          maximum value
   * @param step
   *          stepSize
   */
  public NumberSpinnerModel(Number val, Comparable min, Comparable max, Number step) {
    // Bounds passed here are read through compareTo: the maximum counts as exceeded only when it
    // returns exactly 1 for the candidate, and the minimum only when it returns exactly -1.
    super();
    initialize(val, min, max, step);
  }

  private void initialize(Number val, Comparable min, Comparable max, Number step) {
    // The format must exist before setMinimum and setMaximum run, because they pass it to
    // NumberCompare bounds.
    numberFormat = NumberFormat.getNumberInstance();
    if (val instanceof Integer) {
      // These digit counts are overwritten by setStepSize, which runs last.
      numberFormat.setMinimumFractionDigits(0);
      numberFormat.setMaximumFractionDigits(0);
    }
    setValue(val);
    setMinimum(min);
    setMaximum(max);
    setStepSize(step);
  }

  public Comparable getMaximum() {
    return maximum;
  }

  public Comparable getMinimum() {
    return minimum;
  }

  public Object getNextValue() {
    // The candidate is always a Double; when the maximum rejects it, the value is left unchanged
    // and the unchanged value is returned.
    Double newVal = new Double(value.doubleValue() + stepSize.doubleValue());
    if (maximum.compareTo(newVal) != 1)
      value = newVal;
    return getValue();
  }

  public Object getValue() {
    return value;
  }

  public Object getPreviousValue() {
    // Mirror of getNextValue against the minimum: for example, min 0 and step 0.15 from 0.05 gives
    // -0.1, which is within 0.075 of 0 and so is accepted.
    Double newVal = new Double(value.doubleValue() - stepSize.doubleValue());
    if (minimum.compareTo(newVal) != -1)
      value = newVal;
    return getValue();
  }

  /**
   * Returns the current stepSize
   * 
   * @return the step size
   */
  public Number getStepSize() {
    return stepSize;
  }

  /**
   * Returns the current value.
   * 
   * @return a String formatted from the current 'value'
   */
  public String toString() {
    // SpinnerPanel.displayValue shows this formatted text in the editor.
    return numberFormat.format(value);
  }

  public void setMaximum(Comparable max) {
    this.maximum = max;
    if (this.maximum instanceof NumberCompare)
      ((NumberCompare)this.maximum).setFormat(numberFormat);
  }

  public void setMinimum(Comparable min) {
    this.minimum = min;
    if (this.minimum instanceof NumberCompare)
      ((NumberCompare)this.minimum).setFormat(numberFormat);
  }

  public void setStepSize(Number inc) {
    this.stepSize = inc;
    // Fraction digits come from the step's order of magnitude: 0.15 gives ceil(0.82) = 1, 0.01
    // gives 2, and 1 or 3 give 0. Steps of 10 or more give a negative count, which NumberFormat
    // treats as 0.
    int numDigits = (int)Math.ceil(-Math.log(stepSize.doubleValue()) / Math.log(10));
    numberFormat.setMaximumFractionDigits(numDigits);
    numberFormat.setMinimumFractionDigits(numDigits);
  }

  /**
   * Sets the value from a Number or from a string that parses as a double.
   * 
   * @return true if the value was successfully set
   */
  public boolean setValue(Object newVal) {
    // A Number is stored as it is, without checking the bounds.
    if (newVal instanceof Number) {
      value = (Number)newVal;
      return true;
    }
    try {
      // Any other object is parsed from its string, so "2.5" gives 2.5; text that does not parse
      // returns false and leaves the value unchanged.
      value = new Double(newVal.toString());
      return true;
    } catch (NumberFormatException ne) {
      return false;
    }
  }

  public int getMaximumLength() {
    // Sizes the editor: min 0, max 10 and step 1 give "0", "10" and "1", so the longest is 2 and
    // the result is 3.
    String[] strings = { minimum.toString(), maximum.toString(), numberFormat.format(stepSize) };
    int longest = 0;
    for (int i = 0; i < strings.length; i++) {
      int length = strings[i].length();
      longest = longest < length ? length : longest;
    }
    return longest + 1;
  }

  public Number currentNumber() {
    return value;
  }
}
