/*
 * Runs getKYCInfo and startSession against a MockWebServer, one scripted response per call, and
 * checks which KYCError type and code each answer produces. HTTP status, body shape and
 * connectivity each lead to a different error type. The tests that count requests show that
 * offline checks and QR validation fail before anything is sent.
 */
package tech.brisavik.kyc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.brisavik.sdk.v5.PCSDK;

/**
 * The answers that KYCRequestsManager.performRequest and KYCManager turn into errors.
 */
@RunWith(RobolectricTestRunner.class)
public class KYCErrorPathsTest {
    /**
     * JUnit creates a new test instance for each test, so every test gets its own server and
     * request count.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        KYC.getInstance().init(new PCSDK(RuntimeEnvironment.getApplication()));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues exactly one response, so each call inside a loop gets its own answer in order.
     */
    private KYCError infoError(MockResponse response) throws Exception {
        server.enqueue(response);
        Outcome outcome = new Outcome();
        KYCManager.getKYCInfo(server.url("/").toString(), outcome);
        return outcome.error();
    }

    @Test
    public void httpErrorsWithoutABodyCarryTheirCode() throws Exception {
        // A body without a result, at one of these four statuses, gives NETWORK_ERROR carrying the
        // HTTP status as its code.
        for (int code : new int[]{404, 500, 503, 504}) {
            KYCError error = infoError(new MockResponse().setResponseCode(code).setBody("{\"answer\":{}}"));
            assertEquals(KYCError.NETWORK_ERROR, error.getType());
            assertEquals(code, error.getErrorCode());
        }
    }

    @Test
    public void theServersErrorReachesTheCaller() throws Exception {
        for (int code : new int[]{400, 401, 200}) {
            KYCError error = infoError(new MockResponse().setResponseCode(code)
                    .setBody("{\"answer\":{\"result\":{\"error_code\":" + (code + 7) + ",\"error_message\":\"refused\"}}}"));
            assertEquals(KYCError.SERVICE_ERROR, error.getType());
            assertEquals(code + 7, error.getErrorCode());
            assertEquals("refused", error.getErrorMessage());
        }
    }

    @Test
    public void otherStatusesAndAnswersWithoutAResultCannotBeParsed() throws Exception {
        // 403 is not among the statuses with their own text, and with no body it gives
        // CANNOT_PARSE_RESPONSE.
        assertEquals(KYCError.CANNOT_PARSE_RESPONSE, infoError(new MockResponse().setResponseCode(403)).getType());
        assertEquals(KYCError.CANNOT_PARSE_RESPONSE, infoError(new MockResponse().setResponseCode(401).setBody("")).getType());
        assertEquals(KYCError.CANNOT_PARSE_RESPONSE, infoError(new MockResponse().setResponseCode(400).setBody("<html>Bad Request</html>")).getType());
        // A 200 answer with no result gives CANNOT_PARSE_RESPONSE, while an empty result object
        // gives UNEXPECTED_RESPONSE_FORMAT instead.
        assertEquals(KYCError.CANNOT_PARSE_RESPONSE, infoError(new MockResponse().setBody("{\"answer\":{}}")).getType());
        assertEquals(KYCError.UNEXPECTED_RESPONSE_FORMAT, infoError(new MockResponse().setBody("{\"answer\":{\"result\":{}}}")).getType());
    }

    @Test
    public void offlineFailsAtOnceWithoutARequest() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the call fail at once; a request count of 0 shows the check
        // runs before any HTTP traffic.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Outcome outcome = new Outcome();
        KYCManager.getKYCInfo(server.url("/").toString(), outcome);
        assertEquals(KYCError.NO_INTERNET_CONNECTION, outcome.error().getType());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void badQrDataFailsWithoutARequest() throws Exception {
        // Invalid cases: not JSON, no connector URL, and app_extra given as a string; the last one
        // has a reachable URL, yet still sends nothing.
        for (String qr : new String[]{"not json", "{\"system_id\":\"s\"}", "{\"pc-kyc-connector-url\":\"" + server.url("/") + "\",\"app_extra\":\"text\"}"}) {
            Outcome outcome = new Outcome();
            KYCManager.startSession(qr, new KYCSessionParams(), null, null, outcome);
            assertEquals(KYCError.INVALID_SESSION_DATA, outcome.error().getType());
        }
        assertEquals(0, server.getRequestCount());
    }
}
