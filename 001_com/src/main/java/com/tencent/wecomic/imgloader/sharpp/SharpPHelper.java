/*
 * Decodes a SharpP stream into a Bitmap. It marks the stream, asks SharpPImageHeaderParser for the
 * image type, then rewinds. For a still or animated SharpP it copies the whole stream into a byte
 * array and passes that to SharpPDecoder. The result is null if the type stays UNKNOWN, the copy
 * fails or the decoder yields no bitmap.
 */
package com.tencent.wecomic.imgloader.sharpp;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.tencent.sharpP.SharpPDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SharpPHelper {
    private static final String TAG = "SharpPHelper";

    private static final int MARK_LIMIT_BYTES = 2048;

    public static Bitmap parseSharpp(InputStream is, SharpPDecoderListener listener, Options options) {
        DecodeFormat decodeFormat = options.get(Downsampler.DECODE_FORMAT);
        ComicGlideException exception = options.get(ComicOptions.EXCEPTION);
        SharpPImageHeaderParser.ImageType type = SharpPImageHeaderParser.ImageType.UNKNOWN;
        try {
            // The mark lets parseSharpPType rewind here and read its 100 header bytes, which fits
            // well inside the 2048-byte limit.
            is.mark(MARK_LIMIT_BYTES);
            type = SharpPImageHeaderParser.parseSharpPType(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    // Runs even if parsing threw, so the full copy below starts at the first byte
                    // of the image.
                    is.reset();
                } catch (IOException e) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "Cannot reset the input stream", e);
                    }
                }
            }
        }
        // parseSharpPType returns only SHARPP_IMG or SHARPP_GIF, so type stays UNKNOWN only when
        // it threw.
        if (type == SharpPImageHeaderParser.ImageType.SHARPP_IMG || type == SharpPImageHeaderParser.ImageType.SHARPP_GIF) {
            SharpPDecoder sharpPDecoder = new SharpPDecoder();
            Bitmap bmp = null;
            byte[] bytes = null;
            boolean success = false;

            // The entire remaining stream is held in memory, read in 4096-byte chunks until read
            // returns -1.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                int len = 0;
                byte[] buf = new byte[4096];
                while (-1 != (len = is.read(buf))) {
                    baos.write(buf, 0, len);
                }
                baos.flush();
                bytes = baos.toByteArray();
                success = true;
            } catch (Exception e) {
                Log.d(TAG, "inputStream to byte[] error");
                e.printStackTrace();
                bytes = null;
            } finally {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Decoding is attempted only when the copy finished, so bytes is never null here.
            if (success) {
                bmp = sharpPDecoder.decodeSharpP(bytes, 7, Integer.MAX_VALUE, new int[1], new String[1]);
            }

            if (bmp != null) {
                return bmp;
            }
        }
        // A single null covers an unknown type, a failed copy and a failed decode.
        return null;
    }
}
