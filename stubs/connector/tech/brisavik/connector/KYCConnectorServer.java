// Stand-in for the KYC connector server, which can't be had here: a small HTTP server on a loopback
// port that serves every endpoint of the library's KYCConnectorApi with its own in-memory session
// bookkeeping. The external sign-in verifiers (SberID, TinkoffID, ESIA, ...) and OCR are plain
// stand-ins inside it: OCR reads a document photo's bytes as text lines "field: value".
package tech.brisavik.connector;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import tech.brisavik.sdk.v5.CryptoHelper;
import tech.brisavik.sdk.v5.PCUsersManager;

public class KYCConnectorServer {
    private static final int ERROR_BAD_SIGNATURE = 1;
    private static final int ERROR_BAD_REQUEST = 2;
    /** Seconds for which a challenge stays valid. */
    private static final int CHALLENGE_LIFETIME = 300;

    // Session status codes, as the library's KYCSession.SessionStatus numbers them.
    private static final int CREATED = 1;
    private static final int READY_TO_CHECK = 5;
    private static final int OCR_APPROVED_BY_USER = 13;
    private static final int OCR_REJECTED_BY_USER = 14;
    private static final int VERIFICATION_DECLINED_BY_USER = 16;
    private static final int PCKEY_READY = 24;

    private static final String[][] VERIFIERS = {
            {"ASTRAL_PLATFORM", "astral_platform", "false"},
            {"SBERID", "sberid", "true"},
            {"ESIA", "esia", "true"},
            {"FNS", "fns", "false"},
            {"TINKOFFID", "tinkoffid", "true"},
    };
    private static final String[] OCR_RETRIEVERS = {"BuiltInOCRRetriever", "ExternalOCRRetriever"};
    // type, required sources, preliminary only, has a preliminary stage
    private static final Object[][] ANALYSERS = {
            {"NonPreliminaryOCRAnalyser", new String[]{"PHOTO_SELFIE", "PHOTO_PASSPORT_PAGES_2_3"}, false, false},
            {"PreliminaryOCRAnalyser", new String[]{"VIDEO_LIVENESS_SMILE", "PHOTO_PASSPORT_PAGE_2", "PHOTO_PASSPORT_PAGE_3"}, false, true},
            {"PreliminaryOnlyAnalyser", new String[]{"VIDEO_LIVENESS_SCAN"}, true, true},
    };

    private static class Session {
        final String id = UUID.randomUUID().toString();
        final JsonObject request;
        final byte[] publicKey;
        final List<String> required = new ArrayList<>();
        final Map<String, byte[]> uploads = new LinkedHashMap<>();
        final JsonArray history = new JsonArray();
        final String createdAt = Instant.now().toString();
        String updatedAt;
        int status;
        byte[] challenge;
        long validity;
        JsonObject verifier;
        JsonObject credentials;

        Session(JsonObject request) {
            this.request = request;
            publicKey = Base64.getDecoder().decode(request.get("public_key").getAsString());
        }

