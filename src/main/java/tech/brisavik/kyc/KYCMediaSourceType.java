/*
 * Kinds of photo or video capture an analyser can require as input.
 */
package tech.brisavik.kyc;

public enum KYCMediaSourceType {
    VIDEO_LIVENESS_SMILE,
    VIDEO_LIVENESS_SCAN,
    PHOTO_SELFIE,
    PHOTO_PASSPORT_PAGE_2,
    PHOTO_PASSPORT_PAGE_3,
    PHOTO_PASSPORT_PAGES_2_3,
}
