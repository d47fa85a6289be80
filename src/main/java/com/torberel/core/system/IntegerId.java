/*
 * Wraps an Integer as a comparable, cloneable identifier. Comparison, equality, text and
 * getSpanCount all delegate to the wrapped value, so a null wrapped value makes those calls throw
 * NullPointerException.
 */
package com.torberel.core.system;

public class IntegerId
    implements Comparable,
               Cloneable {

    private Integer value = null;

    public IntegerId(int primitiveInt) {
        value = new Integer(primitiveInt);
    }
    public IntegerId(Integer integerObject) {
        value = integerObject;
    }
    /**
     * Any argument that is not an IntegerId, null included, ranks below this one, because the
     * result stays 1.
     */
    public int compareTo(Object obj) {
        int result = 1;
        if (obj instanceof IntegerId) {
            IntegerId another = (IntegerId)obj;
            result = value.compareTo(another.value);
        }
        return(result);
    }

    public String toString() {
        return(value.toString());
    }

    public int getSpanCount() {
        return(value);
    }

    public Object clone() {
        return(new IntegerId(value));
    }

    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof IntegerId) {
            IntegerId another = (IntegerId)obj;
            result = value.equals(another.value);
        }
        return(result);
    }
}
