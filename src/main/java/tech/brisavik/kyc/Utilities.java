/*
 * Small package helpers that read a whole stream or file into a byte array and check network
 * connectivity through the SDK context. Each logs failures instead of throwing.
 */
package tech.brisavik.kyc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class Utilities {

    private static final String TAG = "Utilities";

    /**
     * Copies in 16 KiB chunks until read returns -1. Returns null on any exception, and does not
     * close the stream, so the caller keeps ownership of it.
     */
    static byte[] readInputStreamToByteArray(InputStream is) {

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();

        } catch (Exception e) {
            Logger.e(TAG, "Cannot read data from input stream", e);
            return null;
        }
    }

    /**
     * Sizes the array from file.length() and fills it with one read. On IOException the error is
     * logged and the array is still returned.
     */
    static byte[] readFileToByteArray(File file){

        byte[] bytes = new byte[(int) file.length()];

        try (FileInputStream fis = new FileInputStream(file)) {
            //read file into bytes[] from FileInputStream
            //noinspection ResultOfMethodCallIgnored
            fis.read(bytes);
        } catch (IOException e) {
            Logger.e(TAG, "Cannot read data from file to byte array", e);
        }

        return bytes;
    }

    /**
     * Returns false only when the active network info is absent or neither connected nor
     * connecting.
     */
    static boolean isOnline() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) KYC.getInstance().getPCSDK().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        } catch (Exception e) {
            Logger.e(TAG, "Cannot determine if we are online", e);
        }
        // When in doubt, return true
        return true;
    }
}
