/*
 * Process-wide holder for the PCSDK instance that the other classes reach through
 * getInstance().getPCSDK(); init must run before any code reads it.
 */
package tech.brisavik.kyc;

import tech.brisavik.sdk.v5.PCSDK;

public class KYC {

    private static KYC instance;

    public static KYC getInstance() {
        if (instance == null) {
            instance = new KYC();
        }
        return instance;
    }

    private KYC() {
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    private PCSDK pcsdk;

    public PCSDK getPCSDK() {
        return pcsdk;
    }

    public void init(PCSDK pcsdk) {
        this.pcsdk = pcsdk;
    }
}
