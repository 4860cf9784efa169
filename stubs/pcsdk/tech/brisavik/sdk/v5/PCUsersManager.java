// Stand-in for the PC SDK's user manager (package tech.brisavik.sdk.v5), which no registry serves:
// imports a user from its key fields and activates it with the code that unlocks its private key.
package tech.brisavik.sdk.v5;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class PCUsersManager {
    /**
     * The key fields of a user, as the text of a JSON object: "user_id", and in Base64
     * "public_key", "salt" and "encrypted_private_key". The private key is encrypted with
     * CryptoHelper.encryptData (authenticated) under PBKDF2SHA256(activation code, salt).
     */
    public static final String USER_ID = "user_id";
    public static final String PUBLIC_KEY = "public_key";
    public static final String SALT = "salt";
    public static final String ENCRYPTED_PRIVATE_KEY = "encrypted_private_key";

    /**
     * Null when the text is not a JSON object or lacks a key field.
     */
    public static PCUser importUser(String json) {
        try {
            JSONObject fields = new JSONObject(json);
            return new PCUser(fields.getString(USER_ID),
                    Base64.decode(fields.getString(PUBLIC_KEY), Base64.NO_WRAP),
                    Base64.decode(fields.getString(SALT), Base64.NO_WRAP),
                    Base64.decode(fields.getString(ENCRYPTED_PRIVATE_KEY), Base64.NO_WRAP));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 0 when the activation code unlocks the user's private key, 1 otherwise.
     */
    public static int activate(PCUser user, String activationCode) {
        byte[] key = CryptoHelper.PBKDF2SHA256(activationCode.getBytes(StandardCharsets.UTF_8), user.salt);
        byte[] privateKey = key == null ? null : CryptoHelper.decryptData(key, user.encryptedPrivateKey, true);
        if (privateKey == null) {
            return 1;
        }
        user.privateKey = privateKey;
        return 0;
    }
}
