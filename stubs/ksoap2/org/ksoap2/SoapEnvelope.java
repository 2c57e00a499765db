/*
 * Stand-in for the ksoap2-android SOAP client library, which no registry reachable here serves.
 * It holds only the members that the app calls; written from the app's calls.
 */
package org.ksoap2;

/**
 * A SOAP envelope: what goes out (bodyOut) and what came back (bodyIn).
 */
public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public final int version;
    public Object bodyOut;
    /** The parsed reply: a SoapObject, or a SoapFault when the body held a Fault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
