/*
 * Returns a new StringBuilder already holding the start text; a null argument is appended as the
 * text null.
 */
package tech.brisavik.kyc;

/**
 * Helper for creating text builders.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class TextBuilders {

    public static StringBuilder startBuilder(String startText) {
        return new StringBuilder().append(startText);
    }
}
