/*
 * Checks the text KYCError.getMessage gives for each error kind; the texts come from app
 * resources. SERVICE_ERROR includes the server's code and message, a wrapped exception uses its
 * own message, and NETWORK_ERROR has text only for certain HTTP codes. Any other type or code
 * falls back to "Unknown error".
 */
package tech.brisavik.kyc;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.brisavik.sdk.v5.PCSDK;

@RunWith(RobolectricTestRunner.class)
public class KYCErrorTest {

    @Before
    public void setUp() {
        // Initialising KYC with a PCSDK first gives getMessage access to the application's
        // resource texts.
        KYC.getInstance().init(new PCSDK(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void eachKindOfCodeGetsItsResourceText() {
        assertEquals("The KYC session data is invalid", new KYCError(KYCError.INVALID_SESSION_DATA).getMessage());
        assertEquals("No internet connection", new KYCError(KYCError.NO_INTERNET_CONNECTION).getMessage());
        assertEquals("Unexpected response format", new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT).getMessage());
        // The code and the server message are both put into the text, as "Service error 42:
        // session expired".
        assertEquals("Service error 42: session expired", new KYCError(KYCError.SERVICE_ERROR, 42, "session expired").getMessage());
        assertEquals("boom", new KYCError(new IllegalStateException("boom")).getMessage());
        assertEquals("Unknown error", new KYCError(99).getMessage());
    }

    @Test
    public void networkErrorsHaveATextPerHttpCode() {
        assertEquals("The server cannot find the requested resource (404)", new KYCError(KYCError.NETWORK_ERROR, 404, null).getMessage());
        assertEquals("Internal server error (500)", new KYCError(KYCError.NETWORK_ERROR, 500, null).getMessage());
        assertEquals("The service is unavailable (503)", new KYCError(KYCError.NETWORK_ERROR, 503, null).getMessage());
        assertEquals("The server did not answer in time (504)", new KYCError(KYCError.NETWORK_ERROR, 504, null).getMessage());
        // Only 404, 500, 503 and 504 have texts; 418 falls back to the generic message.
        assertEquals("Unknown error", new KYCError(KYCError.NETWORK_ERROR, 418, null).getMessage());
    }
}
