/*
 * Inspects stream headers. parseIsSharpP marks the stream, compares its first six bytes with
 * "SHARPP" and rewinds. parseSharpPType rewinds to a mark the caller must have set, then reads up
 * to 100 bytes and lets SharpPDecoder classify the header. Types 3 and 4 map to SHARPP_GIF and
 * everything else to SHARPP_IMG.
 */
package com.tencent.wecomic.imgloader.sharpp;

import com.tencent.sharpP.SharpPDecoder;

import java.io.IOException;
import java.io.InputStream;

public class SharpPImageHeaderParser {
    private static final String SHARPP_HEADER = "SHARPP";
    private static final int MARK_LIMIT_BYTES = 2048;

    public static boolean parseIsSharpP(InputStream is) {
        byte[] header = new byte[6];
        boolean isSharpP = false;
        try {
            is.mark(MARK_LIMIT_BYTES);
            is.read(header);
            // A short read leaves trailing zero bytes, so the comparison fails.
            isSharpP = "SHARPP".equals(new String(header));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isSharpP;
    }

    public static ImageType parseSharpPType(InputStream is) {
        byte[] header = new byte[100];
        try {
            // Needs a prior mark. If reset or read throws, the zero-filled buffer is still passed
            // to parseHeader.
            is.reset();
            is.read(header);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SharpPDecoder sharpPDecoder = new SharpPDecoder();
        sharpPDecoder.parseHeader(header);
        int type = sharpPDecoder.getSharpPType();
        sharpPDecoder.getFrameCount();
        // Every other value, including a failed parse, becomes SHARPP_IMG, so UNKNOWN is never
        // returned.
        if (3 == type || (4 == type)) {
            return ImageType.SHARPP_GIF;
        } else {
            return ImageType.SHARPP_IMG;
        }
    }

    enum ImageType {
        /**
         * Every constant reports hasAlpha false.
         */
        SHARPP_IMG(false), SHARPP_GIF(false), UNKNOWN(false);

        private final boolean hasAlpha;

        ImageType(boolean hasAlpha) {
            this.hasAlpha = hasAlpha;
        }

        public boolean hasAlpha() {
            return hasAlpha;
        }
    }
}
