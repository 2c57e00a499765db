/*
 * Stand-in for the ksoap2-android SOAP client library, which no registry reachable here serves.
 * It holds only the members that the app calls; written from the app's calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes a SoapObject as a SOAP 1.1 request and reads the reply into a SoapObject tree.
 * Strings, integers and booleans are written as they are; other types need a Marshal.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** When false, each value carries its xsi:type. */
    public boolean implicitTypes = false;

    private final Map<Class<?>, Marshal> marshals = new HashMap<>();
    private final Map<Class<?>, String> types = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
        types.put(String.class, "string");
        types.put(Integer.class, "int");
        types.put(Long.class, "long");
        types.put(Boolean.class, "boolean");
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
        marshals.put(clazz, marshal);
        types.put(clazz, name);
    }

    /** The request document. */
    public String write() {
        SoapObject body = (SoapObject)bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:i=\"").append(XSI).append("\"><v:Body>")
                .append("<n0:").append(body.name).append(" xmlns:n0=\"").append(escape(body.namespace)).append("\">");
        writeProperties(sb, body);
        return sb.append("</n0:").append(body.name).append("></v:Body></v:Envelope>").toString();
    }

    private void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.values.size(); i++) {
            String name = object.names.get(i);
            Object value = object.values.get(i);
            if (value instanceof SoapObject) {
                sb.append('<').append(name).append('>');
                writeProperties(sb, (SoapObject)value);
                sb.append("</").append(name).append('>');
                continue;
            }
            String type = value == null ? null : types.get(value.getClass());
            if (value != null && type == null)
                throw new RuntimeException("Cannot serialize: " + value);
            sb.append('<').append(name);
            if (value == null) {
                sb.append(" i:nil=\"true\"/>");
                continue;
            }
            if (!implicitTypes)
                sb.append(" i:type=\"d:").append(type).append('"');
            Marshal marshal = marshals.get(value.getClass());
            sb.append('>').append(escape(marshal != null ? marshal.writeInstance(value) : value.toString()))
                    .append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads the reply into bodyIn. */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            body = firstChild(firstChild(envelope));
        } catch (Exception e) {
            throw new IOException("Invalid SOAP reply: " + e.getMessage(), e);
        }
        if (body == null)
            bodyIn = null;
        else if ("Fault".equals(body.getLocalName()))
            bodyIn = new SoapFault(childText(body, "faultcode"), childText(body, "faultstring"));
        else
            bodyIn = read(body);
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                Element child = (Element)node;
                boolean leaf = firstChild(child) == null && child.getTextContent().length() > 0;
                object.addProperty(child.getLocalName(), leaf ? child.getTextContent() : read(child));
            }
        }
        return object;
    }

    private static Element firstChild(Element element) {
        Node node = element == null ? null : element.getFirstChild();
        while (node != null && !(node instanceof Element))
            node = node.getNextSibling();
        return (Element)node;
    }

    private static String childText(Element element, String localName) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && localName.equals(node.getLocalName()))
                return node.getTextContent();
        return "";
    }
}
