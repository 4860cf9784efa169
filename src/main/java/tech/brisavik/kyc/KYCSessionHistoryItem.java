/*
 * Holds a read-only record of one status change; the time string is stored as received and never
 * parsed, so its format is whatever the server sends.
 */
package tech.brisavik.kyc;

/**
 * One entry of a session's status history: the status it reached, the server's reason code for
 * the change, and the server's timestamp as it was sent.
 */
public class KYCSessionHistoryItem {
    private final int reason;
    private final KYCSession.SessionStatus status;
    private final String time;

    KYCSessionHistoryItem(int reason, KYCSession.SessionStatus status, String time) {
        this.reason = reason;
        this.status = status;
        this.time = time;
    }

    public int getReason() {
        return reason;
    }

    public KYCSession.SessionStatus getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    @Override
    public String toString() {
        return status + " (reason " + reason + ") at " + time;
    }
}
