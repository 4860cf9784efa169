/*
 * Each callback records one asynchronous result and opens a single latch; value() or error() then
 * waits up to 20 seconds and asserts which kind of result arrived. Success overloads store their
 * payload through deliver, the error callback stores the error, and upload progress is collected
 * on its own without opening the latch.
 */
package tech.brisavik.kyc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tech.brisavik.sdk.v5.PCUser;

/**
 * Every KYCManager callback at once: keeps what the call delivered, for a test to wait on.
 * Retrofit's callbacks run on OkHttp's threads under Robolectric.
 */
public class Outcome implements KYCManager.UploadMediaCallback, KYCManager.KYCInfoCallback, KYCManager.OCRResultsCallback,
        KYCManager.VerifiersListCallback, KYCManager.StartVerificationCallback, KYCManager.GetPCUserCallback,
        KYCManager.StatusHistoryCallback, KYCManager.SessionStatusCallback {
    /**
     * The count is one, so the first success or error releases the waiter; later callbacks only
     * overwrite value or error.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Written on the callback thread and read by the test thread once the latch opens.
     */
    private volatile Object value;
    private volatile KYCError error;
    /**
     * Holds each bytesUploaded in arrival order; adding to it never opens the latch.
     */
    public final List<Long> progress = new ArrayList<>();

    /** What the call delivered on success, failing on an error. */
    @SuppressWarnings("unchecked")
    public <T> T value() throws InterruptedException {
        assertTrue("no answer in time", done.await(20, TimeUnit.SECONDS));
        // The message is built only when an error is present, giving its type and message; a null
        // error passes.
        assertNull(error == null ? null : "error " + error.getType() + ": " + error.getMessage(), error);
        // T comes from the caller's assignment, so a wrong expected type fails there with
        // ClassCastException, not here.
        return (T) value;
    }

    public KYCError error() throws InterruptedException {
        assertTrue("no answer in time", done.await(20, TimeUnit.SECONDS));
        // A success leaves error null, so the failure message shows the value that arrived.
        assertNotNull("expected an error, got " + value, error);
        return error;
    }

    private void deliver(Object delivered) {
        value = delivered;
        done.countDown();
    }

    @Override
    public void error(KYCError error) {
        this.error = error;
        done.countDown();
    }

    @Override
    public void success(KYCSession session) {
        deliver(session);
    }

    @Override
    public void onSomeDataUploaded(KYCMediaSourceType type, long bytesUploaded, long bytesTotal) {
        progress.add(bytesUploaded);
    }

    @Override
    public void success(KYCInfo kycInfo) {
        deliver(kycInfo);
    }

    @Override
    public void success(KYCSession session, Map<String, String> imageResults) {
        // Only the map is kept; the session passed with it is dropped, as in the other
        // two-argument overloads.
        deliver(imageResults);
    }

    @Override
    public void success(KYCSession session, List<KYCVerifier.Name> verifiers) {
        deliver(verifiers);
    }

    @Override
    public void success() {
        // This success carries no payload, so Boolean.TRUE is stored to give value() a non-null
        // result.
        deliver(Boolean.TRUE);
    }

    @Override
    public void success(KYCSession session, PCUser pcUser) {
        deliver(pcUser);
    }

    @Override
    public void success(KYCSession session, KYCSessionHistoryItem[] history) {
        deliver(history);
    }

    @Override
    public void success(KYCSession session, KYCSession.ExtendedSessionStatus status) {
        deliver(status);
    }
}
