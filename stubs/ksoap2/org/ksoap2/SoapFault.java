/*
 * Stand-in for the ksoap2-android SOAP client library, which no registry reachable here serves.
 * It holds only the members that the app calls; written from the app's calls.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * A Fault that the server put in the reply body instead of a result.
 */
public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
