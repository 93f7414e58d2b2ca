/*
 * Decodes images into RGB_565 bitmaps, downscaled toward a requested size. Inputs can be byte
 * arrays, file paths or content URIs, and images can be in either the regular or the SharpP
 * format. The regular path decodes twice: once to read only the bounds, then again with a sample
 * size from calculateInSampleSize. The SharpP path passes the requested width to SharpPDecoder.
 * Failures are reported through a caller-supplied ErrorInfo: code 3 means the decoder returned
 * null, 2 means out of memory, and 4 means another exception. The byte-array entry point rethrows
 * errors, while the file and URI entry points swallow them and return null.
 */
package com.tencent.wecomic.imgloader.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import app.config.Logger;

import com.tencent.sharpP.SharpPDecoder;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;

import java.io.IOException;
import java.io.InputStream;

public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    /**
     * Returns 1, meaning no downscaling, when either requested dimension is zero or negative or
     * the image already fits. Otherwise it starts from the ratio of the shorter side. Example: a
     * 4000x3000 image with a request of 1000x800 gives round(3000/800) = 4. The loop then checks
     * 12,000,000/16 = 750,000 against the cap of 1,600,000, so the result stays at 4.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            if (height > reqHeight || width > reqWidth) {
                if (width > height) {
                    inSampleSize = Math.round((float) height / (float) reqHeight);
                } else {
                    inSampleSize = Math.round((float) width / (float) reqWidth);
                }
                final float totalPixels = width * height;
                // The cap is twice the requested area. The loop raises the sample size one step at
                // a time until the decoded pixel count drops to or below this cap.
                final float totalReqPixelsCap = reqWidth * reqHeight * 2;
                while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                    inSampleSize++;
                }
            }
        }
        return inSampleSize;
    }

    private static Bitmap decodeNormalImg(byte[] input, int reqWidth, int reqHeight, ErrorInfo errorInfo) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels. The flag
        // must be reset before the second decode, or that decode would also return no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(input, 0, input.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and has no alpha channel, so transparent areas are not
        // preserved.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length, options);
        if (bitmap == null && errorInfo != null) {
            // Code 3 is recorded only when the decoder returns null. Thrown errors are handled by
            // the public callers.
            errorInfo.errorCode = 3;
        }
        return bitmap;
    }

    private static Bitmap decodeNormalImg(String filePath, int reqWidth, int reqHeight, ErrorInfo errorInfo) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null && errorInfo != null) {
            errorInfo.errorCode = 3;
        }
        return bitmap;
    }

    /**
     * Only reqWidth is passed to the decoder; reqHeight only decides, together with reqWidth,
     * whether a size limit applies at all. Integer.MAX_VALUE is used when no size is requested.
     */
    private static Bitmap decodeSharppImg(byte[] input, int reqWidth, int reqHeight, ErrorInfo errorInfo) {
        SharpPDecoder sharpPDecoder = new SharpPDecoder();
        // Single-element arrays act as out-parameters that the decoder fills with its own code and
        // message.
        int[] errorCode = new int[1];
        String[] errorMsg = new String[1];
        Bitmap bitmap;
        if (reqWidth > 0 && reqHeight > 0) {
            bitmap = sharpPDecoder.decodeSharpP(input, 7, reqWidth, errorCode, errorMsg);
        } else {
            bitmap = sharpPDecoder.decodeSharpP(input, 7, Integer.MAX_VALUE, errorCode, errorMsg);
        }
        if (bitmap == null && errorInfo != null) {
            errorInfo.errorMsg = errorMsg[0];
            errorInfo.subErrorCode = errorCode[0];
            errorInfo.errorCode = 3;
        }
        return bitmap;
    }

    /**
     * The file variant's decoder call takes no message array, so only subErrorCode is filled on
     * failure.
     */
    private static Bitmap decodeSharppImg(String filePath, int reqWidth, int reqHeight, ErrorInfo errorInfo) {
        SharpPDecoder sharpPDecoder = new SharpPDecoder();
        int[] errorCode = new int[1];
        Bitmap bitmap;
        if (reqWidth > 0 && reqHeight > 0) {
            bitmap = sharpPDecoder.decodeSharpP2(filePath, 7, reqWidth, errorCode);
        } else {
            bitmap = sharpPDecoder.decodeSharpP2(filePath, 7, Integer.MAX_VALUE, errorCode);
        }
        if (bitmap == null && errorInfo != null) {
            errorInfo.subErrorCode = errorCode[0];
            errorInfo.errorCode = 3;
        }
        return bitmap;
    }

    /**
     * Returns null for null input without touching errorInfo. Unlike the file variant, this one
     * rethrows after recording the error, so callers must handle OutOfMemoryError and runtime
     * exceptions. Rethrowing e1 needs no throws clause, because only unchecked exceptions can
     * reach that catch.
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] input, boolean isSharpP, int reqWidth, int reqHeight, ErrorInfo errorInfo) {
        if (input == null)
            return null;
        try {
            return isSharpP ? decodeSharppImg(input, reqWidth, reqHeight, errorInfo)
                    : decodeNormalImg(input, reqWidth, reqHeight, errorInfo);
        } catch (OutOfMemoryError e) {
            Runtime runtime = Runtime.getRuntime();
            long allocatedMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long totalMemory = runtime.maxMemory();
            if (errorInfo != null) {
                errorInfo.errorCode = 2;
                // Records heap in use in KB and the heap ceiling in MB. For example, 200 MB
                // allocated with 50 MB free gives used_mem=153600KB.
                errorInfo.subErrorMsg = "[used_mem=" + ((allocatedMemory - freeMemory) >> 10) + "KB&total_mem=" + (totalMemory >> 20) + "MB]";
            }
            throw e;
        } catch (Exception e1) {
            Log.e(TAG, "decodeSampledBitmapFromByteArray() failed, msg = " + e1.getMessage());
            if (errorInfo != null) {
                errorInfo.errorCode = 4;
                errorInfo.errorMsg = e1.toString();
            }
            throw e1;
        }
    }

    /**
     * Holds dimensions filled by decodeSize; -1 means they could not be read.
     */
    public static class DecodeOptions {
        public int outWidth;
        public int outHeight;
    }

    public static void decodeSize(String filePath, boolean isSharpP, DecodeOptions decodeOptions) {
        // Set to -1 first, so a null path or a header that cannot be parsed leaves the sentinel in
        // place.
        decodeOptions.outWidth = -1;
        decodeOptions.outHeight = -1;
        if (filePath == null) {
            return;
        }
        if (isSharpP) {
            SharpPDecoder decoder = new SharpPDecoder();
            decoder.parseHeader(filePath);
            int w = decoder.getWidth();
            int h = decoder.getHeight();
            // Values are copied only when both are positive, so a failed SharpP header parse keeps
            // -1.
            if (w > 0 && h > 0) {
                decodeOptions.outWidth = w;
                decodeOptions.outHeight = h;
            }
        } else {
            BitmapFactory.Options specify = new BitmapFactory.Options();
            specify.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, specify);
            // Copied as is; BitmapFactory itself reports -1 when it cannot read the header.
            decodeOptions.outWidth = specify.outWidth;
            decodeOptions.outHeight = specify.outHeight;
        }
    }

    /**
     * 如果解析不了，就会返回null
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath, boolean isSharpP, int reqWidth, int reqHeight, ErrorInfo errorInfo) {
        // Unlike the byte-array variant, no error escapes this method: each failure is recorded in
        // errorInfo when it is given, and null is returned.
        if (filePath == null)
            return null;
        try {
            return isSharpP ? decodeSharppImg(filePath, reqWidth, reqHeight, errorInfo)
                    : decodeNormalImg(filePath, reqWidth, reqHeight, errorInfo);
        } catch (OutOfMemoryError e) {
            if (errorInfo != null) {
                Runtime runtime = Runtime.getRuntime();
                long allocatedMemory = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                long totalMemory = runtime.maxMemory();
                errorInfo.errorCode = 2;
                errorInfo.subErrorMsg = "[used_mem=" + ((allocatedMemory - freeMemory) >> 10) + "KB&total_mem=" + (totalMemory >> 20) + "MB]";
            }
            // After an out-of-memory error, GlideImageLoader.clearMemory is called with the
            // application instance before returning null.
            GlideImageLoader.clearMemory(WeComicsApp.getInstance());
        } catch (Exception e1) {
            Log.e(TAG, "decodeSampledBitmapFromFile() failed, msg = " + e1.getMessage());
            if (errorInfo != null) {
                errorInfo.errorCode = 4;
                errorInfo.errorMsg = e1.toString();
            }
        }
        return null;
    }

    /**
     * 如果解析不了，就会返回null
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, ContentResolver contentResolver, Uri imageUri,
                                                    int reqWidth, int reqHeight, Exception[] exception) {
        // The stream is opened twice, because the bounds pass consumes the first one. Each stream
        // is closed in its own finally block, and close failures are ignored.
        InputStream input = null;
        long decodeBegin = System.currentTimeMillis();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            input = contentResolver.openInputStream(imageUri);
            BitmapFactory.decodeStream(input, null, options);
        } catch (IOException e) {
            Log.e(TAG, "decodeSampledBitmapFromUri() failed(IOException) at checking dimensions, msg = " + e.getMessage());
            // Failures during the bounds pass are stored in exception[0] only when the array has
            // room. A null or empty array just yields null.
            if (exception != null && exception.length > 0)
                exception[0] = e;
            return null;
        } catch (Exception e) {
            Log.e(TAG, "decodeSampledBitmapFromUri() failed at checking dimensions, msg = " + e.getMessage());
            if (exception != null && exception.length > 0)
                exception[0] = e;
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { // NOSONAR
                }
            }
        }
        long decodeBounds = System.currentTimeMillis();
        if (Logger.enabled) {
            Log.i(TAG, "decode w/h in " + (decodeBounds - decodeBegin) + " ms, w = "
                    + options.outWidth + ", h = " + options.outHeight);
        }
        // The same sizing rule as the byte and file paths, applied to the bounds read from the
        // URI.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        if (Logger.enabled) {
            Log.i(TAG, "inSampleSize = " + options.inSampleSize);
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            input = contentResolver.openInputStream(imageUri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            long decodeFinish = System.currentTimeMillis();
            if (Logger.enabled) {
                if (bitmap != null) {
                    Log.i(TAG, "decode bitmap in " + (decodeFinish - decodeBounds) + " ms, w = "
                            + bitmap.getWidth() + ", h = " + bitmap.getHeight());
                } else {
                    Log.i(TAG, "Uri of " + imageUri.toString() + " does not specify a valid image");
                }
            }
            return bitmap;
        } catch (IOException e) {
            Log.e(TAG, "decodeSampledBitmapFromUri() failed, msg = " + e.getMessage());
        } catch (OutOfMemoryError e) {
            // After an out-of-memory error, GlideImageLoader.clearDiskCache is called with the
            // given context before returning null.
            GlideImageLoader.clearDiskCache(context);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { // NOSONAR
                }
            }
        }
        return null;
    }
}
