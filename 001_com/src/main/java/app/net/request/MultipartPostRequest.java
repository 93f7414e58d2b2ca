/*
 * Sends a multipart/form-data POST through the shared OkHttp client. Every param becomes a text
 * field, and one file part carries either the file at uploadFilePath or the uploadData bytes.
 * RequestBuilder.build picks this class on SDK 21 and above for a POST that has a MIME type and
 * some upload source. The outcome is packed into a RequestResult, and a non-2xx reply becomes a
 * failed result that keeps the status code.
 */
package app.net.request;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class MultipartPostRequest extends ApiRequest {

    private String mRequestUrl;

    MultipartPostRequest(RequestBuilder config) {
        super(config);
    }

    @Override
    protected RequestResult doRequest() {
        Request.Builder builder = new Request.Builder();

        // The URL is stored for getUrl, so getUrl returns null until doRequest has run.
        mRequestUrl = RequestBuilder.resolveUrl(config.url, config.flags);
        builder.url(mRequestUrl);

        HeaderProvider provider = this.config.headers;
        Map<String, String> headers = null;
        if (provider != null) {
            headers = provider.getHeaders();
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // header() replaces any value already set under that name.
                    builder.header(header.getKey(), header.getValue());
                }
            }
        }

        String mimeType = config.mimeType;
        if (mimeType == null) {
            Log.e("OkHttpRequest", "An upload request with null MIME type.");
            // MediaType.parse of an empty string yields null, so the part is sent with no content
            // type rather than failing.
            mimeType = "";
        }

        byte[] uploadData = config.uploadData;
        String uploadFilePath = config.uploadFilePath;
        if (uploadData == null && uploadFilePath == null) {
            Log.e("OkHttpRequest", "An upload request with both null upload data and null upload file path.");
            // An empty part is sent rather than aborting the upload.
            uploadData = new byte[]{};
        }
        // config.charset, when set, supplies the form field name and config.contentEncoding the
        // file name; with both null the part is named "file" with file name "file_unnamed".
        String fieldName = "file";
        if (config.charset != null) {
            fieldName = config.charset;
        }
        String fileName = "file_unnamed";
        if (config.contentEncoding != null) {
            fileName = config.contentEncoding;
        }

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        if (config.params != null && config.params.size() > 0) {
            for (String key : config.params.keySet()) {
                multipartBuilder.addFormDataPart(key, String.valueOf(config.params.get(key)));
            }
        }
        // When both are set, the file path takes precedence over uploadData.
        if (uploadFilePath != null) {
            multipartBuilder.addFormDataPart(fieldName, fileName, RequestBody.create(MediaType.parse(mimeType), new File(uploadFilePath)));
        } else {
            multipartBuilder.addFormDataPart(fieldName, fileName, RequestBody.create(MediaType.parse(mimeType), uploadData));
        }
        builder.post(multipartBuilder.build());

        // -1 stays in the result when the call fails before any response arrives.
        int responseCode = -1;
        Request request = null;
        try {
            request = builder.build();
            Response response = httpClient.newCall(request).execute();

            responseCode = response.code();
            if (!response.isSuccessful()) {
                // Routing a non-2xx reply through the catch yields a failed result that still
                // carries its status code, such as 404.
                throw new IOException("Unexpected code " + responseCode);
            }
            return new RequestResult(request, response, true, responseCode, false, null, false);
        } catch (IOException e) {
            return new RequestResult(request, null, false, responseCode, true, e, false);
        }
    }

    @Override
    String getUrl() {
        return mRequestUrl;
    }
}
