/*
 * Holds the client side of a KYC session: connector URL, session identifiers, status, requested
 * media sources, chosen verifiers and a signing key pair. It turns these into signed request
 * headers. A session is built either from QR code JSON or by importFromJSON from the text produced
 * by toJSON, which must bring back the same sessionUUID. generateKeyPair must run before signing.
 * It either keeps a key alias or stores the private key encrypted under a key derived from a fixed
 * password and the sessionUUID, and generateSignature repeats that derivation to decrypt it.
 */
package tech.brisavik.kyc;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.CryptoHelper;
import tech.brisavik.sdk.v5.CryptoStoreUtils;
import tech.brisavik.sdk.v5.PCPlainDataProvider;

/**
 * The session object
 * <p>
 * Contains everything needed to interact with the {@code pc-kyc-connector} server.
 */
@SuppressWarnings("WeakerAccess")
public class KYCSession {

    private static final String TAG = "PCKYCSession";
    /**
     * Passed as the password to CryptoHelper.PBKDF2SHA256 with the sessionUUID bytes as salt;
     * generateKeyPair and generateSignature must derive the wrapping key in exactly the same way.
     */
    private static final String DEFAULT_PASSWORD = "11111111";

    /**
     * Keys of the JSON written by toJSON and read by importFromJSON. The QR constructor also reads
     * system_id and app_extra. Renaming a key stops stored sessions from being restored.
     */
    public static final String PROP_SESSION_ID = "session_id";
    public static final String PROP_SESSION_UUID = "session_UUID";
    public static final String PROP_SYSTEM_ID = "system_id";
    public static final String PROP_REQUIRED_SOURCES = "required_sources";
    public static final String PROP_SESSION_STATUS = "session_status";
    public static final String PROP_KYC_CONNECTOR_URL = "pc_kyc_connector_url";
    public static final String PROP_APP_EXTRA = "app_extra";
    public static final String PROP_KEY_ALIAS = "key_alias";
    public static final String PROP_PUBLIC_KEY = "public_key";
    public static final String PROP_PRIVATE_KEY_CHECKSUM = "private_key_checksum";
    public static final String PROP_ENCRYPTED_PRIVATE_KEY = "encrypted_private_key";
    public static final String PROP_PRELIMINARY_VERIFIER = "preliminary_verifier";
    public static final String PROP_VERIFIERS = "verifiers";
    public static final String PROP_OCR_RETRIEVER = "ocr_retriever";

    String sessionId;
    /**
     * Random for every new instance and replaced by the stored value on import. It salts the
     * private key wrapping key, so changing it after generateKeyPair makes the stored private key
     * impossible to decrypt.
     */
    String sessionUUID;
    String systemId;
    /**
     * Prefixed to a random salt and signed in getAuthHeaders. toJSON does not write it, so a
     * session from importFromJSON starts with it null.
     */
    byte[] challenge;
    long challengeValidity;
    /**
     * Persisted as its numeric code, not its name or ordinal.
     */
    SessionStatus sessionStatus = SessionStatus.UNDEFINED;
    /**
     * Starts empty and only importFromJSON appends to it; getRequiredSources returns this same
     * list rather than a copy.
     */
    List<KYCMediaSourceType> requiredSources = new ArrayList<>();

    // These fields can be null
    String appExtra;
    KYCVerifier.Name preliminaryVerifier;
    List<KYCVerifier.Name> verifiers;
    KYCOCRRetriever.Type ocrRetriever;

    // Either the key alias is set, or the public key with the encrypted private key
    byte[] publicKey;
    /**
     * Encrypted by generateKeyPair and then passed through CryptoStoreUtils.encode;
     * generateSignature undoes both steps in reverse order.
     */
    byte[] encryptedPrivateKey;
    /**
     * SHA-256 of the encrypted key, taken before CryptoStoreUtils.encode, so it does not cover the
     * encoded bytes that are stored.
     */
    String privateKeyChecksum;

