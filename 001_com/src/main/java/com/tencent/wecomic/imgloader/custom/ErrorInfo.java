package com.tencent.wecomic.imgloader.custom;

import java.util.HashMap;

/**
 * What is known about one failed image load: the response the interceptor saw and the error codes
 * set on the way (1 download failed, 2 out of memory, 3 decode failed, 4 other error). Instances
 * are pooled by ProgressManager, so reset() must clear every field.
 */
public class ErrorInfo {
    public String url;
    public String headers;
    public String contentType;
    public long contentLength;
    public long curDownloadByte;
    public long costTime;
    public boolean canceled;
    public int errorCode;
    public String errorMsg;
    public int subErrorCode;
    public String subErrorMsg;
    public String md5;
    public int requestId;

    /**
     * Every field goes back to its declared default, so a pooled instance reads like a new one.
     */
    public void reset() {
        url = null;
        headers = null;
        contentType = null;
        contentLength = 0;
        curDownloadByte = 0;
        costTime = 0;
        canceled = false;
        errorCode = 0;
        errorMsg = null;
        subErrorCode = 0;
        subErrorMsg = null;
        md5 = null;
        requestId = 0;
    }

    /**
     * The failure as the parameters of the image-load beacon; status 1 marks a failure, where a
     * finished download reports status 2.
     */
    public HashMap<String, String> getErrorinfoMap() {
        // Null fields such as url or contentType go into the map as null values.
        HashMap<String, String> map = new HashMap<>();
        map.put("url", url);
        map.put("status", "1");
        // Numbers are sent as decimal strings, since every beacon parameter is a string.
        map.put("time_cost", String.valueOf(costTime));
        map.put("mime_type", contentType);
        map.put("content_length", String.valueOf(contentLength));
        map.put("error_code", String.valueOf(errorCode));
        map.put("error_msg", errorMsg);
        map.put("sub_error_code", String.valueOf(subErrorCode));
        map.put("sub_error_msg", subErrorMsg);
        return map;
    }

    @Override
    public String toString() {
        // headers, md5, requestId, canceled and curDownloadByte are left out of this text.
        return "ErrorInfo{url=" + url + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg
                + ", subErrorCode=" + subErrorCode + ", subErrorMsg=" + subErrorMsg
                + ", contentType=" + contentType + ", contentLength=" + contentLength
                + ", costTime=" + costTime + '}';
    }
}
