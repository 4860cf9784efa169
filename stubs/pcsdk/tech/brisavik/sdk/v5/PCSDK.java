// Stand-in for the PC SDK's entry object (package tech.brisavik.sdk.v5), which no registry serves:
// only what the KYC library calls.
package tech.brisavik.sdk.v5;

import android.content.Context;

public class PCSDK {
    private final Context context;

    public PCSDK(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Current time in milliseconds since the Unix epoch.
     */
    public long getRealTime() {
        return System.currentTimeMillis();
    }
}
