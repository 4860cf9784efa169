/*
 * Error type whose integer kind, held by PCAbstractError, selects a localized message when
 * getMessage is called. Most kinds map to one fixed string resource. CAUGHT_UNEXPECTED_EXCEPTION
 * returns the wrapped throwable's message, NETWORK_ERROR picks a resource by the HTTP status in
 * errorCode, and SERVICE_ERROR formats the service's own code and text into one string. Every kind
 * except the exception kind resolves its string through the Context of the PCSDK stored in the KYC
 * singleton, so KYC.init must have been called before such a message is read.
 */
package tech.brisavik.kyc;

import tech.brisavik.sdk.v5.utils.PCAbstractError;

public class KYCError extends PCAbstractError {

    /**
     * Kind codes passed to the superclass; OK and any value not listed here fall to the default
     * branch and read as the generic unknown-error text.
     */
    public static final int OK = 0;
    public static final int CAUGHT_UNEXPECTED_EXCEPTION = 1;
    public static final int INVALID_SESSION_DATA = 2;
    public static final int KEY_PAIR_NOT_GENERATED = 3;
    public static final int CRYPTOGRAPHIC_OPERATION_FAILED = 4;
    public static final int INAPPROPRIATE_DATA_TO_UPLOAD = 5;
    public static final int OPERATION_NOT_SUPPORTED = 6;
    public static final int CANNOT_IMPORT_PCUSER = 7;
    public static final int NO_INTERNET_CONNECTION = 8;
    public static final int CANNOT_PARSE_RESPONSE = 9;
    public static final int UNEXPECTED_RESPONSE_FORMAT = 10;
    public static final int NETWORK_ERROR = 11;
    public static final int SERVICE_ERROR = 12;

    /**
     * Set only by the Throwable constructor; it stays null for every other kind.
     */
    private Throwable throwable;

    @Override
    public String getMessage() {
        switch (getType()) {
            case CAUGHT_UNEXPECTED_EXCEPTION:
                // Returns null when no throwable was given; otherwise returns the exception's own
                // message, which may itself be null.
                return throwable == null ? null : throwable.getMessage();
            case INVALID_SESSION_DATA:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_invalid_session_data);
            case KEY_PAIR_NOT_GENERATED:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_key_pair_not_generated);
            case CRYPTOGRAPHIC_OPERATION_FAILED:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_crypto_operation_failed);
            case INAPPROPRIATE_DATA_TO_UPLOAD:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_uploading_wrong_data);
            case OPERATION_NOT_SUPPORTED:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_operation_not_supported);
            case CANNOT_IMPORT_PCUSER:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_cannot_import_user);
            case NO_INTERNET_CONNECTION:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_no_internet);
            case CANNOT_PARSE_RESPONSE:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_cannot_parse_response);
            case UNEXPECTED_RESPONSE_FORMAT:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_error_unexpected_response);
            case NETWORK_ERROR:
                // errorCode is read as an HTTP status: 404, 500, 503 and 504 get their own texts,
                // and any other value, e.g. 502 or the 0 left by the one-argument constructor,
                // gets the generic text.
                switch (errorCode) {
                    case 503:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_503);
                    case 500:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_500);
                    case 404:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_404);
                    case 504:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_network_error_504);
                    default:
                        return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_unknown_error);
                }
            case SERVICE_ERROR:
                // The resource's placeholders are filled in order with the numeric code and then
                // the message; a null message is formatted as the text "null".
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_service_error, errorCode, errorMessage);
            default:
                return KYC.getInstance().getPCSDK().getContext().getString(R.string.kyc_unknown_error);
        }
    }

    /**
     * Both keep their defaults, 0 and null, unless the three-argument constructor is used.
     */
    private int errorCode;
    private String errorMessage;

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    KYCError(int type) {
        super(type);
    }

    KYCError(int type, int errorCode, String errorMessage) {
        super(type);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Always records the kind CAUGHT_UNEXPECTED_EXCEPTION, so getMessage reports the throwable's
     * message instead of a resource string.
     */
    KYCError(Throwable throwable) {
        super(CAUGHT_UNEXPECTED_EXCEPTION);
        this.throwable = throwable;
    }
}
