package app.net.request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Upload over HttpURLConnection, used below API 21: the params and one file part go out as
 * multipart/form-data (MultipartBody), unencrypted, like MultipartPostRequest.
 */
abstract class UrlConnectionMultipartRequest extends ConnectionRequest {

    /**
     * Set when the connection opens; getUrl gives null before that.
     */
    private String mRequestUrl;

    UrlConnectionMultipartRequest(RequestBuilder config) {
        super(config);
    }

    protected abstract String getMimeType();

    protected abstract byte[] getUploadData();

    protected abstract String getUploadFilePath();

    /** An Access-Token to send instead of the one of the header provider, or null. */
    protected String getToken() {
        return null;
    }

    protected String getFieldName() {
        return "file";
    }

    /** The file name of the file part. */
    protected String getContentEncoding() {
        return "file_unnamed";
    }

    @Override
    public final String getUrl() {
        return mRequestUrl;
    }

    @Override
    protected final String getMethod() {
        return "POST";
    }

    @Override
    protected HttpURLConnection openConnection2() throws IOException {
        // getBodyText() returns the resolved URL in the RequestBuilder subclass.
        mRequestUrl = getBodyText();
        HttpURLConnection connection = (HttpURLConnection) new URL(mRequestUrl).openConnection();
        // Needed before getOutputStream can write the multipart body.
        connection.setDoOutput(true);
        return connection;
    }

    @Override
    protected void configure(HttpURLConnection connection) throws IOException {
        // Runs first so the Access-Token below replaces any the base class set; setRequestProperty
        // overwrites a header of the same name.
        super.configure(connection);
        String token = getToken();
        if (token != null) {
            connection.setRequestProperty("Access-Token", token);
        }
        MultipartBody body = new MultipartBody()
                .setTextParams(getParams())
                .setFieldName(getFieldName())
                .setFileName(getContentEncoding())
                .setContentType(getMimeType())
                .setContentTransferEncoding("binary")
                .setFileBytes(getUploadData())
                .setFilePath(getUploadFilePath());
        // Must be the boundary MultipartBody writes between parts, or the server cannot split
        // them.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MultipartBody.boundary);
        // Set before getOutputStream so the body streams without being buffered whole; writeTo
        // must write exactly contentLength bytes.
        connection.setFixedLengthStreamingMode(body.contentLength());
        body.writeTo(connection.getOutputStream());
    }
}
