/*
 * Describes one identity verification service by its name and whether it can run the preliminary
 * step; SerializedName binds these to the name and preliminary_ready JSON keys. Equality and
 * hashing both use the name and the flag, so two instances with the same name but different flags
 * are distinct.
 */
package tech.brisavik.kyc;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Verifier used to specify the identity verification service
 * <p>
 * The {@link KYCSessionParams} is used to describe the parameters of the
 * KYC session to be created.
 */
@SuppressWarnings("WeakerAccess")
public class KYCVerifier {

    public enum Name {
        ASTRAL_PLATFORM("astral_platform"),
        SBERID("sberid"),
        ESIA("esia"),
        FNS("fns"),
        TINKOFFID("tinkoffid");

        /**
         * Lowercase text paired with each constant; KYCSession persists verifiers by name(), not
         * by this text.
         */
        final String endpoint;

        Name(String text) {
            endpoint = text;
        }
    }

    public enum VerifierStatus {
        CREDS_REQUESTED,
        AUTH_CODE_RECEIVED,
        TOKEN_RECEIVED,
        VERIFICATION_STARTED,
        VERIFICATION_POSTPONED,
        VERIFICATION_SUCCESS,
        VERIFICATION_FAILED
    }

    @SerializedName("name")
    private final Name name;

    @SerializedName("preliminary_ready")
    private final boolean isPreliminaryReady;

    KYCVerifier(Name name,  boolean isPreliminaryReady) {
        this.name = name;
        this.isPreliminaryReady = isPreliminaryReady;
    }

    public Name getName() {
        return name;
    }

    public boolean isPreliminaryReady() {
        return isPreliminaryReady;
    }

    @Override
    public String toString() {
        // Prints the constant name and adds a suffix only when the verifier is preliminary-ready.
        return name + (isPreliminaryReady ? " (preliminary ready)" : "");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof KYCVerifier))
            return false;

        KYCVerifier other = (KYCVerifier) obj;

        return isPreliminaryReady == other.isPreliminaryReady && name == other.name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, isPreliminaryReady);
    }
}
