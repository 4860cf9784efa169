/*
 * Runs one verification session from start to finish against a local connector server and prints
 * each result, calling KYCManager in the order a client app would. Each call is given a fresh
 * Outcome, and the next line reads it with value(), which returns the result or throws. The
 * session object returned by startSession is passed to every later call, so the steps depend on
 * that order: media before OCR, startVerification before credentials, and decline before delete.
 * The connector runs for the whole walk and is stopped in the finally block.
 */
package tech.brisavik.kyc.example;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.brisavik.connector.KYCConnectorServer;
import tech.brisavik.kyc.KYC;
import tech.brisavik.kyc.KYCAnalyser;
import tech.brisavik.kyc.KYCInfo;
import tech.brisavik.kyc.KYCManager;
import tech.brisavik.kyc.KYCMediaSourceType;
import tech.brisavik.kyc.KYCOCRRetriever;
import tech.brisavik.kyc.KYCSession;
import tech.brisavik.kyc.KYCSessionHistoryItem;
import tech.brisavik.kyc.KYCSessionParams;
import tech.brisavik.kyc.KYCVerifier;
import tech.brisavik.kyc.Outcome;
import tech.brisavik.sdk.v5.PCPushServiceType;
import tech.brisavik.sdk.v5.PCSDK;
import tech.brisavik.sdk.v5.PCUser;

/**
 * Plays the app's part under Robolectric: one KYC session walked through against the connector
 * stand-in, printing each result. Run it with: mvn -q test -Dtest=KYCExample
 */
@RunWith(RobolectricTestRunner.class)
public class KYCExample {

    @Test
    public void walkThroughASession() throws Exception {
        // Every test in this document initialises KYC with a PCSDK before its first KYCManager
        // call, and this walk does the same.
        KYC.getInstance().init(new PCSDK(RuntimeEnvironment.getApplication()));
        System.out.println("KYC library " + KYC.getVersion());
        // Started on port argument 0; the address is always read back through getUrl rather than
        // assumed.
        KYCConnectorServer connector = KYCConnectorServer.start(0);
        try {
            Outcome info = new Outcome();
            KYCManager.getKYCInfo(connector.getUrl(), info);
            // The explicit type argument on value() picks the result type, because a generic call
            // inside string concatenation has no target type to infer it from.
            System.out.println("Server info:" + info.<KYCInfo>value());

            // The QR payload is a JSON object holding the connector URL, a system_id and an
            // app_extra object; KYCErrorPathsTest shows that non-JSON text, a missing URL or a
            // string app_extra fail with INVALID_SESSION_DATA before any request is sent.
            String qrData = "{\"pc-kyc-connector-url\":\"" + connector.getUrl() + "\",\"system_id\":\"shop-42\",\"app_extra\":{\"order\":\"A-1\"}}";
            // The arguments are the analyser type, the preliminary verifier (null, so none is
            // sent), the verifiers offered to the user, and the OCR retriever; KYCManagerTest
            // shows each one echoed back on the session.
            KYCSessionParams params = new KYCSessionParams(KYCAnalyser.Type.NonPreliminaryOCRAnalyser, null,
                    Arrays.asList(KYCVerifier.Name.ESIA, KYCVerifier.Name.TINKOFFID), KYCOCRRetriever.Type.BuiltInOCRRetriever);
            Outcome started = new Outcome();
            KYCManager.startSession(qrData, params, "push-token", PCPushServiceType.FCM, started);
            KYCSession session = started.value();
            System.out.println("Started session " + session.getSessionId());

            Outcome sources = new Outcome();
            KYCManager.getRequiredSources(session, sources);
            System.out.println("Required sources: " + sources.<KYCSession>value().getRequiredSources());

            // 1500 zero bytes stand in for the selfie image; KYCManagerTest shows an upload like
            // this reporting several progress values, the last equal to the byte count.
            upload(session, new byte[1500], KYCMediaSourceType.PHOTO_SELFIE);
            // The passport page is plain text, one "key: value" per line, and these lines come
            // back as the OCR map, for example surname maps to Petrova and number maps to 4510
            // 654321.
            upload(session, "surname: Petrova\nnumber: 4510 654321\n".getBytes(), KYCMediaSourceType.PHOTO_PASSPORT_PAGES_2_3);

            Outcome ocr = new Outcome();
            KYCManager.getOCRResults(session, ocr);
            System.out.println("OCR results: " + ocr.<Map<String, String>>value());
            Outcome approved = new Outcome();
            KYCManager.approveOCRResults(session, approved);
            System.out.println("OCR results approved, status " + approved.<KYCSession>value().getStatus());

            Outcome verifiers = new Outcome();
            KYCManager.getVerifiers(session, verifiers);
            System.out.println("Verifiers: " + verifiers.value());
            Outcome verification = new Outcome();
            KYCManager.startVerification(session, KYCVerifier.Name.TINKOFFID, verification);
            // The result is discarded; value() is called only so that a failed start throws here.
            verification.value();
            System.out.println("Started verifier TINKOFFID");

            Outcome status = new Outcome();
            KYCManager.getSessionStatus(session, status);
            KYCSession.ExtendedSessionStatus extended = status.value();
            System.out.println("Status: " + extended);
            // Credentials are read from the status only after startVerification; getIntent returns
            // null when they carry no content, so this line depends on that earlier step.
            System.out.println("Credentials open: " + extended.getCredentials().getIntent(RuntimeEnvironment.getApplication()).getData());

            Outcome history = new Outcome();
            KYCManager.getStatusHistory(session, history);
            System.out.println("History: " + Arrays.toString(history.<KYCSessionHistoryItem[]>value()));

            Outcome user = new Outcome();
            KYCManager.getPCUser(session, user);
            System.out.println("PC user: " + user.<PCUser>value());

            for (KYCSession stored : KYCManager.listSessions()) {
                System.out.println("Stored session " + stored.getSessionId() + " with status " + stored.getStatus());
            }

            Outcome declined = new Outcome();
            KYCManager.declineSession(session, declined);
            System.out.println("Declined, status " + declined.<KYCSession>value().getStatus());
            // After deletion the session can no longer be used, so deleting is the last step, and
            // the count printed next drops by one.
            KYCManager.deleteSession(session);
            System.out.println("Deleted; stored sessions left: " + KYCManager.listSessions().size());
        } finally {
            // In finally, so the server stops even when a step throws.
            connector.stop();
        }
    }

    /**
     * Uploads with no file extension and throws through value() if the upload failed; progress
     * holds the byte counts reported while sending.
     */
    private static void upload(KYCSession session, byte[] data, KYCMediaSourceType type) throws Exception {
        Outcome uploaded = new Outcome();
        KYCManager.uploadMedia(session, data, null, type, uploaded);
        uploaded.value();
        System.out.println("Uploaded " + type + ", progress " + uploaded.progress);
    }
}
