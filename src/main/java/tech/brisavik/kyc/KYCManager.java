/*
 * Runs a client-side identity-verification (KYC) session against a connector service and keeps
 * sessions on the device between app runs. Every public operation except getKYCInfo goes through
 * getChallenge first. getChallenge checks that the session has an id and fetches or reuses a
 * time-limited challenge that is kept on the KYCSession object. The authenticated request then
 * runs, its response is checked and turned into typed values, and the result or a KYCError is
 * passed to the caller's callback. startSession, getSessionStatus, getRequiredSources and the OCR
 * approve and decline calls also write the updated session as JSON into private SharedPreferences,
 * keyed by session id, for listSessions to read back later.
 */
package tech.brisavik.kyc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.DeviceInfo;
import tech.brisavik.sdk.v5.PCPushServiceType;
import tech.brisavik.sdk.v5.PCUser;
import tech.brisavik.sdk.v5.PCUsersManager;

public class KYCManager {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "PCKYCManager";
    /**
     * Name of the SharedPreferences file that holds one JSON string per session id; storeSession,
     * deleteSession, listSessions and deleteAllRestoredSessions all open this same file.
     */
    private static final String PREFS_STORAGE_NAME = "prefs_kyc_sessions";
    /**
     * Cap on the number of entries in the session store; storeSession refuses to write once the
     * file already holds this many keys.
     */
    private static final int SESSIONS_MAX_COUNT = 1024;
    /**
     * Safety margin in milliseconds that getChallenge adds to the current time, so a challenge
     * about to expire within 15 seconds is fetched again instead of reused.
     */
    private static final int CHALLENGE_VALIDITY_ALLOWANCE = 15000;

    /**
     * Base of every callback below: each operation sends request, parsing and validation failures
     * through error as a KYCError.
     */
    public interface ErrorCallback {
        void error(KYCError error);
    }

    /**
     * Most operations hand the KYCSession back through this callback, so the caller gets the
     * object updated with server data and challenge state.
     */
    public interface SessionCallback extends ErrorCallback {
        void success(KYCSession session);
    }

    public interface OCRResultsCallback extends ErrorCallback {
        void success(KYCSession session, Map<String, String> imageResults);
    }

    public interface VerifiersListCallback extends ErrorCallback {
        void success(KYCSession session, List<KYCVerifier.Name> verifiers);
    }

    public interface StartVerificationCallback extends ErrorCallback {
        void success();
    }

    public interface GetPCUserCallback extends ErrorCallback {
        void success(KYCSession session, PCUser pcUser);
    }

    public interface StatusHistoryCallback extends ErrorCallback {
        void success(KYCSession session, KYCSessionHistoryItem[] history);
    }

    /**
     * Optional progress extension: uploadMedia and uploadAllMedia check for this type at run time,
     * so a plain SessionCallback also works and just gets no progress events.
     */
    public interface UploadMediaCallback extends SessionCallback {
        void onSomeDataUploaded(KYCMediaSourceType type, long bytesUploaded, long bytesTotal);
    }

    public interface KYCInfoCallback extends ErrorCallback {
        void success(KYCInfo kycInfo);
    }

    public interface SessionStatusCallback extends ErrorCallback {
        void success(KYCSession session, KYCSession.ExtendedSessionStatus status);
    }

