/*
 * Builds the KYC service's HTTP calls and sends them through one shared Retrofit connector,
 * turning each reply into a single success or error callback. getInstance creates the shared
 * manager and hands it a base URL and log level. init rebuilds the OkHttp client and connector
 * only when either value differs from the stored pair. Each request method maps its arguments onto
 * a KYCConnectorApi call and passes it to performRequest, which checks connectivity, enqueues the
 * call and checks the HTTP status and then the answer/result envelope. Managers must come from
 * getInstance, since connector stays null until init runs.
 */
package tech.brisavik.kyc;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tech.brisavik.sdk.v5.PCPushServiceType;

/**
 * Class responsible for making connections to server
 */
class KYCRequestsManager {
    private static final String TAG = "KYCRequestsManager";
    /**
     * All three timeouts are applied with TimeUnit.MILLISECONDS in init, so 20000 means 20 seconds
     * each for connect, read and write.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 20000;
    private static final int WRITE_TIMEOUT = 20000;

    /**
     * The one shared manager, created lazily by getInstance and never cleared in this class.
     */
    private static KYCRequestsManager instance = null;
    /**
     * Retrofit proxy built by init; it is null until the first init and is replaced whenever the
     * base URL or log level changes.
     */
    private KYCConnectorApi connector = null;
    /**
     * baseUrl and logLevel record what connector was built with, so init can tell whether a
     * rebuild is needed.
     */
    private String baseUrl;
    HttpLoggingInterceptor.Level logLevel;

