/*
 * Stand-in for the ksoap2-android SOAP client library, which no registry reachable here serves.
 * It holds only the members that the app calls; written from the app's calls.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element as named properties in document order. A property is a String (an element with
 * text), or a nested SoapObject (an element with child elements, or an empty one). A name may
 * repeat.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The first property of that name. */
    public Object getProperty(String name) {
        int index = names.indexOf(name);
        if (index < 0)
            throw new RuntimeException("illegal property: " + name);
        return values.get(index);
    }

    public String getPropertyAsString(String name) {
        return getProperty(name).toString();
    }

    /** The text of a leaf, or "" when the property is an element without text. */
    public String getPrimitivePropertyAsString(String name) {
        Object value = getProperty(name);
        return value instanceof SoapObject ? "" : value.toString();
    }

    /** A leaf (no properties) reads as its empty text; any other object as name{property=value; ...}. */
    @Override
    public String toString() {
        if (values.isEmpty())
            return "";
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++)
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        return sb.append('}').toString();
    }
}
