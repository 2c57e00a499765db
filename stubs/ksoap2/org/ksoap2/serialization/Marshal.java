/*
 * Stand-in for the ksoap2-android SOAP client library, which no registry reachable here serves.
 * It holds only the members that the app calls; written from the app's calls.
 */
package org.ksoap2.serialization;

/**
 * Writes values of a type that the envelope does not know itself.
 */
public interface Marshal {
    /** The element text for the value. */
    String writeInstance(Object instance);

    /** Adds this marshal's mapping to the envelope. */
    void register(SoapSerializationEnvelope envelope);
}
