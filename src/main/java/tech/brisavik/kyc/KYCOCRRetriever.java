/*
 * Holds one OCR retriever type as read from the server's JSON; Gson fills the final field by
 * reflection through the SerializedName key.
 */
package tech.brisavik.kyc;

import com.google.gson.annotations.SerializedName;

/**
 * OCR retriever as described by the server: the service that reads the document photos. Gson
 * fills it using the SerializedName keys.
 */
public class KYCOCRRetriever {
    KYCOCRRetriever(Type type) {
        this.type = type;
    }

    /**
     * Sessions persist name() and restore through valueOf, so renaming a constant breaks stored
     * sessions.
     */
    public enum Type {
        BuiltInOCRRetriever,
        ExternalOCRRetriever,
    }

    @SerializedName("type")
    private final Type type;

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" instead of throwing when the server sent no type.
        return String.valueOf(type);
    }
}
