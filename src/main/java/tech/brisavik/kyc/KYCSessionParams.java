package tech.brisavik.kyc;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters used to start the KYC session
 *
 */
public class KYCSessionParams {

    private KYCAnalyser.Type analyser;
    private KYCVerifier.Name preliminaryVerifier;
    private List<KYCVerifier.Name> verifiers;
    private KYCOCRRetriever.Type ocrRetriever;

    /**
     * @param analyser             see {@link #setAnalyser(KYCAnalyser.Type)}
     * @param preliminaryVerifier  see {@link #setPreliminaryVerifier(KYCVerifier.Name)}
     * @param verifiers            see {@link #setVerifiers(List)}, null gives an empty list
     * @param ocrRetriever         see {@link #setOcrRetriever(KYCOCRRetriever.Type)}
     */
    public KYCSessionParams(KYCAnalyser.Type analyser, KYCVerifier.Name preliminaryVerifier, List<KYCVerifier.Name> verifiers, KYCOCRRetriever.Type ocrRetriever) {

        // The verifiers list is kept by reference. addVerifier therefore changes the caller's
        // list, and throws UnsupportedOperationException if that list is fixed-size.
        this.analyser = analyser;
        this.preliminaryVerifier = preliminaryVerifier;
        // An empty list replaces null so that addVerifier always has a list to add to.
        if (verifiers == null) {
            this.verifiers = new ArrayList<>();
        } else {
            this.verifiers = verifiers;
        }
        this.ocrRetriever = ocrRetriever;
    }

    /**
     * Creates parameters with no analyser, no preliminary verifier,
     * an empty list of verifiers and no OCR retriever.
     */
    public KYCSessionParams() {

        analyser = null;
        preliminaryVerifier = null;
        verifiers = new ArrayList<>();
        ocrRetriever = null;
    }

    public KYCAnalyser.Type getAnalyser() {
        return analyser;
    }

    public KYCVerifier.Name getPreliminaryVerifier() {
        return preliminaryVerifier;
    }

    public List<KYCVerifier.Name> getVerifiers() {
        return verifiers;
    }

    public KYCOCRRetriever.Type getOcrRetriever() {
        return ocrRetriever;
    }

    /**
     * Set specific analyser
     *
     * @param analyser      the analyser type, may be null
     */
    public void setAnalyser(@SuppressWarnings("NullableProblems") KYCAnalyser.Type analyser) {
        this.analyser = analyser;
    }

    /**
     * Set the {@link KYCVerifier} to perform preliminary verification
     *
     * @param preliminaryVerifier   the verifier name, may be null
     * @see KYCVerifier.Name
     */
    public void setPreliminaryVerifier(KYCVerifier.Name preliminaryVerifier) {
        this.preliminaryVerifier = preliminaryVerifier;
    }

    /**
     * Set the verifiers (by names) used to verify the user
     *
     * @see KYCVerifier.Name
     */
    public void setVerifiers(List<KYCVerifier.Name> verifiers) {
        // The list is stored as given. Passing null makes a later addVerifier throw a
        // NullPointerException.
        this.verifiers = verifiers;
    }

    /**
     * Add the name of the verifier (which is to be used to verify the user)
     * to the list of verifiers
     * @see KYCVerifier.Name
     * @see #setVerifiers(List)
     */
    public void addVerifier(@SuppressWarnings("NullableProblems") KYCVerifier.Name verifier) {
        // Requires a non-null, modifiable list, as the constructors always supply.
        verifiers.add(verifier);
    }

    /**
     * Set {@link KYCOCRRetriever}
     *
     * @param ocrRetriever  the OCR retriever type, may be null
     */
    public void setOcrRetriever(KYCOCRRetriever.Type ocrRetriever) {
        this.ocrRetriever = ocrRetriever;
    }
    @Override
    public String toString() {
        return "KYCSessionParams{" +
                "analyser=" + analyser +
                ", preliminaryVerifier=" + preliminaryVerifier +
                ", verifiers=" + verifiers +
                ", ocrRetriever=" + ocrRetriever +
                '}';
    }
}
