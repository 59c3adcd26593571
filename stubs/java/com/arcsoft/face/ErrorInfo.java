// Stand-in for the face SDK's result codes (com.arcsoft.face.ErrorInfo; the SDK is served by no
// registry). MOK is success; the low-confidence value is the one the app's FeatureExtractor tests.
package com.arcsoft.face;

public final class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 2;
    public static final int MERR_BAD_STATE = 5;
    /** The engine was made without the function the call needs. */
    public static final int MERR_FUNCTION_NOT_ENABLED = 6;
    /** The face box is too small or outside the image to give a feature. */
    public static final int MERR_LOW_CONFIDENCE = 0x30009;
    public static final int MERR_NOT_ACTIVATED = 0x16001;
    public static final int MERR_ACTIVE_FILE_MISSING = 0x16002;
    public static final int MERR_ACTIVE_FILE_INVALID = 0x16003;

    private ErrorInfo() {
    }
}
