/*
 * Capability listing that Gson fills from the available_verifiers, available_ocr_retrievers and
 * available_analysers arrays. The getters return the stored lists themselves, so a caller that
 * modifies a returned list modifies this object's list too. toString prints the three lists under
 * labelled headings, one heading per line.
 */
package tech.brisavik.kyc;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KYCInfo {
    KYCInfo(List<KYCVerifier> verifiers, List<KYCOCRRetriever> ocrRetrievers, List<KYCAnalyser> analysers) {
        this.verifiers = verifiers;
        this.ocrRetrievers = ocrRetrievers;
        this.analysers = analysers;
    }

    @SerializedName("available_verifiers")
    private final List<KYCVerifier> verifiers;

    @SerializedName("available_ocr_retrievers")
    private final List<KYCOCRRetriever> ocrRetrievers;

    @SerializedName("available_analysers")
    private final List<KYCAnalyser> analysers;

    public List<KYCAnalyser> getAvailableAnalysers() {
        return analysers;
    }

    public List<KYCOCRRetriever> getAvailableOcrRetrievers() {
        return ocrRetrievers;
    }

    public List<KYCVerifier> getAvailableVerifiers() {
        return verifiers;
    }

    @Override
    public String toString() {
        // Each list prints through its elements' toString, and a null list prints as "null"; with
        // KYCAnalyser entries, each analyser begins on a new line.
        return new StringBuilder("\nVerifiers: ")
                .append(verifiers)
                .append("\nOCR retrievers: ")
                .append(ocrRetrievers)
                .append("\nAnalysers: ")
                .append(analysers)
                .toString();
    }
}