    /**
     * When non-null, generateSignature signs through this alias and ignores encryptedPrivateKey.
     */
    String keyAlias;

    /**
     * Both constructors make it end with a slash; importFromJSON takes the stored value as it is.
     */
    String pcKycConnectorUrl;

    /**
     * Only code is persisted and matched on import, so codes must stay unique and stable.
     * Constants may be reordered freely; here each code happens to equal its ordinal.
     */
    public enum SessionStatus {
        UNDEFINED(0),
        CREATED(1),
        PRELIMINARY(2),
        PRELIMINARY_SUCCESS(3),
        PRELIMINARY_FAILED(4),
        READY_TO_CHECK(5),
        ANALYSING(6),
        ANALYSING_BIOMETRY(7),
        BIOMETRY_ANALYSIS_FAILED(8),
        BIOMETRY_ANALYSIS_SUCCESS(9),
        ANALYSING_OCR(10),
        OCR_FAILED(11),
        OCR_SUCCESS(12),
        OCR_APPROVED_BY_USER(13),
        OCR_REJECTED_BY_USER(14),
        VERIFYING_OCR_RESULTS(15),
        VERIFICATION_DECLINED_BY_USER(16),
        VERIFICATION_FAILED(17),
        VERIFICATION_SUCCESS(18),
        ANALYSED_SUCCESSFULLY(19),
        ANALYSIS_FAILED(20),
        WAITING_FOR_APPROVE(21),
        APPROVED(22),
        DECLINED(23),
        PCKEY_READY(24),
        PCKEY_RETRIEVING_FAILED(25),
        FINISHED(26);

        final int code;

        SessionStatus(int code) {
            this.code = code;
        }
    }

    /**
     * importFromJSON overwrites this fresh UUID with the stored one so that the private key can
     * still be decrypted.
     */
    private KYCSession() {
        sessionUUID = UUID.randomUUID().toString();
    }

    /**
     * connectorUrl must be non-null, since endsWith is called on it. A slash is appended only when
     * missing, so a value ending in /api becomes /api/ and one already ending in a slash is left
     * alone. Session id, status and keys stay unset.
     */
    KYCSession(String connectorUrl, String pcSystemId, String appExtra) {
        this();
        pcKycConnectorUrl = connectorUrl;
        if (!pcKycConnectorUrl.endsWith("/")) {
            pcKycConnectorUrl += '/';
        }
        systemId = pcSystemId;
        this.appExtra = appExtra;
    }

    /**
     * Every failure is logged and rethrown as a RuntimeException whose message begins with the QR
     * code error text: malformed JSON, a missing URL, or an app_extra value that is not a JSON
     * object.
     */
    KYCSession(String data) {

        this();

        Logger.i(TAG, "Importing session from " + data);

        try {
            JSONObject json = new JSONObject(data);

            // The QR code data uses a hyphenated key for the connector URL
            if (json.has("pc-kyc-connector-url")) {
                pcKycConnectorUrl = json.getString("pc-kyc-connector-url");
                if (!pcKycConnectorUrl.endsWith("/")) {
                    pcKycConnectorUrl += '/';
                }
            } else {
                throw new Exception("Missing URL to interact with KYC-Connector");
            }

            if (json.has(PROP_APP_EXTRA)) {
                // Here app_extra must be a JSON object and is kept as its serialized text;
                // importFromJSON later reads the same key back as a plain string.
                appExtra = json.getJSONObject(PROP_APP_EXTRA).toString();
            } else {
                appExtra = null;
            }

            // system_id is optional and becomes null when absent.
            if (json.has(PROP_SYSTEM_ID)) {
                systemId = json.getString(PROP_SYSTEM_ID);
            } else {
                systemId = null;
            }

        } catch (Exception e) {
            Logger.e(TAG, "Failed to construct session", e);
            throw new RuntimeException("QR code data is wrong: " + e.getMessage());
        }
    }

