/*
 * Holds credentials that the service returns for a third-party identity provider and turns them
 * into an ACTION_VIEW intent that opens that provider's authorization page. Gson fills type and
 * content, a string map whose expected keys depend on the type. getIntent builds the URI per type:
 * a fixed https authorize URL, an app deep link with an https fallback, or a URL taken verbatim
 * from content. It returns null instead of throwing when content is missing, the type is unset, or
 * building the URI fails.
 */
package tech.brisavik.kyc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class KYCCredentials {
    private static final String TAG = "KYCCredentials";

    /**
     * Parsed by Gson from credentials_type; a JSON value matching no constant leaves type null,
     * which getIntent rejects.
     */
    public enum Type {
        TINKOFFID,
        SBERID,
        ESIA
    }

    /**
     * Keys read: clientId, redirectUri and state for TINKOFFID; clientId, state, nonce,
     * redirectUrl, codeChallenge and codeChallengeMethod for SBERID; url for ESIA. The redirect
     * key differs between the first two.
     */
    @SerializedName("content")
    Map<String, String> content;

    @SerializedName("credentials_type")
    Type type;

    public Type getType() {
        return type;
    }

    public Map<String, String> getContent() {
        return content;
    }

    public Intent getIntent(Context context) {
        // Without content no URI can be built, so null is returned before the type is even
        // checked.
        if (content == null || content.isEmpty()) {
            Logger.w(TAG, "No content available for credentials");
            return null;
        }

        Uri uri = null;
        try {
            // A switch on a null enum throws NullPointerException, so an unset type is handled
            // here with its own log message.
            if (type == null) {
                Logger.e(TAG, "Undefined type of credentials: " + this.type);
                return null;
            }
            switch (type) {
                case TINKOFFID:
                    // appendEncodedPath adds the path as written, while each appendQueryParameter
                    // value is percent-encoded.
                    uri = new Uri.Builder()
                            .scheme("https")
                            .authority("id.tinkoff.ru")
                            .appendEncodedPath("auth/authorize")
                            .appendQueryParameter("response_type", "code")
                            .appendQueryParameter("client_id", content.get("clientId"))
                            .appendQueryParameter("redirect_uri", content.get("redirectUri"))
                            .appendQueryParameter("state", content.get("state"))
                            .build();
                    break;
                case SBERID:
                    uri = new Uri.Builder()
                            .scheme("sberbankidlogin")
                            .authority("sberbankid")
                            .appendQueryParameter("client_id", content.get("clientId"))
                            .appendQueryParameter("state", content.get("state"))
                            .appendQueryParameter("nonce", content.get("nonce"))
                            .appendQueryParameter("scope", "openid name email mobile")
                            .appendQueryParameter("redirect_uri", content.get("redirectUrl"))
                            .appendQueryParameter("code_challenge", content.get("codeChallenge"))
                            .appendQueryParameter("code_challenge_method", content.get("codeChallengeMethod"))
                            .build();
                    // Bare scheme and authority, built only to ask the PackageManager whether any
                    // installed activity handles this deep link.
                    Uri checkUri = new Uri.Builder()
                            .scheme("sberbankidlogin")
                            .authority("sberbankid")
                            .build();
                    // When no activity resolves, the deep link is replaced by an https URL with
                    // the same parameters, which a browser can open.
                    if (new Intent(Intent.ACTION_VIEW, checkUri).resolveActivity(context.getPackageManager()) == null) {
                        Logger.w(TAG, "No sber app available, using web link");
                        uri = new Uri.Builder()
                                .scheme("https")
                                .authority("online.sberbank.ru")
                                .appendEncodedPath("CSAFront/oidc/authorize.do")
                                .appendQueryParameter("response_type", "code")
                                .appendQueryParameter("client_id", content.get("clientId"))
                                .appendQueryParameter("state", content.get("state"))
                                .appendQueryParameter("nonce", content.get("nonce"))
                                .appendQueryParameter("scope", "openid name email mobile")
                                .appendQueryParameter("redirect_uri", content.get("redirectUrl"))
                                .appendQueryParameter("code_challenge", content.get("codeChallenge"))
                                .appendQueryParameter("code_challenge_method", content.get("codeChallengeMethod"))
                                .build();
                    }
                    break;
                case ESIA:
                    // Used verbatim; a missing url key makes Uri.parse throw, and the catch below
                    // turns that into null.
                    uri = Uri.parse(content.get("url"));
                    break;
                default:
                    Logger.e(TAG, "Undefined type of credentials: " + this.type);
                    return null;
            }
            Logger.d(TAG, "Constructed URI: " + uri);
            return new Intent(Intent.ACTION_VIEW, uri);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to generate intent", e);
            return null;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("KYCCredentials{")
                .append("content=")
                .append(content)
                .append(", type=")
                .append(type)
                .append('}')
                .toString();
    }
}
