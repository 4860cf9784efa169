/*
 * Gson-serialized body for create_session. It names the analyser, OCR retriever and verifiers to
 * use, and adds push delivery data, a public key, a system id and free-form device and app JSON.
 * All fields are package-private and are set directly by code in the package.
 */
package tech.brisavik.kyc;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

class KYCRequest {
    static class SessionRequest {
        static class PushData {
            @SerializedName("device_type")
            String deviceType;

            @SerializedName("device_push_id")
            String pushToken;

            @SerializedName("app_id")
            String appId;
        }

        @SerializedName("analyser")
        String analyser;

        @SerializedName("ocr_retriever")
        String ocrRetriever;

        @SerializedName("verifiers")
        List<String> verifiers;

        @SerializedName("preliminary_verifier")
        String preliminaryVerifier;

        @SerializedName("push_address")
        PushData pushData;

        @SerializedName("public_key")
        String publicKey;

        @SerializedName("system_id")
        String systemId;

        /**
         * Held as raw JsonObject so that whatever keys the caller puts in are serialized
         * unchanged.
         */
        @SerializedName("device_info")
        JsonObject deviceInfo;

        @SerializedName("app_extra")
        JsonObject appExtra;
    }
}
