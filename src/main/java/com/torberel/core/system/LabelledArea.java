/*
 * A named rectangle that orders by area and then by width. Two instances count as equal when their
 * width and height match, whatever their labels; the label is only what toString shows.
 */
package com.torberel.core.system;

public class LabelledArea
	implements Comparable,
                Cloneable {

    private String label = null;
    /**
     * Width and height are public and mutable, so sort order and equality follow any later change
     * to them.
     */
    public  double width = 0.0;
    public  double height = 0.0;

    public LabelledArea(String areaLabel, double areaWidth, double areaHeight) {
        label = areaLabel;
        width = areaWidth;
        height = areaHeight;
    }

    public LabelledArea(String areaLabel, Double areaWidth, Double areaHeight) {
        label = areaLabel;
        width = areaWidth.doubleValue();
        height = areaHeight.doubleValue();
    }

    @Override
    public int compareTo(Object obj) {
        int result = 1;
        if (obj instanceof LabelledArea) {
            LabelledArea another = (LabelledArea)obj;
            double thisArea = (width * height);
            double thatArea = (another.width * another.height);
            // Ties on area fall back to width: 2x6 and 3x4 both give 12, and width 2 < 3 yields
            // -1.
            result = (thisArea < thatArea ? -1 : thisArea > thatArea ? 1
                    : (width < another.width ? -1 : width > another.width ? 1
                        : 0));
        }
        return(result);
    }

    @Override
    public String toString() {
        return(label);
    }

    @Override
    public Object clone() {
        return(new LabelledArea(label, width, height));
    }

    @Override
    public boolean equals(Object otherArea) {
        boolean result = false;
        if (otherArea instanceof LabelledArea) {
            LabelledArea another = (LabelledArea)otherArea;
            // Only the sizes are compared, so areas with different labels but the same width and
            // height are equal.
            result = (width == another.width && height == another.height);
        }
        return(result);
    }
}
