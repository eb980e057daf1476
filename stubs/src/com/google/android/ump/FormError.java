// Stand-in for Google UMP's com.google.android.ump.FormError.
package com.google.android.ump;

/**
 * Discards the error code, which UMP's FormError returns from getErrorCode.
 */
public class FormError {
    public static final int INVALID_OPERATION = 3;

    private final String message;

    public FormError(int errorCode, String message) {
        this.message = message;
    }

    public String getMessage() { return message; }
}