    // Returns NULL in case of error
    static KYCSession importFromJSON(String data) {

        // session_id, session_UUID, required_sources, session_status and pc_kyc_connector_url are
        // all required. A missing key, an unknown enum name or bad Base64 throws, and the method
        // returns null instead of a half-built session.
        try {

            Logger.v(TAG, "Importing KYC session from JSON");

            JSONObject json = new JSONObject(data);

            KYCSession session = new KYCSession();

            session.sessionId = json.getString(PROP_SESSION_ID);
            session.sessionUUID = json.getString(PROP_SESSION_UUID);
            session.systemId = json.has(PROP_SYSTEM_ID) ? json.getString(PROP_SYSTEM_ID) : null;

            JSONArray requiredSourcesJSONArray = json.getJSONArray(PROP_REQUIRED_SOURCES);
            for (int i = 0; i < requiredSourcesJSONArray.length(); i++) {
                // Names must match KYCMediaSourceType constants exactly; valueOf throws otherwise
                // and the whole import fails.
                session.requiredSources.add(KYCMediaSourceType.valueOf(requiredSourcesJSONArray.getString(i)));
            }

            int status = json.getInt(PROP_SESSION_STATUS);
            session.sessionStatus = SessionStatus.UNDEFINED;
            // Linear search by code. A stored 5 maps to READY_TO_CHECK, while an unknown code such
            // as 99 leaves UNDEFINED.
            for (SessionStatus value : SessionStatus.values()) {
                if (status == value.code) {
                    session.sessionStatus = value;
                }
            }

            session.pcKycConnectorUrl = json.getString(PROP_KYC_CONNECTOR_URL);

            // A stored alias wins: the public key is fetched from CryptoHelper by alias and any
            // serialized key fields are ignored. Otherwise the public key, checksum and encrypted
            // private key must all be present. The isNull check also covers an explicit JSON null.
            if (json.has(PROP_KEY_ALIAS) && !json.isNull(PROP_KEY_ALIAS)) {
                session.keyAlias = json.getString(PROP_KEY_ALIAS);
                session.publicKey = CryptoHelper.getPublicKey(session.keyAlias);
                session.privateKeyChecksum = null;
                session.encryptedPrivateKey = null;
            } else {
                session.keyAlias = null;
                // NO_WRAP matches the flag toJSON encodes with.
                session.publicKey = Base64.decode(json.getString(PROP_PUBLIC_KEY), Base64.NO_WRAP);
                session.privateKeyChecksum = json.getString(PROP_PRIVATE_KEY_CHECKSUM);
                session.encryptedPrivateKey = Base64.decode(json.getString(PROP_ENCRYPTED_PRIVATE_KEY), Base64.NO_WRAP);
            }

            // Unlike the QR constructor, this reads back the string that toJSON stored.
            if (json.has(PROP_APP_EXTRA)) {
                session.appExtra = json.getString(PROP_APP_EXTRA);
            }

            // Optional fields stay null when absent or JSON null. toJSON skips an empty verifiers
            // list, so such a list comes back as null, not empty.
            if (json.has(PROP_PRELIMINARY_VERIFIER) && !json.isNull(PROP_PRELIMINARY_VERIFIER)) {
               session.preliminaryVerifier = KYCVerifier.Name.valueOf(json.getString(PROP_PRELIMINARY_VERIFIER));
            }
            if (json.has(PROP_VERIFIERS) && !json.isNull(PROP_VERIFIERS)) {
                session.verifiers = new ArrayList<>();
                JSONArray verifiers = json.getJSONArray(PROP_VERIFIERS);
                for (int i = 0; i < verifiers.length(); i++) {
                    session.verifiers.add(KYCVerifier.Name.valueOf(verifiers.getString(i)));
                }
            }
            if (json.has(PROP_OCR_RETRIEVER) && !json.isNull(PROP_OCR_RETRIEVER)) {
                session.ocrRetriever = KYCOCRRetriever.Type.valueOf(json.getString(PROP_OCR_RETRIEVER));
            }
            return session;

        } catch (Exception e) {
            Logger.e(TAG, "Exception caught while restoring the session", e);
        }

        return null;
    }

