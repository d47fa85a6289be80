/*
 * Identifies a product type by an Integer id, with a display name. Equality, ordering and the type
 * checks use the id alone, while the name only feeds toString and getTypeName. Each constructor
 * turns a null name into an empty string before setFields stores both values.
 */
package com.torberel.core.system;

public class ProductType
    implements Comparable {

    private static final Integer TYPE_ONE = new Integer(1);
    private static final Integer TYPE_TWO = new Integer(2);

    private Integer typeId = null;
    private String typeName = null;

    public ProductType(Integer id, String name) {
        if (id == null) {
            throw(new IllegalArgumentException("Product Type Identifier " +
                                               "cannot be null"));
        }
        if (name == null) {
            name = new String("");
        }
        setFields(id, name);
    }

    public ProductType(String idStr, String nameStr) {
        // Parses decimal text, so "12" gives id 12; null or non-numeric text throws
        // NumberFormatException.
        Integer id = new Integer(idStr);
        if (nameStr == null) {
            nameStr = new String("");
        }
        setFields(id, nameStr);
    }

    public ProductType(int id, String name) {
        Integer typeId = new Integer(id);
        if (name == null) {
            name = new String("");
        }
        setFields(typeId, name);
    }
    private void setFields(Integer id, String name) {
        typeId = id;
        typeName = name;
    }

    /**
     * Compares against the constant 1; isTypeTwo does the same with 2.
     */
    public final boolean isTypeOne() {
        return(typeId.equals(TYPE_ONE));
    }
    public final boolean isTypeTwo() {
        return(typeId.equals(TYPE_TWO));
    }

    public final Integer getTypeId() {
        return(typeId);
    }
    public final String getTypeName() {
        return(typeName);
    }

    public String toString() {
        return(typeName);
    }

    public Object clone() {
        return(new ProductType(typeId, typeName));
    }

    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof ProductType) {
            ProductType productType = (ProductType)object;
            // Two types with the same id but different names are equal.
            result = typeId.equals(productType.typeId);
        }
        return(result);
    }

    public int compareTo(Object obj) {
        // Casts without a check, so an argument that is not a ProductType throws
        // ClassCastException.
        ProductType productType = (ProductType)obj;
        return(typeId.compareTo(productType.typeId));
    }

}
