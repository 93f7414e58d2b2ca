/*
 * Uploads bitmaps one at a time as JPEG to v1/User/uploadPicture and collects the returned URLs.
 * Each request carries the common headers and a fresh random UUID as the file name. It is executed
 * and parsed before the next picture is handled, and every failure is counted.
 */
package com.tencent.wecomic.util2;

import android.graphics.Bitmap;

import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;
import app.config.Logger;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.comic.data.UrlResponse;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.UUID;

public class PictureUploader {

    /**
     * code is 2 when every picture uploads, otherwise 1. urls follows the input order and holds
     * null at each index that failed.
     */
    public static class UploadResult {
        public int code;
        public String[] urls;
    }

    /**
     * An empty array gives code 2 and an empty urls array.
     */
    public static UploadResult uploadPictures(Bitmap[] pics) {
        UploadResult result = new UploadResult();
        result.code = 1;
        result.urls = new String[pics.length];

        JSONArray names = new JSONArray();
        int errCount = 0;
        int count = pics.length;
        for (int index = 0; index < count; ++index) {
            // A picture that cannot be encoded counts as an error and is not sent. The loop goes
            // on with the remaining pictures.
            byte[] payload = MediaUtils.compressToJpeg(pics[index]);
            if (payload == null) {
                errCount += 1;
                continue;
            }
            RequestBuilder builder = new RequestBuilder();
            builder.setUrl("v1/User/uploadPicture");
            builder.setMethod("POST");
            builder.setUploadData("image/*", payload);
            builder.setHeaders(CommonHeaders.getInstance());

            // The same UUID is sent both as the content encoding and as the file param.
            String name = UUID.randomUUID().toString();
            builder.setContentEncoding(name);
            HashMap<String, String> map = new HashMap<>();
            map.put("file", name);
            builder.setParams(map);

            HttpCall call = builder.build();
            Object resp0 =
                    new ResponseParser(call.execute2()).parse();
            // Only a String body that parses into a UrlResponse with errorCode 2 stores its URL.
            // Any other result falls through to the error count.
            if (resp0 instanceof String) {
                String respStr = (String) resp0;
                Logger.debug("UploadUtils", "Resp(v1/User/uploadPicture) = "+respStr);
                UrlResponse resp =
                        ServerResponse.fromJson2(respStr, UrlResponse.class);
                if (resp != null && resp.errorCode == 2) {
                    result.urls[index] = resp.url;
                    names.put(result.urls[index]);
                    continue;
                }
            }
            errCount += 1;
        }
        // One failure is enough for code 1, but the uploaded URLs are still filled in. Example:
        // three pictures with the second one failing give code 1 and urls [a, null, c].
        if (errCount > 0) {
            return result;
        }

        result.code = 2;
        names.toString();
        return result;
    }

}
