/*
 * Describes one analysis mode offered by the service: its kind, which media sources it needs, and
 * whether it has a preliminary stage or runs only that stage. Gson fills the fields by their
 * serialized names, and the package-private constructor lets code in the package build instances
 * directly. toString renders a one-line summary prefixed with a newline, so each entry of a
 * printed list starts on its own line.
 */
package tech.brisavik.kyc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KYCAnalyser {
    KYCAnalyser(List<KYCMediaSourceType> requiredSources, Type type, boolean isPreliminaryOnly, boolean hasPreliminaryStage) {
        this.requiredSources = requiredSources;
        this.type = type;
        this.isPreliminaryOnly = isPreliminaryOnly;
        this.hasPreliminaryStage = hasPreliminaryStage;
    }

    @SerializedName("type")
    private final Type type;

    @SerializedName("required_sources")
    private final List<KYCMediaSourceType> requiredSources;

    @SerializedName("preliminary_only")
    private final boolean isPreliminaryOnly;

    /**
     * Read independently of preliminary_only; the class enforces no relation between the two
     * flags.
     */
    @SerializedName("preliminary_stage")
    private final boolean hasPreliminaryStage;

    public enum Type {
        NonPreliminaryOCRAnalyser,
        PreliminaryOCRAnalyser,
        PreliminaryOnlyAnalyser,
    }

    public Type getType() {
        return type;
    }

    public List<KYCMediaSourceType> getRequiredSources() {
        return requiredSources;
    }

    public boolean isPreliminaryOnly() {
        return isPreliminaryOnly;
    }

    public boolean hasPreliminaryStage() {
        return hasPreliminaryStage;
    }

    @Override
    public String toString() {
        // An empty source list and false flags add nothing, e.g. PreliminaryOCRAnalyser needing
        // only PHOTO_SELFIE with both flags false prints "PreliminaryOCRAnalyser: with
        // [PHOTO_SELFIE]".
        return new StringBuilder("\n")
                .append(type)
                .append(":")
                .append(requiredSources.isEmpty() ? "" : " with " + requiredSources)
                .append(isPreliminaryOnly ? " preliminary only" : "")
                .append(hasPreliminaryStage ? " has preliminary stage" : "")
                .toString();
    }
}