        void moveTo(int newStatus) {
            status = newStatus;
            updatedAt = Instant.now().toString();
            JsonObject item = new JsonObject();
            item.addProperty("status", newStatus);
            // The stand-in moves a session only on the app's calls: reason 0.
            item.addProperty("reason", 0);
            item.addProperty("timestamp", updatedAt);
            history.add(item);
        }
    }

    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private KYCConnectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts serving on the loopback port given, 0 for a free one.
     */
    public static KYCConnectorServer start(int port) throws IOException {
        return new KYCConnectorServer(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            if (path.length == 1 && path[0].equals("info")) {
                send(exchange, 200, "info", info());
            } else if (path.length == 1 && path[0].equals("create_session")) {
                createSession(exchange);
            } else if (path.length == 3 && path[0].equals("verifiers") && path[2].equals("start_validation")) {
                String query = exchange.getRequestURI().getQuery();
                Session session = query == null ? null : sessions.get(query.replace("session_id=", ""));
                if (session == null) {
                    sendError(exchange, 404, ERROR_BAD_REQUEST, "Unknown session");
                } else if (signedWithChallenge(exchange, session)) {
                    startValidation(exchange, session, path[1]);
                }
            } else {
                Session session = path.length >= 2 ? sessions.get(path[0]) : null;
                if (session == null) {
                    sendError(exchange, 404, ERROR_BAD_REQUEST, "Unknown session or call");
                } else if (path[1].equals("get_challenge")) {
                    session.challenge = new byte[32];
                    random.nextBytes(session.challenge);
                    session.validity = Instant.now().getEpochSecond() + CHALLENGE_LIFETIME;
                    JsonObject challenge = new JsonObject();
                    challenge.addProperty("challenge", Base64.getEncoder().encodeToString(session.challenge));
                    challenge.addProperty("validity", session.validity);
                    send(exchange, 200, "challenge", challenge);
                } else if (path[1].equals("upload_source")) {
                    uploadSource(exchange, session);
                } else if (signedWithChallenge(exchange, session)) {
                    sessionCall(exchange, session, path);
                }
            }
        } catch (Exception e) {
            sendError(exchange, 500, ERROR_BAD_REQUEST, String.valueOf(e));
        }
    }

    private JsonObject info() {
        JsonObject info = new JsonObject();
        JsonArray verifiers = new JsonArray();
        for (String[] verifier : VERIFIERS) {
            JsonObject item = new JsonObject();
            item.addProperty("name", verifier[0]);
            item.addProperty("preliminary_ready", Boolean.parseBoolean(verifier[2]));
            verifiers.add(item);
        }
        info.add("available_verifiers", verifiers);
        JsonArray retrievers = new JsonArray();
        for (String type : OCR_RETRIEVERS) {
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            retrievers.add(item);
        }
        info.add("available_ocr_retrievers", retrievers);
        JsonArray analysers = new JsonArray();
        for (Object[] analyser : ANALYSERS) {
            JsonObject item = new JsonObject();
            item.addProperty("type", (String) analyser[0]);
            item.add("required_sources", GSON.toJsonTree(analyser[1]));
            item.addProperty("preliminary_only", (Boolean) analyser[2]);
            item.addProperty("preliminary_stage", (Boolean) analyser[3]);
            analysers.add(item);
        }
        info.add("available_analysers", analysers);
        return info;
    }

    private void createSession(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        Object[] analyser = null;
        for (Object[] candidate : ANALYSERS) {
            if (request.has("analyser") && candidate[0].equals(request.get("analyser").getAsString())) {
                analyser = candidate;
            }
        }
        if (analyser == null || !request.has("public_key")) {
            sendError(exchange, 400, ERROR_BAD_REQUEST, "An analyser and a public key are required");
            return;
        }
        Session session = new Session(request);
        session.required.addAll(List.of((String[]) analyser[1]));
        session.moveTo(CREATED);
        sessions.put(session.id, session);

        JsonObject created = new JsonObject();
        created.addProperty("kyc_session_id", session.id);
        created.add("required_sources", GSON.toJsonTree(session.required));
        for (String key : new String[]{"verifiers", "preliminary_verifier", "ocr_retriever"}) {
            if (request.has(key)) {
                created.add(key, request.get(key));
            }
        }
        send(exchange, 200, "session_created", created);
    }