    // singleton
    public static KYCRequestsManager getInstance(String baseUrl, boolean enableDebugLogs) {
        // init runs on every call, not just on first creation. The one shared instance therefore
        // follows the latest baseUrl and debug flag, and earlier holders are repointed too. Debug
        // on logs full bodies; debug off logs nothing.
        if (instance == null) {
            instance = new KYCRequestsManager();
        }

        instance.init(baseUrl, enableDebugLogs ?
                HttpLoggingInterceptor.Level.BODY :
                HttpLoggingInterceptor.Level.NONE);

        return instance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private KYCRequestsManager() {
        // do nothing
    }

    /**
     * A call with the same URL but BODY after NONE fails the check below and builds a fresh client
     * and connector, while repeating the same pair returns early.
     */
    private void init(String baseUrl, HttpLoggingInterceptor.Level logLevel) {
        // The skip needs both stored values to be non-null and equal to the new ones; the first
        // call always falls through because connector is still null.
        if (connector != null
                && this.baseUrl != null && this.baseUrl.equals(baseUrl)
                && this.logLevel != null && this.logLevel.equals(logLevel)) {
            Logger.i(TAG, "Already initialized, skipping");

            return;
        }

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(logLevel);

        // HTTP/1.1 is the only protocol offered, so this client never negotiates HTTP/2 with the
        // server.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();

        // setting up the main retrofit
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The fields are stored only after Retrofit accepted the URL, so a base URL that Retrofit
        // rejects by throwing (malformed, or a path not ending in '/') leaves the previous
        // configuration and connector in place.
        this.baseUrl = baseUrl;
        this.logLevel = logLevel;

        connector = retrofit.create(KYCConnectorApi.class);
    }

    /**
     * Besides one of success or error per request, implementers also receive upload progress
     * through the inherited transferred method.
     */
    interface ResponseCallback extends FileUploadWithBufferRequestBody.ProgressListener {
        void success(KYCResponse response);
        void error(KYCError error);
    }

    void getInfo(ResponseCallback callback) {
        Call<KYCResponse> call = connector.getInfo();
        performRequest(call, callback);
    }

    /**
     * Optional request fields are left unassigned when their source value is absent, and enum
     * choices are sent as their constant names via name().
     */
    void createSession(
            KYCSession session,
            KYCSessionParams sessionParams,
            String pushToken,
            PCPushServiceType pushServiceType,
            String applicationId,
            String deviceInfo,
            ResponseCallback callback
    ) {
        KYCRequest.SessionRequest request = new KYCRequest.SessionRequest();

        if (sessionParams.getAnalyser() != null)
            request.analyser = sessionParams.getAnalyser().name();

        if (sessionParams.getPreliminaryVerifier() != null)
            request.preliminaryVerifier = sessionParams.getPreliminaryVerifier().name();

        // An empty verifier list leaves request.verifiers unassigned instead of sending an empty
        // array; getVerifiers() must not return null here.
        if (!sessionParams.getVerifiers().isEmpty()) {
            List<String> verifierNames = new ArrayList<>();

            for (KYCVerifier.Name name : sessionParams.getVerifiers()) {
                verifierNames.add(name.name());
            }

            request.verifiers = verifierNames;
        }

        if (sessionParams.getOcrRetriever() != null) {
            request.ocrRetriever = sessionParams.getOcrRetriever().name();
        }

        // Push data is sent only when there is a token; pushServiceType then only picks the device
        // type, so HMS gives "Huawei" and anything else, null included, gives "Android".
        if (pushToken != null) {
            KYCRequest.SessionRequest.PushData pushData = new KYCRequest.SessionRequest.PushData();

            request.pushData = pushData;
            pushData.pushToken = pushToken;
            if (pushServiceType == PCPushServiceType.HMS) {
                pushData.deviceType = "Huawei";
            } else {
                pushData.deviceType = "Android";
            }

            pushData.appId = applicationId;
        }

        request.systemId = session.getSystemId();
        // NO_WRAP keeps the Base64 key on one line, without the line breaks that Base64.DEFAULT
        // would insert.
        request.publicKey = Base64.encodeToString(session.getPublicKey(), Base64.NO_WRAP);

        // When present, appExtra and deviceInfo must be JSON object text: JsonParser throws on
        // malformed text and getAsJsonObject throws IllegalStateException for non-object JSON,
        // both before any request is sent.
        if (session.appExtra != null) {
            request.appExtra = JsonParser.parseString(session.appExtra).getAsJsonObject();
        }
        if (deviceInfo != null) {
            request.deviceInfo = JsonParser.parseString(deviceInfo).getAsJsonObject();
        }

        Call<KYCResponse> call = connector.createSession(request);
        performRequest(call, callback);
    }

    /**
     * Session-scoped calls pass the caller's header map straight to the connector.
     */
    void getSessionStatus(String sessionId, HashMap<String, String> header, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getSessionStatus(sessionId, header);
        performRequest(call, callback);
    }

    void getStatusHistory(String sessionId, HashMap<String, String> header, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getStatusHistory(sessionId, header);
        performRequest(call, callback);
    }

    void getRequiredSources(String sessionId, HashMap<String, String> header, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getRequiredSources(sessionId, header);
        performRequest(call, callback);
    }

    /**
     * Sends data as a single multipart part named "file", and relays the byte counts reported by
     * the request body to callback.transferred while the upload is written.
     */
    void uploadMedia(String sessionId, HashMap<String, String> header, byte[] data, String filename, ResponseCallback callback) {
        List<MultipartBody.Part> parts = new ArrayList<>();
        FileUploadWithBufferRequestBody requestFile = new FileUploadWithBufferRequestBody(data, filename, new FileUploadWithBufferRequestBody.ProgressListener() {
            @Override
            public void transferred(long totalBytes) {
                callback.transferred(totalBytes);
            }
        });
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", filename, requestFile);
        parts.add(body);

        Call<KYCResponse> call = connector.uploadSource(sessionId, header, parts);
        performRequest(call, callback);
    }

    void getOCRResults(String sessionId, HashMap<String, String> header, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getOCRResults(sessionId, header);
        performRequest(call, callback);
    }

    void handleOCRResults(String sessionId, boolean approve, HashMap<String, String> header, ResponseCallback callback) {
        // The boolean is sent as the string "approve" or "decline".
        Call<KYCResponse> call = connector.handleOCRResults(sessionId, approve ? "approve" : "decline", header);
        performRequest(call, callback);
    }

    void getVerifiers(String sessionId, HashMap<String, String> header, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getVerifiers(sessionId, header);
        performRequest(call, callback);
    }

    void startValidation(String sessionId, KYCVerifier.Name verifier, HashMap<String, String> header, ResponseCallback callback) {
        // The verifier supplies its own endpoint string, so one connector method serves every
        // verifier.
        Call<KYCResponse> call = connector.startValidation(verifier.endpoint, sessionId, header);
        performRequest(call, callback);
    }

    void getPCUser(String sessionId, HashMap<String, String> header, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getPCKey(sessionId, header);
        performRequest(call, callback);
    }

    void declineSession(String sessionId, HashMap<String, String> header, ResponseCallback callback) {
        Call<KYCResponse> call = connector.declineSession(sessionId, header);
        performRequest(call, callback);
    }

    /**
     * Unlike the other session calls, this one sends no header map.
     */
    void getChallenge(String sessionId, ResponseCallback callback) {
        Call<KYCResponse> call = connector.getChallenge(sessionId);
        performRequest(call, callback);
    }

    /**
     * The offline case calls error synchronously on the caller's thread; otherwise enqueue runs
     * the call asynchronously and the callbacks arrive later on Retrofit's callback executor,
     * which is the main thread on Android.
     */
    void performRequest(Call<KYCResponse> call, final ResponseCallback callback) {
        if (!Utilities.isOnline()) {
            Logger.e(TAG, "No internet connection available");

            // offline
            callback.error(new KYCError(KYCError.NO_INTERNET_CONNECTION));

            return;
        }

        call.enqueue(new Callback<KYCResponse>() {
            @Override
            public void onResponse(Call<KYCResponse> call, Response<KYCResponse> response) {
                KYCResponse kycResponse;

                if (!response.isSuccessful()) {
                    // These four codes are reported as NETWORK_ERROR carrying the HTTP code,
                    // without the body being read.
                    if (response.code() == 404
                            || response.code() == 500
                            || response.code() == 503
                            || response.code() == 504
                    ) {
                        // HTTP error
                        callback.error(new KYCError(KYCError.NETWORK_ERROR, response.code(), null));

                        return;
                    }

                    // Only 400 and 401 have their error body parsed as a KYCResponse, so the
                    // server's error_code and message can reach the caller; any other non-2xx
                    // code, such as 403 or 502, ends as CANNOT_PARSE_RESPONSE.
                    if (response.code() == 400 || response.code() == 401) {
                        // we should check answer by server
                        // it can be an error to let us get more information about situation

                        if (response.errorBody() != null) {
                            try {
                                // string() consumes and closes the error body, so it can be read
                                // only once.
                                String rawResponse = response.errorBody().string();

                                Log.i(TAG, "Got raw response: " + rawResponse);

                                // Gson returns null for an empty body, which the null check below
                                // reports as CANNOT_PARSE_RESPONSE.
                                kycResponse = new Gson().fromJson(rawResponse, KYCResponse.class);
                            } catch (IOException | JsonParseException e) {
                                Logger.e(TAG, "Cannot parse response", e);

                                callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));
                                return;
                            }
                        } else {
                            Logger.e(TAG, "Error body is null");
                            callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));

                            return;
                        }

                    } else {
                        // unknown error
                        callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));

                        return;
                    }
                } else {
                    // A 2xx reply may still have a null body, which the check below handles.
                    kycResponse = response.body();
                }

                // Parsed 400/401 replies and 2xx replies share the checks from here on, so the
                // HTTP status no longer matters and only result.errorCode decides between success
                // and error.
                if (kycResponse == null) {
                    Logger.e(TAG, "Response body is null");
                    callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));

                    return;
                }

                KYCResponse.Answer answer = kycResponse.answer;
                if (answer == null) {
                    Logger.e(TAG, "Cannot find 'answer' object");
                    callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));

                    return;
                }

                KYCResponse.Answer.Result result = answer.result;
                if (result == null) {
                    Logger.e(TAG, "Cannot find 'answer' -> 'result' object");
                    callback.error(new KYCError(KYCError.CANNOT_PARSE_RESPONSE));

                    return;
                }

                // Any non-zero error_code, negative included, becomes SERVICE_ERROR; a missing
                // error_code deserializes to 0 and counts as success.
                if (result.errorCode != 0) {
                    // server reported an error
                    callback.error(new KYCError(KYCError.SERVICE_ERROR, result.errorCode, result.errorMessage));
                } else {
                    callback.success(kycResponse);
                }
            }

            @Override
            public void onFailure(Call<KYCResponse> call, Throwable t) {
                // Timeouts, unreachable hosts and a 2xx body that the Gson converter cannot parse
                // all arrive here and are wrapped with their Throwable.
                callback.error(new KYCError(t));
            }
        });
    }
}
