/*
 * Maps the JSON envelope that every KYC call returns. Gson fills answer.result with the error code
 * and message, plus whichever answer sections that call returns, and leaves absent sections null.
 * performRequest rejects replies that lack answer or result, so success handlers can rely on those
 * two but must still null-check the section fields they read.
 */
package tech.brisavik.kyc;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Class that represents the server answer structure
 */
// package local to be accessed from inside
@SuppressWarnings({"unused", "SpellCheckingInspection"})
class KYCResponse {
    @SerializedName("answer")
    Answer answer;

    static class Answer {
        @SerializedName("result")
        Result result;

        static class Result {
            /**
             * A missing error_code becomes 0, which performRequest treats as success.
             */
            @SerializedName("error_code")
            int errorCode;

            @SerializedName("error_message")
            String errorMessage;
        }

        @SerializedName("session_created")
        SessionResponse sessionResponse;

        @SerializedName("session_status")
        StatusResponse statusResponse;

        @SerializedName("status_history")
        List<StatusHistoryItemResponse> statusHistoryItemsResponse;

        @SerializedName("required_sources")
        List<String> requiredSourcesResponse;

        @SerializedName("challenge")
        ChallengeResponse challengeResponse;

        /**
         * This key is camelCase, unlike the snake_case keys around it.
         */
        @SerializedName("ocrResults")
        OCRResults ocrResults;

        static class OCRResults {
            @SerializedName("field_texts")
            Map<String, String> results;
        }

        @SerializedName("verifiers")
        List<String> verifiers;

        /**
         * Raw JSON maps hold Gson's default types, so JSON numbers come back as Double.
         */
        @SerializedName("pc_key")
        Map<String, Object> pcKey;

        @SerializedName("info")
        KYCInfo kycInfo;
    }

    static class SessionResponse {
        @SerializedName("kyc_session_id")
        String sessionId;

        /**
         * Each entry must match a KYCMediaSourceType constant or its serialized name; Gson yields
         * null for values it does not recognise.
         */
        @SerializedName("required_sources")
        List<KYCMediaSourceType> requiredSources;

        @SerializedName("verifiers")
        List<String> verifiers;

        @SerializedName("preliminary_verifier")
        String preliminaryVerifier;

        @SerializedName("ocr_retriever")
        String ocrRetriever;
    }

    static class StatusResponse {
        @SerializedName("status")
        int status;

        @SerializedName("pc_system_id")
        String pcSystemId;

        /**
         * Timestamps stay the raw strings the server sends and are not parsed here.
         */
        @SerializedName("created_at")
        String createdAt;

        @SerializedName("updated_at")
        String updatedAt;

        @SerializedName("app_extra")
        Map<String, Object> appExtra;

        @SerializedName("device_info")
        Map<String,Object> deviceInfo;

        @SerializedName("credentials")
        KYCCredentials credentials;

        @SerializedName("analyses_results")
        KYCSession.ExtendedSessionStatus.AnalysesResults analysesResults;

        @SerializedName("verifier")
        KYCSession.ExtendedSessionStatus.VerifierStatus verifierStatus;
    }

    static class StatusHistoryItemResponse {
        @SerializedName("status")
        int status;

        @SerializedName("reason")
        int reason;

        @SerializedName("timestamp")
        String time;
    }

    static class ChallengeResponse {
        @SerializedName("challenge")
        String challenge;

        @SerializedName("validity")
        int challengeValidity;
    }
}