    private void uploadSource(HttpExchange exchange, Session session) throws Exception {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), 0) + 4;
        byte[] file = Arrays.copyOfRange(body, start, indexOf(body, delimiter, start));

        if (!verifies(session, file, exchange.getRequestHeaders().getFirst("PC-Signature"))) {
            sendError(exchange, 401, ERROR_BAD_SIGNATURE, "The signature does not verify");
            return;
        }
        String sourceType = exchange.getRequestHeaders().getFirst("PC-Source-Type");
        if (!session.required.remove(sourceType)) {
            sendError(exchange, 400, ERROR_BAD_REQUEST, "Source " + sourceType + " is not required");
            return;
        }
        session.uploads.put(sourceType, file);
        if (session.required.isEmpty()) {
            session.moveTo(READY_TO_CHECK);
        }
        send(exchange, 200, null, null);
    }

    private void startValidation(HttpExchange exchange, Session session, String endpoint) throws IOException {
        String name = null;
        for (String[] verifier : VERIFIERS) {
            if (verifier[1].equals(endpoint)) {
                name = verifier[0];
            }
        }
        if (name == null || !(session.request.has("verifiers") && session.request.get("verifiers").getAsJsonArray().contains(GSON.toJsonTree(name))
                || session.request.has("preliminary_verifier") && session.request.get("preliminary_verifier").getAsString().equals(name))) {
            sendError(exchange, 400, ERROR_BAD_REQUEST, "Verifier " + endpoint + " is not one of the session's");
            return;
        }
        session.verifier = new JsonObject();
        session.verifier.addProperty("name", name);
        session.verifier.addProperty("verifier_status", "VERIFICATION_STARTED");

        // The sign-in services are not rebuilt: the credentials only point at where they would be.
        JsonObject content = new JsonObject();
        String state = UUID.randomUUID().toString();
        String callback = getUrl() + "verifiers/" + endpoint + "/callback";
        switch (name) {
            case "TINKOFFID":
                content.addProperty("clientId", "kyc-connector");
                content.addProperty("redirectUri", callback);
                content.addProperty("state", state);
                break;
            case "SBERID":
                content.addProperty("clientId", "kyc-connector");
                content.addProperty("redirectUrl", callback);
                content.addProperty("state", state);
                content.addProperty("nonce", UUID.randomUUID().toString());
                content.addProperty("codeChallenge", CryptoHelper.getSHA256(state.getBytes(StandardCharsets.UTF_8)));
                content.addProperty("codeChallengeMethod", "S256");
                break;
            case "ESIA":
                content.addProperty("url", getUrl() + "verifiers/esia/authorize?state=" + state + "&redirect_uri=" + callback);
                break;
            default:
                content = null;
        }
        if (content != null) {
            session.credentials = new JsonObject();
            session.credentials.add("content", content);
            session.credentials.addProperty("credentials_type", name);
        }
        send(exchange, 200, null, null);
    }

    private void sessionCall(HttpExchange exchange, Session session, String[] path) throws IOException {
        switch (path[1]) {
            case "get_required_sources":
                send(exchange, 200, "required_sources", GSON.toJsonTree(session.required));
                return;
            case "get_ocr_results": {
                JsonObject results = new JsonObject();
                results.add("field_texts", ocr(session));
                send(exchange, 200, "ocrResults", results);
                return;
            }
            case "user_ocr_decision":
                session.moveTo(path.length > 2 && path[2].equals("approve") ? OCR_APPROVED_BY_USER : OCR_REJECTED_BY_USER);
                send(exchange, 200, null, null);
                return;
            case "get_verifiers": {
                JsonArray verifiers = new JsonArray();
                if (session.request.has("verifiers")) {
                    verifiers.addAll(session.request.get("verifiers").getAsJsonArray());
                }
                send(exchange, 200, "verifiers", verifiers);
                return;
            }
            case "get_session_status":
                send(exchange, 200, "session_status", status(session));
                return;
            case "get_status_history":
                send(exchange, 200, "status_history", session.history);
                return;
            case "get_pckey":
                send(exchange, 200, "pc_key", pcKey(session));
                session.moveTo(PCKEY_READY);
                return;
            case "verification_declined":
                session.moveTo(VERIFICATION_DECLINED_BY_USER);
                send(exchange, 200, null, null);
                return;
            default:
                sendError(exchange, 404, ERROR_BAD_REQUEST, "Unknown call " + path[1]);
        }
    }

    /**
     * The OCR stand-in: each uploaded passport photo read as UTF-8 lines "field: value".
     */
    private JsonObject ocr(Session session) {
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, byte[]> upload : session.uploads.entrySet()) {
            if (upload.getKey().startsWith("PHOTO_PASSPORT")) {
                for (String line : new String(upload.getValue(), StandardCharsets.UTF_8).split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        fields.addProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
        }
        return fields;
    }

    private JsonObject status(Session session) {
        JsonObject status = new JsonObject();
        status.addProperty("status", session.status);
        status.add("pc_system_id", session.request.get("system_id"));
        status.addProperty("created_at", session.createdAt);
        status.addProperty("updated_at", session.updatedAt);
        status.add("app_extra", session.request.get("app_extra"));
        status.add("device_info", session.request.get("device_info"));
        status.add("credentials", session.credentials);
        status.add("verifier", session.verifier);

        JsonObject results = new JsonObject();
        JsonObject verification = new JsonObject();
        if (session.verifier != null) {
            verification.add(session.verifier.get("name").getAsString(), session.verifier.get("verifier_status"));
        }
        results.add("verificationResults", verification);
        JsonObject biometry = new JsonObject();
        for (Map.Entry<String, byte[]> upload : session.uploads.entrySet()) {
            if (!upload.getKey().startsWith("PHOTO_PASSPORT")) {
                biometry.addProperty(upload.getKey(), upload.getValue().length + " bytes received");
            }
        }
        results.add("biometryResults", biometry);
        results.add("ocrResults", ocr(session));
        status.add("analyses_results", results);
        return status;
    }

    /**
     * A new key for the user, its private key wrapped under the session id as activation code.
     */
    private JsonObject pcKey(Session session) {
        CryptoHelper.KeyPairGenerationResult pair = CryptoHelper.generateKeyPair();
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        byte[] wrappingKey = CryptoHelper.PBKDF2SHA256(session.id.getBytes(StandardCharsets.UTF_8), salt);
        JsonObject key = new JsonObject();
        key.addProperty(PCUsersManager.USER_ID, "kyc-" + session.id);
        key.addProperty(PCUsersManager.PUBLIC_KEY, Base64.getEncoder().encodeToString(pair.publicKey));
        key.addProperty(PCUsersManager.SALT, Base64.getEncoder().encodeToString(salt));
        key.addProperty(PCUsersManager.ENCRYPTED_PRIVATE_KEY,
                Base64.getEncoder().encodeToString(CryptoHelper.encryptData(wrappingKey, pair.privateKey, true)));
        return key;
    }

    /**
     * Checks PC-Signature over the session's current challenge followed by PC-Salt, and answers
     * 401 when it doesn't verify.
     */
    private boolean signedWithChallenge(HttpExchange exchange, Session session) throws IOException {
        String salt = exchange.getRequestHeaders().getFirst("PC-Salt");
        if (session.challenge != null && salt != null && session.validity >= Instant.now().getEpochSecond()) {
            byte[] saltBytes = Base64.getDecoder().decode(salt);
            byte[] signed = new byte[session.challenge.length + saltBytes.length];
            System.arraycopy(session.challenge, 0, signed, 0, session.challenge.length);
            System.arraycopy(saltBytes, 0, signed, session.challenge.length, saltBytes.length);
            if (verifies(session, signed, exchange.getRequestHeaders().getFirst("PC-Signature"))) {
                return true;
            }
        }
        sendError(exchange, 401, ERROR_BAD_SIGNATURE, "The signature does not verify");
        return false;
    }

    private static boolean verifies(Session session, byte[] data, String signatureText) {
        try {
            Signature signature = Signature.getInstance(CryptoHelper.SIGNATURE_ALGORITHM);
            signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(session.publicKey)));
            signature.update(data);
            return signatureText != null && signature.verify(Base64.getDecoder().decode(signatureText));
        } catch (Exception e) {
            return false;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static void sendError(HttpExchange exchange, int httpCode, int errorCode, String message) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", errorCode);
        result.addProperty("error_message", message);
        send(exchange, httpCode, result, null, null);
    }

    private static void send(HttpExchange exchange, int httpCode, String key, JsonElement value) throws IOException {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", 0);
        send(exchange, httpCode, result, key, value);
    }

    private static void send(HttpExchange exchange, int httpCode, JsonObject result, String key, JsonElement value) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        if (key != null) {
            answer.add(key, value);
        }
        JsonObject response = new JsonObject();
        response.add("answer", answer);
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(httpCode, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
