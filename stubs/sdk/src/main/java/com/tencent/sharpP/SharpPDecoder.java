// Stand-in for the SharpP image decoder (a native codec not available here): it decodes nothing.
package com.tencent.sharpP;

import android.graphics.Bitmap;

/**
 * Headers read as unknown (type, size and frame count 0) and every decode returns null with an
 * error code, so the app reports the failure and takes its webp images instead.
 */
public class SharpPDecoder {
    /** Error code and message of every decode. */
    private static final int ERROR_UNSUPPORTED = -1;
    private static final String MESSAGE_UNSUPPORTED = "SharpP decoding is not available";

    public int parseHeader(byte[] header) {
        return ERROR_UNSUPPORTED;
    }

    public int parseHeader(String filePath) {
        return ERROR_UNSUPPORTED;
    }

    public int getSharpPType() {
        return 0;
    }

    public int getFrameCount() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public Bitmap decodeSharpP(byte[] data, int format, int reqWidth, int[] errorCode, String[] errorMsg) {
        errorCode[0] = ERROR_UNSUPPORTED;
        errorMsg[0] = MESSAGE_UNSUPPORTED;
        return null;
    }

    public Bitmap decodeSharpP2(String filePath, int format, int reqWidth, int[] errorCode) {
        errorCode[0] = ERROR_UNSUPPORTED;
        return null;
    }
}