    /**
     * Needs no session or challenge; it only queries the connector at the given URL and fails with
     * UNEXPECTED_RESPONSE_FORMAT when the answer has no info object.
     */
    public static void getKYCInfo(String connectorUrl, final KYCInfoCallback callback) {
        KYCRequestsManager requestsManager = KYCRequestsManager.getInstance(connectorUrl, true);
        requestsManager.getInfo(new KYCRequestsManager.ResponseCallback() {
            @Override
            public void success(KYCResponse response) {
                KYCInfo info = response.answer.kycInfo;
                if (info == null) {
                    callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                    return;
                }
                Logger.i(TAG, "Acquired info: " + info);
                callback.success(info);
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Builds a session from serialized public session data. If the KYCSession constructor throws
     * for any reason, the caller gets INVALID_SESSION_DATA and no request is sent; otherwise the
     * private startSession does key generation and registration.
     */
    public static void startSession(String publicSessionData,
                                    KYCSessionParams sessionParams,
                                    String pushNotificationId,
                                    PCPushServiceType pushNotificationType,
                                    final SessionCallback callback) {
        KYCSession session;
        try {
            session = new KYCSession(publicSessionData);
        } catch (Exception e) {
            Logger.e(TAG, "Caught exception while constructing session data", e);
            callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
            return;
        }
        startSession(session, sessionParams, pushNotificationId, pushNotificationType, callback);
    }

    /**
     * Same as the other overload, but the session is built from a connector URL, system id and app
     * extra string instead of serialized data. Constructor failures become INVALID_SESSION_DATA.
     */
    public static void startSession(String pcKYCConnectorUrl, String pcSystemId, String appExtra,
                                    KYCSessionParams sessionParams,
                                    String pushNotificationId,
                                    PCPushServiceType pushNotificationType,
                                    final SessionCallback callback) {
        KYCSession session;
        try {
            session = new KYCSession(pcKYCConnectorUrl, pcSystemId, appExtra);
        } catch (Exception e) {
            Logger.e(TAG, "Caught exception while constructing session data", e);
            callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
            return;
        }
        startSession(session, sessionParams, pushNotificationId, pushNotificationType, callback);
    }

    /**
     * Fetches the server-side status after getting a valid challenge. It maps the numeric status
     * to a SessionStatus, copies the reply into an ExtendedSessionStatus, and stores the updated
     * session before calling back.
     */
    public static void getSessionStatus(KYCSession session, final SessionStatusCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getSessionStatus(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        KYCResponse.StatusResponse data = response.answer.statusResponse;
                        if (data == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }

                        // Linear search over the enum by numeric code. Unlike getStatusHistory, an
                        // unknown code here makes the whole call fail instead of falling back to
                        // UNDEFINED.
                        KYCSession.SessionStatus status = null;
                        for (KYCSession.SessionStatus st : KYCSession.SessionStatus.values()) {
                            if (st.code == data.status) {
                                status = st;
                                break;
                            }
                        }
                        if (status == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }

                        // The status is changed on the caller's session object itself, so this is
                        // shared state: storeSession below persists it and later calls see it.
                        session.sessionStatus = status;

                        KYCSession.ExtendedSessionStatus extendedStatus = new KYCSession.ExtendedSessionStatus();
                        extendedStatus.sessionStatus = status;
                        extendedStatus.createdAt = data.createdAt;
                        extendedStatus.updatedAt = data.updatedAt;
                        // Optional fields are copied only when present, so a missing analyses
                        // result or device info leaves whatever default ExtendedSessionStatus
                        // starts with.
                        if (data.analysesResults != null) extendedStatus.analysesResults = data.analysesResults;
                        extendedStatus.appExtra = data.appExtra;
                        if (data.deviceInfo != null) extendedStatus.deviceInfo = data.deviceInfo;
                        extendedStatus.pcSystemId = data.pcSystemId;
                        extendedStatus.verifierStatus = data.verifierStatus;
                        // Credentials are kept only when the object, its type and its content are
                        // all non-null; a partly filled credential is dropped instead of passed
                        // on.
                        if (data.credentials != null && data.credentials.type != null && data.credentials.content != null) extendedStatus.credentials = data.credentials;

                        // A failed store (store full or JSON export failed) is only logged; the
                        // caller still gets success with the fresh status.
                        boolean renewed = storeSession(session);
                        Logger.i(TAG, "Session is renewed in storage: " + renewed);

                        callback.success(session, extendedStatus);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Gets the list of past status changes. Each entry becomes a KYCSessionHistoryItem in the same
     * order the server sent it; an empty list yields an empty array, not an error.
     */
    public static void getStatusHistory(final KYCSession session, final StatusHistoryCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getStatusHistory(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        List<KYCResponse.StatusHistoryItemResponse> data = response.answer.statusHistoryItemsResponse;
                        if (data == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }
                        KYCSessionHistoryItem[] history = new KYCSessionHistoryItem[data.size()];
                        for (int i = 0; i < history.length; ++i) {
                            KYCResponse.StatusHistoryItemResponse dataItem = data.get(i);

                            // Unknown status codes in history entries fall back to UNDEFINED, so
                            // one unfamiliar code does not discard the whole history.
                            KYCSession.SessionStatus status = KYCSession.SessionStatus.UNDEFINED;
                            for (KYCSession.SessionStatus s : KYCSession.SessionStatus.values())
                                if (s.code == dataItem.status) {
                                    status = s;
                                    break;
                                }

                            history[i] = new KYCSessionHistoryItem(dataItem.reason, status, dataItem.time);
                        }
                        Logger.i(TAG, "Got history of " + history.length + " statuses");
                        callback.success(session, history);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Asks the server which media sources must be uploaded and saves them as the session's
     * requiredSources, which uploadMedia checks before any upload.
     */
    public static void getRequiredSources(KYCSession session, final SessionCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getRequiredSources(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        List<String> data = response.answer.requiredSourcesResponse;
                        if (data == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }

                        // Names that are not constants of KYCMediaSourceType are logged and
                        // skipped, so the stored list can be shorter than the server's reply.
                        List<KYCMediaSourceType> sourcesArray = new ArrayList<>();
                        for (String sourceString : data) {
                            try {
                                sourcesArray.add(KYCMediaSourceType.valueOf(sourceString));
                            } catch (Exception e) {
                                Logger.e(TAG, "Invalid source " + sourceString, e);
                            }
                        }

                        // The new list replaces the previous one completely, and is then persisted
                        // together with the rest of the session.
                        session.requiredSources = sourcesArray;

                        boolean renewed = storeSession(session);
                        Logger.i(TAG, "Session is renewed in storage: " + renewed);

                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Uploads one media item. The type must already be in session.requiredSources, as set by
     * startSession or getRequiredSources; otherwise the call fails with
     * INAPPROPRIATE_DATA_TO_UPLOAD before any network request.
     */
    public static void uploadMedia(KYCSession session, final byte[] data,
                                   final String fileExtension, final KYCMediaSourceType type,
                                   final SessionCallback callback) {
        if (!session.requiredSources.contains(type)) {
            callback.error(new KYCError(KYCError.INAPPROPRIATE_DATA_TO_UPLOAD));
            return;
        }
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                // The file name is the type name, an underscore and a random UUID, plus an
                // extension. A given extension is appended as-is, so it must include its dot. With
                // no extension, the two video liveness types get ".mp4" and every other type
                // ".jpg". For example, VIDEO_LIVENESS_SMILE with null gives
                // "VIDEO_LIVENESS_SMILE_<uuid>.mp4".
                String fileName = type.name() + '_' + UUID.randomUUID().toString();
                if (fileExtension != null)
                    fileName += fileExtension;
                else if (type == KYCMediaSourceType.VIDEO_LIVENESS_SMILE || type == KYCMediaSourceType.VIDEO_LIVENESS_SCAN)
                    fileName += ".mp4";
                else
                    fileName += ".jpg";

                // Upload uses the header variant that takes the payload and type, unlike the other
                // requests that use getAuthHeaders.
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, false).uploadMedia(session.sessionId, session.getAuthHeadersForData(data, type), data, fileName, new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        Logger.i(TAG, "Uploaded " + type + " (" + data.length + " bytes)");
                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }

                    // Progress is reported as bytes sent so far against the full array length, so
                    // bytesTotal stays equal to data.length during one upload.
                    @Override
                    public void transferred(long totalBytes) {
                        if (callback instanceof UploadMediaCallback)
                            ((UploadMediaCallback) callback).onSomeDataUploaded(type, totalBytes, data.length);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Reads the whole stream into memory with Utilities, then uses the byte-array overload, so the
     * same required-source check and naming rules apply.
     */
    public static void uploadMedia(final KYCSession session, final InputStream data,
                                   final String fileExtension, final KYCMediaSourceType type,
                                   final SessionCallback callback) {
        uploadMedia(session, Utilities.readInputStreamToByteArray(data), fileExtension, type, callback);
    }

    /**
     * Takes the extension from the last dot of the file name, dot included; for example
     * "selfie.png" gives ".png". A name without a dot passes null.
     */
    public static void uploadMedia(final KYCSession session, final File data,
                                   final KYCMediaSourceType type,
                                   final SessionCallback callback) {
        // Files without an extension fall back to the default extension for the media type
        int dotIndex = data.getName().lastIndexOf('.');
        uploadMedia(session, Utilities.readFileToByteArray(data), dotIndex >= 0 ? data.getName().substring(dotIndex) : null, type, callback);
    }

    /**
     * Uploads the map's files one at a time. Each success starts the next upload from the
     * callback, so the uploads never overlap. The caller's map is changed: every started entry is
     * removed. After an error, only the entries not yet started remain in it.
     */
    public static void uploadAllMedia(final KYCSession session, final HashMap<KYCMediaSourceType, File> data, final SessionCallback callback) {
        Logger.i(TAG, "Uploading " + data.size() + " elements");
        Iterator<KYCMediaSourceType> iterator = data.keySet().iterator();
        if (iterator.hasNext()) {
            final KYCMediaSourceType type = iterator.next();
            // Removing the entry before uploading makes the next recursive call pick a different
            // key, and ends the loop once the map is empty.
            final File file = data.remove(type);
            Logger.i(TAG, "Uploading data of type " + type);
            uploadMedia(session, file, type, new UploadMediaCallback() {
                @Override
                public void success(final KYCSession kycSession) {
                    Logger.i(TAG, "Data of type " + type + " was uploaded");
                    // The recursion continues with the session the upload returned, which carries
                    // any challenge refreshed during that upload.
                    uploadAllMedia(kycSession, data, callback);
                }

                @Override
                public void error(KYCError error) {
                    callback.error(error);
                }

                @Override
                public void onSomeDataUploaded(KYCMediaSourceType uploadedType, long bytesUploaded, long bytesTotal) {
                    if (callback instanceof UploadMediaCallback)
                        ((UploadMediaCallback) callback).onSomeDataUploaded(uploadedType, bytesUploaded, bytesTotal);
                }
            });
        } else {
            // Reached once the map is empty, including when it was empty from the start, in which
            // case success comes at once without any request.
            callback.success(session);
        }
    }

    /**
     * Gets text read from the uploaded images as a string map. A missing results object or a
     * missing map inside it both give UNEXPECTED_RESPONSE_FORMAT.
     */
    public static void getOCRResults(final KYCSession session, final OCRResultsCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getOCRResults(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        KYCResponse.Answer.OCRResults ocrResults = response.answer.ocrResults;
                        if (ocrResults == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }
                        Map<String, String> results = ocrResults.results;
                        if (results == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }
                        callback.success(session, results);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Approve and decline share handleOCRResults and differ only in the boolean sent to the
     * server.
     */
    public static void approveOCRResults(KYCSession session, final SessionCallback callback) {
        handleOCRResults(session, callback, true);
    }

    public static void declineOCRResults(KYCSession session, final SessionCallback callback) {
        handleOCRResults(session, callback, false);
    }

    /**
     * Lists the verifiers the server offers. Names that are not KYCVerifier.Name constants are
     * logged and left out, and nothing is written to storage.
     */
    public static void getVerifiers(final KYCSession session, final VerifiersListCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getVerifiers(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        List<String> data = response.answer.verifiers;
                        if (data == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }
                        List<KYCVerifier.Name> verifiers = new ArrayList<>();
                        for (String verifierStr : data) {
                            try {
                                verifiers.add(KYCVerifier.Name.valueOf(verifierStr));
                            } catch (Exception e) {
                                Logger.e(TAG, "Cannot get verifier from " + verifierStr);
                            }
                        }
                        callback.success(session, verifiers);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Asks the server to start validation with the chosen verifier. Success carries no data and
     * the session is not stored.
     */
    public static void startVerification(KYCSession session,
                                         final KYCVerifier.Name verifier,
                                         final StartVerificationCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).startValidation(session.sessionId, verifier, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        callback.success();
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Gets a key description from the server and turns it into an activated PCUser. The map is
     * turned into a JSON string, imported through PCUsersManager, then activated with the session
     * id.
     */
    public static void getPCUser(KYCSession session, final GetPCUserCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getPCUser(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        Map<String, Object> data = response.answer.pcKey;
                        if (data == null) {
                            callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                            return;
                        }
                        try {
                            // Any exception from JSON building, import or activation is caught
                            // below and wrapped in a KYCError, so the callback gets it instead of
                            // the response thread.
                            String dataStr = new JSONObject(data).toString();

                            Logger.i(TAG, "Extracted key info");
                            PCUser user = PCUsersManager.importUser(dataStr);

                            if (user == null) {
                                Logger.e(TAG, "Cannot import PCUser");
                                callback.error(new KYCError(KYCError.CANNOT_IMPORT_PCUSER));
                                return;
                            }

                            // Activation must return 0; any other code is reported as
                            // CANNOT_IMPORT_PCUSER even though the import itself worked.
                            int activateResult = PCUsersManager.activate(user, session.sessionId);
                            Logger.i(TAG, "Activated user with result: " + activateResult);
                            if (activateResult != 0) {
                                callback.error(new KYCError(KYCError.CANNOT_IMPORT_PCUSER));
                                return;
                            }

                            callback.success(session, user);
                        } catch (Exception e) {
                            callback.error(new KYCError(e));
                        }
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Tells the server the user declined the session. After a success the status is set locally.
     */
    public static void declineSession(final KYCSession session, final SessionCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).declineSession(session.sessionId, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        // Only the in-memory status changes here; this method does not call
                        // storeSession.
                        session.sessionStatus = KYCSession.SessionStatus.VERIFICATION_DECLINED_BY_USER;
                        Logger.i(TAG, "Session was declined");
                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Writes the session's JSON under its session id and returns whether it did. False means the
     * store already holds SESSIONS_MAX_COUNT entries or toJSON returned null.
     */
    public static boolean storeSession(KYCSession session) {
        SharedPreferences sharedPreferences = KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        // The count includes every stored key, so once 1024 entries exist this returns false even
        // for a session id that is already in the file.
        if (sharedPreferences.getAll().size() >= SESSIONS_MAX_COUNT) {
            Logger.e(TAG, "The limit of sessions to be stored exceeded");
            return false;
        }
        String data = session.toJSON();
        if (data == null) {
            Logger.e(TAG, "Cannot export session data to be stored");
            return false;
        }
        // apply() writes asynchronously, so true means the write was queued in SharedPreferences,
        // not that it has reached disk.
        sharedPreferences.edit().putString(session.sessionId, data).apply();
        return true;
    }

    /**
     * Removes the stored entry and clears the key material, id and status on the object. Because
     * sessionId becomes null, any later operation on this session fails in getChallenge with
     * INVALID_SESSION_DATA. Exceptions are logged, not thrown.
     */
    public static void deleteSession(KYCSession session) {
        try {
            SharedPreferences sharedPreferences = KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().remove(session.sessionId).apply();
            session.encryptedPrivateKey = null;
            session.publicKey = null;
            session.sessionId = null;
            session.privateKeyChecksum = null;
            session.sessionStatus = KYCSession.SessionStatus.UNDEFINED;
        } catch (Exception e) {
            Logger.e(TAG, "Caught exception while closing the session", e);
        }
    }

    /**
     * Rebuilds every stored session from its JSON. Entries that importFromJSON cannot turn into a
     * session are skipped. An exception stops the loop but still returns the sessions read so far.
     */
    public static List<KYCSession> listSessions() {
        List<KYCSession> restoredSessions = new ArrayList<>();
        SharedPreferences sharedPreferences = KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        try {
            Set<String> sessionIds = sharedPreferences.getAll().keySet();
            for (String sessionId : sessionIds) {
                // The "{}" default is only used if a key disappears between getAll and this read.
                String dataStr = sharedPreferences.getString(sessionId, "{}");
                KYCSession restoredSession = KYCSession.importFromJSON(dataStr);
                if (restoredSession != null) restoredSessions.add(restoredSession);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught while restoring the sessions", e);
        }
        return restoredSessions;
    }

    /**
     * Clears the whole session store at once; KYCSession objects already in memory are left as
     * they are.
     */
    public static void deleteAllRestoredSessions() {
        SharedPreferences sharedPreferences = KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Shared end of both public startSession overloads. It generates the session key pair,
     * registers the session with package name and device info, applies the server's reply to the
     * session, stores it, and reports success.
     */
    private static void startSession(final KYCSession session, KYCSessionParams sessionParams, final String pushNotificationId, final PCPushServiceType pushNotificationType, final SessionCallback callback) {
        // Key generation must return KYCError.OK before anything is sent; any other code is given
        // to the caller as the error and no request is made.
        int resultCode = session.generateKeyPair();
        Logger.i(TAG, "Generated key pair with result: " + resultCode);
        if (resultCode != KYCError.OK) {
            callback.error(new KYCError(resultCode));
            return;
        }
        KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).createSession(session, sessionParams, pushNotificationId, pushNotificationType, KYC.getInstance().getPCSDK().getContext().getPackageName(), DeviceInfo.getFullDeviceInfo(), new KYCRequestsManager.ResponseCallback() {
            @Override
            public void success(KYCResponse response) {
                KYCResponse.SessionResponse sessionResponse = response.answer.sessionResponse;
                if (sessionResponse == null) {
                    callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                    return;
                }

                String sessionId = sessionResponse.sessionId;
                if (sessionId == null) {
                    callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                    return;
                }

                // The id is set before the optional fields are parsed, so if a later field fails,
                // the caller's object already has a session id even though the callback gets an
                // error.
                session.sessionId = sessionId;
                if (sessionResponse.requiredSources != null) {
                    session.requiredSources = sessionResponse.requiredSources;
                } else {
                    session.requiredSources = new ArrayList<>();
                }
                // An unknown OCR retriever or preliminary verifier name fails the whole start with
                // INVALID_SESSION_DATA. A null value just clears the field.
                if (sessionResponse.ocrRetriever != null) {
                    try {
                        session.ocrRetriever = KYCOCRRetriever.Type.valueOf(sessionResponse.ocrRetriever);
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG, "Cannot define OCR retriever from " + sessionResponse.ocrRetriever, e);
                        callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
                        return;
                    }
                } else session.ocrRetriever = null;
                if (sessionResponse.preliminaryVerifier != null) {
                    try {
                        session.preliminaryVerifier = KYCVerifier.Name.valueOf(sessionResponse.preliminaryVerifier);
                    } catch (IllegalArgumentException e) {
                        Logger.e(TAG, "Cannot define preliminary verifier from " + sessionResponse.preliminaryVerifier, e);
                        callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
                        return;
                    }
                } else session.preliminaryVerifier = null;

                // Unlike the two fields above, unknown verifier names are only logged at warning
                // level and skipped. A null list leaves verifiers null, not empty.
                if (sessionResponse.verifiers != null) {
                    session.verifiers = new ArrayList<>();
                    for (String str : sessionResponse.verifiers)
                        try {
                            session.verifiers.add(KYCVerifier.Name.valueOf(str));
                        } catch (IllegalArgumentException e) {
                            Logger.w(TAG, "Cannot define verifier from " + str, e);
                        }
                } else session.verifiers = null;

                // The new session is persisted so listSessions can find it; a failed store is only
                // logged and the start still succeeds.
                boolean storeSuccess = storeSession(session);
                Logger.i(TAG, "Session is renewed in storage: " + storeSuccess);

                callback.success(session);
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Sends the approve or decline decision, then stores the session before calling back. The
     * stored copy includes any challenge that getChallenge may have refreshed.
     */
    private static void handleOCRResults(KYCSession session, final SessionCallback callback, final boolean approve) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).handleOCRResults(session.sessionId, approve, session.getAuthHeaders(), new KYCRequestsManager.ResponseCallback() {
                    @Override
                    public void success(KYCResponse response) {
                        Logger.i(TAG, "Successfully " + (approve ? "approved" : "declined") + " OCR results");
                        boolean storeSuccess = storeSession(session);
                        Logger.i(TAG, "Session is renewed in storage: " + storeSuccess);
                        callback.success(session);
                    }

                    @Override
                    public void error(KYCError error) {
                        callback.error(error);
                    }
                });
            }

            @Override
            public void error(KYCError error) {
                callback.error(error);
            }
        });
    }

    /**
     * Runs before every authenticated request and makes sure the session has a usable challenge.
     * It fails at once without an id, reuses a challenge kept on the session that is still valid,
     * and otherwise asks the server for a new one.
     */
    static void getChallenge(final KYCSession session, final SessionCallback callback) {
        // A null id means the session was never created or was cleared by deleteSession, so no
        // request can be made for it.
        if (session.sessionId == null) {
            callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
            return;
        }

        // A cached challenge is reused unless it expires within the allowance
        if (session.challenge == null || session.challengeValidity * 1000L < KYC.getInstance().getPCSDK().getRealTime() + CHALLENGE_VALIDITY_ALLOWANCE) {
            Logger.i(TAG, "Getting challenge for session " + session.sessionId);
            KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getChallenge(session.sessionId, new KYCRequestsManager.ResponseCallback() {
                @Override
                public void success(KYCResponse response) {
                    KYCResponse.ChallengeResponse challengeResponse = response.answer.challengeResponse;
                    if (challengeResponse == null) {
                        callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
                        return;
                    }

                    // The challenge arrives as Base64 text and is kept as raw bytes on the
                    // session, together with its validity, so following calls can reuse it without
                    // another request.
                    session.challenge = Base64.decode(challengeResponse.challenge, Base64.NO_WRAP);
                    session.challengeValidity = challengeResponse.challengeValidity;
                    Logger.i(TAG, "Got challenge until " + session.challengeValidity);
                    callback.success(session);
                }

                @Override
                public void error(KYCError error) {
                    callback.error(error);
                }
            });
        } else {
            callback.success(session);
        }
    }

}
