/*
 * Checks how KYCCredentials.getIntent turns a credentials type and its content map into a VIEW
 * intent, and when it returns null. Each test builds credentials directly through the
 * package-private fields and reads the resulting URI. For SBERID, it also registers an activity
 * that handles the app scheme, which shows that the intent depends on what the package manager can
 * resolve at call time.
 */
package tech.brisavik.kyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KYCCredentialsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Takes content as alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value. The content map is always created, even
     * when no pairs are given.
     */
    private static KYCCredentials credentials(KYCCredentials.Type type, String... keysAndValues) {
        KYCCredentials credentials = new KYCCredentials();
        credentials.type = type;
        credentials.content = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            credentials.content.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return credentials;
    }

    /**
     * Shared by both SBERID cases, so any difference between the two intents comes from the
     * installed apps and not from the content.
     */
    private static final String[] SBER_CONTENT = {"clientId", "c1", "state", "s1", "nonce", "n1",
            "redirectUrl", "https://app/cb", "codeChallenge", "cc", "codeChallengeMethod", "S256"};

    @Test
    public void tinkoffIdOpensItsAuthorisationPage() {
        Intent intent = credentials(KYCCredentials.Type.TINKOFFID, "clientId", "c1", "redirectUri", "https://app/cb", "state", "s1").getIntent(context);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // Only scheme, authority and path are joined, so the query string is left out and each
        // parameter is checked separately.
        assertEquals("https://id.tinkoff.ru/auth/authorize", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
        // response_type is fixed at "code", and the camelCase content keys appear as snake_case
        // query parameters.
        assertEquals("code", uri.getQueryParameter("response_type"));
        assertEquals("c1", uri.getQueryParameter("client_id"));
        assertEquals("https://app/cb", uri.getQueryParameter("redirect_uri"));
        assertEquals("s1", uri.getQueryParameter("state"));
    }

    @Test
    public void sberIdUsesTheWebLinkWithoutItsAppAndTheAppLinkWithIt() {
        Uri web = credentials(KYCCredentials.Type.SBERID, SBER_CONTENT).getIntent(context).getData();
        assertEquals("https://online.sberbank.ru/CSAFront/oidc/authorize.do", web.getScheme() + "://" + web.getAuthority() + web.getPath());
        assertEquals("https://app/cb", web.getQueryParameter("redirect_uri"));
        assertEquals("n1", web.getQueryParameter("nonce"));

        // Registers an activity with a VIEW filter for the app scheme; after this, the same
        // credentials resolve to the app link rather than the web page.
        ComponentName sberApp = new ComponentName("ru.sberbank.app", "ru.sberbank.app.Login");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("sberbankidlogin");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(sberApp);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(sberApp, filter);

        // Same content as before the registration, so getIntent must query the package manager on
        // each call and not cache its choice.
        Uri app = credentials(KYCCredentials.Type.SBERID, SBER_CONTENT).getIntent(context).getData();
        assertEquals("sberbankidlogin", app.getScheme());
        assertEquals("sberbankid", app.getAuthority());
        assertEquals("c1", app.getQueryParameter("client_id"));
        assertEquals("cc", app.getQueryParameter("code_challenge"));
        assertEquals("S256", app.getQueryParameter("code_challenge_method"));
    }

    @Test
    public void esiaOpensTheGivenUrl() {
        // For ESIA, the "url" value is used as the whole URI, query included.
        Intent intent = credentials(KYCCredentials.Type.ESIA, "url", "https://esia.example/auth?x=1").getIntent(context);
        assertEquals(Uri.parse("https://esia.example/auth?x=1"), intent.getData());
    }

    @Test
    public void missingContentOrTypeGivesNoIntent() {
        // Three null cases: an empty content map, content never set, and a null type.
        assertNull(credentials(KYCCredentials.Type.ESIA).getIntent(context));
        KYCCredentials noContent = new KYCCredentials();
        noContent.type = KYCCredentials.Type.TINKOFFID;
        assertNull(noContent.getIntent(context));
        assertNull(credentials(null, "url", "https://x").getIntent(context));
    }
}
