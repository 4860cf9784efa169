/*
 * Checks that KYCManager.storeSession and listSessions keep a session's fields and signing key,
 * and that the delete calls remove stored sessions. Sessions are built directly through
 * package-private fields after generateKeyPair, then stored and restored. The signature check
 * shows that the restored private key still pairs with the stored public key.
 */
package tech.brisavik.kyc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.brisavik.sdk.v5.PCSDK;

@RunWith(RobolectricTestRunner.class)
public class KYCSessionStorageTest {

    @Before
    public void setUp() {
        KYC.getInstance().init(new PCSDK(RuntimeEnvironment.getApplication()));
    }

    private static KYCSession newSession(String id) {
        // The URL has no trailing slash; the restored session returns it with one added.
        KYCSession session = new KYCSession("http://127.0.0.1:1/kyc", "system-1", "{\"order\":7}");
        // generateKeyPair returns a KYCError code, with OK on success; the later signature check
        // needs the key pair.
        assertEquals(KYCError.OK, session.generateKeyPair());
        // These fields are set directly because a session here never talks to a server.
        session.sessionId = id;
        session.requiredSources.add(KYCMediaSourceType.PHOTO_SELFIE);
        session.verifiers = Arrays.asList(KYCVerifier.Name.ESIA, KYCVerifier.Name.FNS);
        session.ocrRetriever = KYCOCRRetriever.Type.BuiltInOCRRetriever;
        session.sessionStatus = KYCSession.SessionStatus.OCR_SUCCESS;
        return session;
    }

    @Test
    public void aRestoredSessionKeepsItsStateAndGoesOnSigning() throws Exception {
        KYCSession stored = newSession("s-1");
        // storeSession returns true when the session is saved.
        assertTrue(KYCManager.storeSession(stored));

        List<KYCSession> restored = KYCManager.listSessions();
        assertEquals(1, restored.size());
        KYCSession session = restored.get(0);
        assertEquals("s-1", session.getSessionId());
        assertEquals("system-1", session.getSystemId());
        assertEquals("{\"order\":7}", session.getAppExtra());
        assertEquals("http://127.0.0.1:1/kyc/", session.getPcKycConnectorUrl());
        assertEquals(KYCSession.SessionStatus.OCR_SUCCESS, session.getStatus());
        assertEquals(stored.getRequiredSources(), session.getRequiredSources());
        assertEquals(stored.getVerifiers(), session.getVerifiers());
        assertEquals(KYCOCRRetriever.Type.BuiltInOCRRetriever, session.getOcrRetriever());
        assertArrayEquals(stored.getPublicKey(), session.getPublicKey());

        byte[] data = "challenge and salt".getBytes();
        // The public key is X.509-encoded EC, and a SHA256withECDSA signature made by the restored
        // session over the same bytes must verify against it.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(session.getPublicKey())));
        verifier.update(data);
        assertTrue(verifier.verify(session.generateSignature(data)));
    }

    @Test
    public void deletingRemovesStoredSessions() {
        KYCSession first = newSession("s-1");
        KYCManager.storeSession(first);
        KYCManager.storeSession(newSession("s-2"));
        KYCManager.storeSession(newSession("s-3"));

        // Deleting removes only this session and sets its id to null, leaving the two others in
        // storage.
        KYCManager.deleteSession(first);
        assertEquals(2, KYCManager.listSessions().size());
        assertEquals(null, first.getSessionId());

        // Clears every remaining stored session in one call.
        KYCManager.deleteAllRestoredSessions();
        assertTrue(KYCManager.listSessions().isEmpty());
    }
}
