package app.net.request;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * POST used when a MIME type and upload data or a file path are set. It sends params and one file
 * part as multipart/form-data.
 */
class MultipartPostRequest extends ApiRequest {

    private String mRequestUrl;

    MultipartPostRequest(RequestBuilder config) {
        super(config);
    }

    @Override
    protected RequestResult doRequest() {
        j.a0.a builder = new j.a0.a();

        mRequestUrl = RequestBuilder.resolveUrl(config.url, config.flags);
        builder.b(mRequestUrl);

        HeaderProvider provider = this.config.headers;
        Map<String, String> headers = null;
        if (provider != null) {
            headers = provider.getHeaders();
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.b(header.getKey(), header.getValue());
                }
            }
        }

        String mimeType = config.mimeType;
        // Missing values are logged and replaced so the request still goes out, with an empty type
        // or an empty body.
        if (mimeType == null) {
            Log.e("OkHttpRequest", "An upload request with null MIME type.");
            mimeType = "";
        }

        byte[] uploadData = config.uploadData;
        String uploadFilePath = config.uploadFilePath;
        if (uploadData == null && uploadFilePath == null) {
            Log.e("OkHttpRequest", "An upload request with both null upload data and null upload file path.");
            uploadData = new byte[]{};
        }
        // The config's charset field holds the part's field name and contentEncoding holds the
        // file name. The defaults are "file" and "file_unnamed".
        String fieldName = "file";
        if (config.charset != null) {
            fieldName = config.charset;
        }
        String fileName = "file_unnamed";
        if (config.contentEncoding != null) {
            fileName = config.contentEncoding;
        }

        j.w.a multipartBuilder = new j.w.a();
        multipartBuilder.a(j.w.f);
        if (config.params != null && config.params.size() > 0) {
            for (String key : config.params.keySet()) {
                // Values go through String.valueOf, so a null becomes the text "null".
                multipartBuilder.a(key, String.valueOf(config.params.get(key)));
            }
        }
        // A file path wins over in-memory data when both are set.
        if (uploadFilePath != null) {
            multipartBuilder.a(fieldName, fileName, j.b0.a(j.v.b(mimeType), new File(uploadFilePath)));
        } else {
            multipartBuilder.a(fieldName, fileName, j.b0.a(j.v.b(mimeType), uploadData));
        }
        builder.a(multipartBuilder.a());

        int responseCode = -1;
        j.a0 request = null;
        try {
            request = builder.a();
            j.c0 response = httpClient.a(request).execute();

            responseCode = response.c();
            if (!response.f()) {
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