    /**
     * List of the required media data
     *
     * @return list of media source types queried by the server
     * @see KYCMediaSourceType
     */
    public List<KYCMediaSourceType> getRequiredSources() {
        return requiredSources;
    }

    /**
     * ID of the KYC session
     *
     * @return KYC session ID
     */
    public String getSessionId() {
        return sessionId;
    }

    public SessionStatus getStatus() {
        return sessionStatus;
    }

    /**
     * ID of the mobile application
     * <p>
     * It might be {@code null}.
     *
     * @return id of the mobile application
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Returns the field itself; it is null until generateKeyPair or importFromJSON sets it.
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getPcKycConnectorUrl() {
        return pcKycConnectorUrl;
    }

    /**
     * Extra application data
     *
     * @return JSON string with extra application data, might be {@code null}
     */
    public String getAppExtra() {
        return appExtra;
    }

    /**
     * @see KYCVerifier
     */
    public List<KYCVerifier.Name> getVerifiers() {
        return verifiers;
    }

    /**
     * @see KYCVerifier
     */
    public KYCVerifier.Name getPreliminaryVerifier() {
        return preliminaryVerifier;
    }

    /**
     * @see KYCOCRRetriever
     */
    public KYCOCRRetriever.Type getOcrRetriever() {
        return ocrRetriever;
    }

    // Returns 0 on success, 3 if the key pair cannot be generated, 4 if the private key cannot be protected
    int generateKeyPair() {

        // A generator error returns before any field changes. On success there are two outcomes.
        // If raw private key bytes come back, they are encrypted and encoded here. If only an
        // alias comes back, the key stays behind that alias and the stored key fields are cleared.
        CryptoHelper.KeyPairGenerationResult keyData = CryptoHelper.generateKeyPair();
        if (keyData.errorCode != 0) {
            return KYCError.KEY_PAIR_NOT_GENERATED;
        }

        publicKey = keyData.publicKey;
        if (keyData.privateKey != null) {
            keyAlias = null;
            // Same derivation as in generateSignature; both rely on sessionUUID staying unchanged.
            byte[] derivedPassword = CryptoHelper.PBKDF2SHA256(DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8), sessionUUID.getBytes());
            encryptedPrivateKey = CryptoHelper.encryptData(derivedPassword, keyData.privateKey, true);
            if (encryptedPrivateKey == null) {
                return KYCError.CRYPTOGRAPHIC_OPERATION_FAILED;
            }
            // The checksum is taken over the encrypted bytes before encoding.
            privateKeyChecksum = CryptoHelper.getSHA256(encryptedPrivateKey);

            // If encoding fails, publicKey and privateKeyChecksum are already updated but
            // encryptedPrivateKey is null, so the session holds no usable private key.
            encryptedPrivateKey = CryptoStoreUtils.encode(encryptedPrivateKey);
            if (encryptedPrivateKey == null) {
                return KYCError.CRYPTOGRAPHIC_OPERATION_FAILED;
            }

        } else {
            keyAlias = keyData.keyAlias;
            encryptedPrivateKey = null;
            privateKeyChecksum = null;
        }

