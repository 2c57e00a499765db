/*
 * Writes Double values in a SOAP envelope as xsd:double text by using toString; register must be
 * called on an envelope before it serializes one.
 */
package com.melnobex.riromobile.marshals;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Lets an envelope carry double values, as xsd:double.
 */
public class MarshalDouble implements Marshal
{
    @Override
    public String writeInstance(Object instance)
    {
        // Java's own formatting is used, so 14.47 becomes "14.47".
        return instance.toString();
    }

    @Override
    public void register(SoapSerializationEnvelope envelope)
    {
        envelope.addMapping(SoapEnvelope.XSD, "double", Double.class, this);
    }
}
