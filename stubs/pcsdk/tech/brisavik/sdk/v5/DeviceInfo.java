// Stand-in for the PC SDK's device description (package tech.brisavik.sdk.v5), which no registry
// serves: the device as android.os.Build tells it.
package tech.brisavik.sdk.v5;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * The device's description as the text of a JSON object.
     */
    public static String getFullDeviceInfo() {
        try {
            return new JSONObject()
                    .put("os", "Android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("sdk_int", Build.VERSION.SDK_INT)
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