        return KYCError.OK;
    }

    /**
     * Each call uses 32 fresh random salt bytes, so salt and signature differ every time; with a
     * 16-byte challenge, 48 bytes are signed. challenge must be set first. Any exception is
     * logged, and the map keeps whatever headers were added before it, possibly none.
     */
    HashMap<String, String> getAuthHeaders() {

        HashMap<String, String> result = new HashMap<>();

        try {

            byte[] salt = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);

            // The signed layout is challenge then salt; swapping the copies changes the signed
            // bytes.
            byte[] dataToSign = new byte[challenge.length + salt.length];
            System.arraycopy(challenge, 0, dataToSign, 0, challenge.length);
            System.arraycopy(salt, 0, dataToSign, challenge.length, salt.length);

            result.put("PC-Salt", Base64.encodeToString(salt, Base64.NO_WRAP));
            result.put("PC-Signature", Base64.encodeToString(generateSignature(dataToSign), Base64.NO_WRAP));

        } catch (Exception e) {
            Logger.e(TAG, "Cannot construct headers", e);
        }

        return result;
    }

    /**
     * Signs the payload itself, with no challenge or salt, and labels it with the media source
     * type name. An exception leaves a partial or empty map.
     */
    HashMap<String, String> getAuthHeadersForData(byte[] data, KYCMediaSourceType sourceType) {

        HashMap<String, String> result = new HashMap<>();

        try {
            result.put("PC-Source-Type", sourceType.name());
            result.put("PC-Signature", Base64.encodeToString(generateSignature(data), Base64.NO_WRAP));
        } catch (Exception e) {
            Logger.e(TAG, "Cannot construct headers", e);
        }

        return result;
    }

    /**
     * Tries the alias first, then the stored encrypted key. Returns null if neither exists or if
     * decryption fails.
     */
    byte[] generateSignature(byte[] data) {

        byte[] signature = null;

        if (keyAlias != null) {

            signature = CryptoHelper.generateSignature(keyAlias, null, new PCPlainDataProvider(data));

        } else if (encryptedPrivateKey != null) {

            byte[] derivedPassword = CryptoHelper.PBKDF2SHA256(DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8), sessionUUID.getBytes());
            // Reverses generateKeyPair: CryptoStoreUtils.decode first, then decryption with the
            // re-derived key.
            byte[] decryptedPrivateKey = CryptoHelper.decryptData(derivedPassword, CryptoStoreUtils.decode(encryptedPrivateKey), true);
            if (decryptedPrivateKey == null) {
                Logger.e(TAG, "Cannot decrypt private key");
            } else {
                signature = CryptoHelper.generateSignature(null, decryptedPrivateKey, new PCPlainDataProvider(data));
            }

        } else {
            Logger.e(TAG, "Cannot find private key");
        }

        return signature;
    }

    // Serialize the saved state
    String toJSON() {

        // Writes every field that importFromJSON reads, but not challenge or challengeValidity.
        // With org.json, putting null removes the key, so a null appExtra and unused key fields
        // are simply absent. Returns null on any exception.
        JSONObject json = new JSONObject();

        try {

            JSONArray requiredSourcesJSONArray = new JSONArray();
            for (KYCMediaSourceType ms : requiredSources) {
                requiredSourcesJSONArray.put(ms.name());
            }

            json.put(PROP_SESSION_ID, sessionId);
            json.put(PROP_SESSION_UUID, sessionUUID);
            if (systemId != null) {
                json.put(PROP_SYSTEM_ID, systemId);
            }
            json.put(PROP_REQUIRED_SOURCES, requiredSourcesJSONArray);
            // Stores the explicit code, not the ordinal, to match the lookup in importFromJSON.
            json.put(PROP_SESSION_STATUS, sessionStatus.code);
            json.put(PROP_KYC_CONNECTOR_URL, pcKycConnectorUrl);
            json.put(PROP_APP_EXTRA, appExtra);
            if (keyAlias != null) {
                json.put(PROP_KEY_ALIAS, keyAlias);
                json.put(PROP_PUBLIC_KEY, null);
                json.put(PROP_PRIVATE_KEY_CHECKSUM, null);
                json.put(PROP_ENCRYPTED_PRIVATE_KEY, null);
            } else {
                json.put(PROP_KEY_ALIAS, null);
                // Without an alias, publicKey and encryptedPrivateKey must be non-null, which
                // holds after generateKeyPair succeeds through its encryption branch.
                json.put(PROP_PUBLIC_KEY, Base64.encodeToString(publicKey, Base64.NO_WRAP));
                json.put(PROP_PRIVATE_KEY_CHECKSUM, privateKeyChecksum);
                json.put(PROP_ENCRYPTED_PRIVATE_KEY, Base64.encodeToString(encryptedPrivateKey, Base64.NO_WRAP));
            }

            if (preliminaryVerifier != null) {
                json.put(PROP_PRELIMINARY_VERIFIER, preliminaryVerifier.name());
            }
            // An empty list is not written, so it is restored as null.
            if (verifiers != null && !verifiers.isEmpty()) {
                JSONArray verifiersArray = new JSONArray();
                for (KYCVerifier.Name name : verifiers) {
                    verifiersArray.put(name.name());
                }
                json.put(PROP_VERIFIERS, verifiersArray);
            }
            if (ocrRetriever != null) {
                json.put(PROP_OCR_RETRIEVER, ocrRetriever.name());
            }

            return json.toString();

        } catch (Exception e) {
            Logger.e(TAG, "Got exception while storing the session", e);
        }

        return null;
    }

    /**
     * Read-only holder of an extended status report. The package-private constructor leaves every
     * field null, and the nested classes use SerializedName to bind their fields to the JSON keys
     * shown.
     */
    @SuppressWarnings({"unused", "CharsetObjectCanBeUsed"})
    public static class ExtendedSessionStatus {
        SessionStatus sessionStatus;
        Map<String, Object> deviceInfo;
        AnalysesResults analysesResults;
        Map<String, Object> appExtra;
        String pcSystemId;
        String createdAt;
        String updatedAt;
        KYCCredentials credentials;
        VerifierStatus verifierStatus;

        public static class AnalysesResults {
            @SerializedName("verificationResults")
            Map<String, Object> verificationResults;

            @SerializedName("biometryResults")
            Map<String, Object> biometryResults;

            @SerializedName("ocrResults")
            Map<String, Object> ocrResults;

            public Map<String, Object> getBiometryResults() {
                return biometryResults;
            }

            public Map<String, Object> getOcrResults() {
                return ocrResults;
            }

            public Map<String, Object> getVerificationResults() {
                return verificationResults;
            }

            @Override
            public String toString() {
                return "AnalysesResults{" +
                        "verifierStatus=" + verificationResults +
                        ", biometryResults=" + biometryResults +
                        ", ocrResults=" + ocrResults +
                        '}';
            }
        }

        public static class VerifierStatus {
            @SerializedName("name")
            KYCVerifier.Name name;

            /**
             * Bound to the verifier_status key, not status.
             */
            @SerializedName("verifier_status")
            KYCVerifier.VerifierStatus status;

            public KYCVerifier.Name getName() {
                return name;
            }

            public KYCVerifier.VerifierStatus getStatus() {
                return status;
            }
        }

        ExtendedSessionStatus() {
            // Empty
        }

        public SessionStatus getSessionStatus() {
            return sessionStatus;
        }

        public Map<String, Object> getDeviceInfo() {
            return deviceInfo;
        }

        public AnalysesResults getAnalysesResults() {
            return analysesResults;
        }

        public Map<String, Object> getAppExtra() {
            return appExtra;
        }

        public String getPcSystemId() {
            return pcSystemId;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public VerifierStatus getVerifierStatus() {
            return verifierStatus;
        }

        public KYCCredentials getCredentials() {
            return credentials;
        }

        @Override
        public String toString() {
            return "ExtendedSessionStatus{" +
                    "sessionStatus=" + sessionStatus +
                    ", deviceInfo=" + deviceInfo +
                    ", analysesResults=" + analysesResults +
                    ", appExtra=" + appExtra +
                    ", pcSystemId='" + pcSystemId + '\'' +
                    ", createdAt='" + createdAt + '\'' +
                    ", updatedAt='" + updatedAt + '\'' +
                    ", verifier=" + verifierStatus +
                    ", analysisResults=" + analysesResults +
                    ", credentials=" + credentials +
                    '}';
        }
    }
}
