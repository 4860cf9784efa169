/*
 * Tests each KYCManager operation against a KYCConnectorServer that is started fresh for every
 * test. Each test follows the order a client would use: start a session, upload media, and only
 * then read status, history or OCR. The helpers startSession, uploadEverything and status wrap the
 * Outcome pattern, and value() throws on failure, so a test fails at the step that went wrong.
 * Sessions that startSession saves are what listSessions returns later, which is why several tests
 * check that list.
 */
package tech.brisavik.kyc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.brisavik.connector.KYCConnectorServer;
import tech.brisavik.sdk.v5.PCPushServiceType;
import tech.brisavik.sdk.v5.PCSDK;
import tech.brisavik.sdk.v5.PCUser;

/**
 * One test a job, through KYCManager against the connector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KYCManagerTest {
    /**
     * Only the byte count matters for the selfie, so SELFIE is text bytes rather than an image.
     */
    private static final byte[] SELFIE = "selfie pixels".getBytes(StandardCharsets.UTF_8);
    /**
     * The "key: value" lines of the passport page are what the OCR step reports, so surname gives
     * Ivanova and number gives 4510 123456.
     */
    private static final byte[] PASSPORT = "surname: Ivanova\nnumber: 4510 123456\n".getBytes(StandardCharsets.UTF_8);

    private KYCConnectorServer connector;
    private PCSDK pcsdk;

    @Before
    public void setUp() throws Exception {
        pcsdk = new PCSDK(RuntimeEnvironment.getApplication());
        KYC.getInstance().init(pcsdk);
        // Port argument 0; every URL below comes from getUrl, so tests never depend on a fixed
        // port.
        connector = KYCConnectorServer.start(0);
    }

    @After
    public void tearDown() {
        connector.stop();
    }

    /**
     * Non-null in every slot, so aSessionStartsFromUrlAndSendsWhatItWasGiven can check that each
     * value comes back on the session.
     */
    private static KYCSessionParams params() {
        return new KYCSessionParams(KYCAnalyser.Type.NonPreliminaryOCRAnalyser, KYCVerifier.Name.SBERID,
                Arrays.asList(KYCVerifier.Name.ESIA, KYCVerifier.Name.TINKOFFID), KYCOCRRetriever.Type.BuiltInOCRRetriever);
    }

    private KYCSession startSession() throws Exception {
        Outcome started = new Outcome();
        // This overload takes the connector URL, system id and app_extra JSON string directly
        // instead of a QR payload.
        KYCManager.startSession(connector.getUrl(), "system-7", "{\"order\":\"A-1\"}", params(), "push-token", PCPushServiceType.HMS, started);
        return started.value();
    }

    /**
     * Uploads both required sources in one call and returns the session that uploadAllMedia
     * produces.
     */
    private KYCSession uploadEverything(KYCSession session) throws Exception {
        HashMap<KYCMediaSourceType, File> files = new HashMap<>();
        files.put(KYCMediaSourceType.PHOTO_SELFIE, write("selfie.jpg", SELFIE));
        files.put(KYCMediaSourceType.PHOTO_PASSPORT_PAGES_2_3, write("passport.jpg", PASSPORT));
        Outcome uploaded = new Outcome();
        KYCManager.uploadAllMedia(session, files, uploaded);
        return uploaded.value();
    }

    private static File write(String name, byte[] data) throws Exception {
        // Written to the application cache directory so that File-based uploads read a real file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void setUpGivesTheSdkAndVersion() {
        assertSame(pcsdk, KYC.getInstance().getPCSDK());
        assertEquals("1.3.38", KYC.getVersion());
    }

    @Test
    public void infoListsTheServersCapabilities() throws Exception {
        Outcome outcome = new Outcome();
        KYCManager.getKYCInfo(connector.getUrl(), outcome);
        KYCInfo info = outcome.value();
        // The connector reports five verifiers and a single analyser, whose required sources are
        // the selfie and passport pages 2 and 3.
        assertEquals(5, info.getAvailableVerifiers().size());
        assertEquals(KYCOCRRetriever.Type.BuiltInOCRRetriever, info.getAvailableOcrRetrievers().get(0).getType());
        KYCAnalyser analyser = info.getAvailableAnalysers().get(0);
        assertEquals(KYCAnalyser.Type.NonPreliminaryOCRAnalyser, analyser.getType());
        assertEquals(Arrays.asList(KYCMediaSourceType.PHOTO_SELFIE, KYCMediaSourceType.PHOTO_PASSPORT_PAGES_2_3), analyser.getRequiredSources());
    }

    @Test
    public void aSessionStartsFromQrData() throws Exception {
        Outcome outcome = new Outcome();
        KYCManager.startSession("{\"pc-kyc-connector-url\":\"" + connector.getUrl() + "\",\"system_id\":\"qr-system\",\"app_extra\":{\"k\":1}}",
                params(), null, null, outcome);
        KYCSession session = outcome.value();
        assertNotNull(session.getSessionId());
        assertEquals("qr-system", session.getSystemId());
        // startSession also saved the session, so the session list holds exactly the new id.
        assertEquals(Collections.singletonList(session.getSessionId()), sessionIds(KYCManager.listSessions()));
    }

    @Test
    public void aSessionStartsFromUrlAndSendsWhatItWasGiven() throws Exception {
        KYCSession session = startSession();
        assertEquals(Arrays.asList(KYCMediaSourceType.PHOTO_SELFIE, KYCMediaSourceType.PHOTO_PASSPORT_PAGES_2_3), session.getRequiredSources());
        assertEquals(KYCVerifier.Name.SBERID, session.getPreliminaryVerifier());
        assertEquals(Arrays.asList(KYCVerifier.Name.ESIA, KYCVerifier.Name.TINKOFFID), session.getVerifiers());
        assertEquals(KYCOCRRetriever.Type.BuiltInOCRRetriever, session.getOcrRetriever());
        assertEquals(1, KYCManager.listSessions().size());
    }

    @Test
    public void statusShowsTheSessionAsTheServerKeepsIt() throws Exception {
        KYCSession.ExtendedSessionStatus status = status(uploadEverything(startSession()));
        // Once both media are uploaded, the server status is READY_TO_CHECK; the device info shows
        // values the Robolectric environment reports.
        assertEquals(KYCSession.SessionStatus.READY_TO_CHECK, status.getSessionStatus());
        assertEquals("system-7", status.getPcSystemId());
        assertEquals("A-1", status.getAppExtra().get("order"));
        assertEquals("Android", status.getDeviceInfo().get("os"));
        assertEquals("robolectric", status.getDeviceInfo().get("model"));
        assertEquals("Ivanova", status.getAnalysesResults().getOcrResults().get("surname"));
        assertNotNull(status.getCreatedAt());
    }

    @Test
    public void historyListsEachStatusChangeOldestFirst() throws Exception {
        KYCSession session = uploadEverything(startSession());
        Outcome outcome = new Outcome();
        KYCManager.getStatusHistory(session, outcome);
        KYCSessionHistoryItem[] history = outcome.value();
        // Two entries, CREATED and then READY_TO_CHECK, with the oldest at index 0.
        assertEquals(2, history.length);
        assertEquals(KYCSession.SessionStatus.CREATED, history[0].getStatus());
        assertEquals(KYCSession.SessionStatus.READY_TO_CHECK, history[1].getStatus());
        assertNotNull(history[1].getTime());
    }

    @Test
    public void requiredSourcesShrinkAsMediaArrive() throws Exception {
        KYCSession session = startSession();
        Outcome uploaded = new Outcome();
        KYCManager.uploadMedia(session, SELFIE, ".jpg", KYCMediaSourceType.PHOTO_SELFIE, uploaded);
        uploaded.value();
        Outcome outcome = new Outcome();
        KYCManager.getRequiredSources(session, outcome);
        // After the selfie is uploaded, only the passport source is still required.
        assertEquals(Collections.singletonList(KYCMediaSourceType.PHOTO_PASSPORT_PAGES_2_3), outcome.<KYCSession>value().getRequiredSources());
    }

    @Test
    public void oneMediumUploadsFromEachKindOfSourceWithProgress() throws Exception {
        KYCSession session = startSession();
        byte[] large = new byte[2000];
        Outcome fromBytes = new Outcome();
        KYCManager.uploadMedia(session, large, null, KYCMediaSourceType.PHOTO_SELFIE, fromBytes);
        fromBytes.value();
        // Progress values are cumulative byte counts: the last of several equals the 2000 bytes
        // sent.
        assertEquals(Long.valueOf(2000), fromBytes.progress.get(fromBytes.progress.size() - 1));
        assertTrue(fromBytes.progress.size() > 1);

        Outcome fromStream = new Outcome();
        // The stream overload takes an explicit ".png" extension.
        KYCManager.uploadMedia(session, new ByteArrayInputStream(PASSPORT), ".png", KYCMediaSourceType.PHOTO_PASSPORT_PAGES_2_3, fromStream);
        fromStream.value();

        KYCSession other = startSession();
        Outcome fromFile = new Outcome();
        // The File overload takes no extension argument.
        KYCManager.uploadMedia(other, write("face.jpg", SELFIE), KYCMediaSourceType.PHOTO_SELFIE, fromFile);
        fromFile.value();

        // Captures messages that OkHttp writes through java.util.logging while the ".scan" upload
        // runs, and checks that none of them contains the PC-Signature header.
        List<String> logged = new ArrayList<>();
        Handler okhttpLog = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        java.util.logging.Logger okhttpLogger = java.util.logging.Logger.getLogger(OkHttpClient.class.getName());
        okhttpLogger.addHandler(okhttpLog);
        Outcome unknownType = new Outcome();
        KYCManager.uploadMedia(other, PASSPORT, ".scan", KYCMediaSourceType.PHOTO_PASSPORT_PAGES_2_3, unknownType);
        unknownType.value();
        // The handler is removed before the assertion so that a failure does not leave it on the
        // shared logger.
        okhttpLogger.removeHandler(okhttpLog);
        assertFalse(logged.toString(), logged.toString().contains("PC-Signature"));

        Outcome notRequired = new Outcome();
        // VIDEO_LIVENESS_SMILE is not among the session's required sources, so the upload fails
        // with INAPPROPRIATE_DATA_TO_UPLOAD.
        KYCManager.uploadMedia(session, SELFIE, null, KYCMediaSourceType.VIDEO_LIVENESS_SMILE, notRequired);
        assertEquals(KYCError.INAPPROPRIATE_DATA_TO_UPLOAD, notRequired.error().getType());
    }

    @Test
    public void allMediaUploadOneAfterAnother() throws Exception {
        KYCSession session = uploadEverything(startSession());
        Outcome outcome = new Outcome();
        KYCManager.getRequiredSources(session, outcome);
        assertTrue(outcome.<KYCSession>value().getRequiredSources().isEmpty());
    }

    @Test
    public void ocrResultsComeFromTheDocumentPhotos() throws Exception {
        KYCSession session = uploadEverything(startSession());
        Outcome outcome = new Outcome();
        KYCManager.getOCRResults(session, outcome);
        Map<String, String> results = outcome.value();
        assertEquals("Ivanova", results.get("surname"));
        assertEquals("4510 123456", results.get("number"));
    }

    @Test
    public void ocrResultsAreApprovedOrDeclined() throws Exception {
        KYCSession session = uploadEverything(startSession());
        Outcome approved = new Outcome();
        KYCManager.approveOCRResults(session, approved);
        approved.value();
        // Approving and then declining the same results is allowed, and the status follows the
        // latest call.
        assertEquals(KYCSession.SessionStatus.OCR_APPROVED_BY_USER, status(session).getSessionStatus());

        Outcome declined = new Outcome();
        KYCManager.declineOCRResults(session, declined);
        declined.value();
        assertEquals(KYCSession.SessionStatus.OCR_REJECTED_BY_USER, status(session).getSessionStatus());
    }

    private static KYCSession.ExtendedSessionStatus status(KYCSession session) throws Exception {
        Outcome outcome = new Outcome();
        KYCManager.getSessionStatus(session, outcome);
        return outcome.value();
    }

    @Test
    public void verifiersAreTheSessions() throws Exception {
        Outcome outcome = new Outcome();
        KYCManager.getVerifiers(startSession(), outcome);
        assertEquals(Arrays.asList(KYCVerifier.Name.ESIA, KYCVerifier.Name.TINKOFFID), outcome.value());
    }

    @Test
    public void aStartedVerifierGivesCredentialsThatOpenAnIntent() throws Exception {
        KYCSession session = startSession();
        Outcome outcome = new Outcome();
        KYCManager.startVerification(session, KYCVerifier.Name.TINKOFFID, outcome);
        outcome.value();

        KYCSession.ExtendedSessionStatus status = status(session);
        assertEquals(KYCVerifier.Name.TINKOFFID, status.getVerifierStatus().getName());
        assertEquals(KYCVerifier.VerifierStatus.VERIFICATION_STARTED, status.getVerifierStatus().getStatus());
        assertEquals(KYCCredentials.Type.TINKOFFID, status.getCredentials().getType());
        Intent intent = status.getCredentials().getIntent(RuntimeEnvironment.getApplication());
        // The redirect URI is built from the connector URL followed by the verifier callback path;
        // the plain concatenation works only because getUrl already ends with a slash.
        assertEquals(connector.getUrl() + "verifiers/tinkoffid/callback", intent.getData().getQueryParameter("redirect_uri"));
    }

    @Test
    public void theUsersKeyIsImportedAndActivated() throws Exception {
        KYCSession session = startSession();
        Outcome outcome = new Outcome();
        KYCManager.getPCUser(session, outcome);
        PCUser user = outcome.value();
        // The imported user's id is "kyc-" followed by the session id, and the user is activated.
        assertEquals("kyc-" + session.getSessionId(), user.getUserId());
        assertTrue(user.isActivated());
    }

    @Test
    public void aDeclinedSessionIsDeclinedOnTheServer() throws Exception {
        KYCSession session = startSession();
        Outcome outcome = new Outcome();
        KYCManager.declineSession(session, outcome);
        // The returned session and a fresh status read from the server both show the declined
        // status.
        assertEquals(KYCSession.SessionStatus.VERIFICATION_DECLINED_BY_USER, outcome.<KYCSession>value().getStatus());
        assertEquals(KYCSession.SessionStatus.VERIFICATION_DECLINED_BY_USER, status(session).getSessionStatus());
    }

    @Test
    public void aRestoredSessionGoesOnSigningCalls() throws Exception {
        KYCSession session = startSession();
        // The restored copy comes from storage, not from the same object, yet its public key
        // matches and its signed calls still succeed.
        KYCSession restored = KYCManager.listSessions().get(0);
        assertArrayEquals(session.getPublicKey(), restored.getPublicKey());

        Outcome outcome = new Outcome();
        KYCManager.getRequiredSources(restored, outcome);
        assertEquals(session.getRequiredSources(), outcome.<KYCSession>value().getRequiredSources());

        KYCManager.deleteSession(restored);
        assertTrue(KYCManager.listSessions().isEmpty());
        Outcome deleted = new Outcome();
        KYCManager.getRequiredSources(restored, deleted);
        // After deletion the restored copy is rejected with INVALID_SESSION_DATA;
        // KYCSessionStorageTest shows that deleteSession clears the session id.
        assertEquals(KYCError.INVALID_SESSION_DATA, deleted.error().getType());
    }

    private static List<String> sessionIds(List<KYCSession> sessions) {
        List<String> ids = new ArrayList<>();
        for (KYCSession session : sessions) {
            ids.add(session.getSessionId());
        }
        return ids;
    }
}
