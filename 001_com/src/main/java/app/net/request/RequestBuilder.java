/*
 * Collects the settings for one HTTP call through setters and turns them into a concrete HttpCall
 * in build. On SDK 21 and above, a POST goes to the OkHttp classes (multipart when a MIME type and
 * upload data or a file path are present) and every other method goes to GetRequest2. Below 21,
 * anonymous subclasses of the HttpURLConnection request classes read this builder's fields through
 * their getters and supply defaults for unset flags. resolveUrl is shared by both paths to join
 * relative paths onto the configured base URLs. The built requests read this builder's fields when
 * they run, so setters called after build can still change them.
 */
package app.net.request;

import android.os.Build;

import java.util.HashMap;

public class RequestBuilder {

    String method = "GET";
    String url;
    HashMap<String, ?> params;
    HeaderProvider headers;
    RetryPolicy options;
    RequestTag cachePolicy;
    long minDuration;
    long cacheDuration;
    boolean hasCacheDuration;
    HashMap<String, Object> attributes;
    String contentEncoding;
    String mimeType;
    byte[] uploadData;
    String uploadFilePath;
    /**
     * Integer.MIN_VALUE marks the flags as unset; the pre-21 classes replace it with 6 for POST
     * and 0 for GET, while the OkHttp classes receive it unchanged.
     */
    int flags = Integer.MIN_VALUE;
    String token;
    String charset;

    /**
     * An absolute http(s) URL is returned unchanged; otherwise url is appended to the chosen base
     * with no separator added, so a base ending in "/api/" plus "v1/x" gives ".../api/v1/x". It
     * throws if that base is missing or is not http(s), and url must be non-null.
     */
    public static String resolveUrl(String url, int flags) {
        // bit 1 selects the user base URL
        boolean fromBaseUser = (flags & 1) != 0;
        StringBuilder sb = new StringBuilder();
        if (url.startsWith("https://") || url.startsWith("http://")) {
            sb.append(url);

        } else {

            String baseUrl = fromBaseUser ? RequestConfig.baseUserUrl : RequestConfig.baseUrl;
            if (baseUrl == null) {
                throw new RuntimeException("App config 'BaseUrl' or 'BaseUserUrl' not found");
            }
            if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
                throw new RuntimeException("App config 'BaseUrl' or 'BaseUserUrl' must start with 'http://' or 'https://'");
            }

            sb.append(baseUrl);
            sb.append(url);
        }
        return sb.toString();
    }

    /**
     * When this has been set, the pre-21 GET and form/JSON POST classes return it from getTimeout;
     * otherwise they keep the superclass value.
     */
    public RequestBuilder setCacheDuration(long millis) {
        cacheDuration = millis;
        hasCacheDuration = true;
        return this;
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * MultipartPostRequest uses this as the multipart file name, and the pre-21 multipart request
     * returns it from getContentEncoding when set.
     */
    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public HashMap<String, Object> getAttributes() {
        return attributes;
    }

    public RequestBuilder setCachePolicy(RequestTag cachePolicy) {
        this.cachePolicy = cachePolicy;
        return this;
    }

    /**
     * For a POST, a non-null MIME type together with non-null data makes build choose a multipart
     * request.
     */
    public void setUploadData(String mime, byte[] uploadData) {
        this.mimeType = mime;
        this.uploadData = uploadData;
    }

    /**
     * RequestResponse.readBody sleeps until at least this many milliseconds have passed since
     * execute2 started; 0 or less disables the delay.
     */
    public void setMinDuration(long minDuration) {
        this.minDuration = minDuration;
    }

    public RequestBuilder setMethod(String method) {
        this.method = method;
        return this;
    }

    public RequestBuilder setParams(HashMap<String, ?> params) {
        this.params = params;
        return this;
    }

    public RequestBuilder setHeaders(HeaderProvider value) {
        this.headers = value;
        return this;
    }

    /**
     * Null keys are rejected, and the map is created lazily, so getAttributes returns null until
     * the first put.
     */
    public RequestBuilder putAttribute(String key, Object val) {
        if (key == null) {
            throw new IllegalArgumentException("'key' can not be null");
        }
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        attributes.put(key, val);
        return this;
    }

    public HttpCall build() {
        // Method matching ignores case; on 21 and above, anything other than POST, including
        // unsupported verbs, becomes a GetRequest2.
        if (Build.VERSION.SDK_INT >= 21) {
            if (method.equalsIgnoreCase("POST")) {
                // A MIME type alone is not enough: with neither data nor a file path, the POST is
                // sent as a plain OkHttpPostRequest.
                if (mimeType != null && (uploadFilePath != null || uploadData != null)) {
                    return new MultipartPostRequest(this);
                }
                return new OkHttpPostRequest(this);
            }

            return new GetRequest2(this);
        } else {
            if (method.equalsIgnoreCase("POST")) {
                if (mimeType != null && (uploadFilePath != null || uploadData != null)) {
                    return new UrlConnectionMultipartRequest(this) {

                        @Override
                        protected HashMap<String, ?> getParams() {
                            return params;
                        }

                        @Override
                        protected String getBodyText() {
                            return resolveUrl(url, getFlags());
                        }

                        @Override
                        public HeaderProvider getHeaderProvider() {
                            return headers;
                        }

                        @Override
                        protected RetryPolicy getRetryPolicy() {
                            return options;
                        }

                        @Override
                        protected String getMimeType() {
                            return mimeType;
                        }

                        @Override
                        protected String getToken() {
                            // A null token falls back to the superclass value.
                            return token == null ? super.getToken() : token;
                        }

                        @Override
                        protected byte[] getUploadData() {
                            return uploadData;
                        }

                        @Override
                        protected String getUploadFilePath() {
                            return uploadFilePath;
                        }

                        @Override
                        protected String getFieldName() {
                            // Returns charset as the upload field name when set, as
                            // MultipartPostRequest does.
                            return charset == null ? super.getFieldName() : charset;
                        }

                        @Override
                        protected String getContentEncoding() {
                            return contentEncoding == null ? super.getContentEncoding() : contentEncoding;
                        }

                        protected int getFlags() {
                            return flags == Integer.MIN_VALUE ? 6 : flags;
                        }
                    };
                }
                return new UrlConnectionRequest(this) {

                    @Override
                    protected HashMap<String, ?> getParams() {
                        return params;
                    }

                    @Override
                    protected String getBodyText() {
                        // UrlConnectionRequest opens whatever getBodyText returns, so this
                        // resolved URL becomes the connection target.
                        return resolveUrl(url, getFlags());
                    }

                    @Override
                    public HeaderProvider getHeaderProvider() {
                        return headers;
                    }

                    @Override
                    protected RetryPolicy getRetryPolicy() {
                        return options;
                    }

                    @Override
                    protected long getTimeout() {
                        return hasCacheDuration ? cacheDuration : super.getTimeout();
                    }

                    @Override
                    protected ContentType getContentType() {
                        int flags = getFlags();
                        if ((flags & 2) != 0) {
                            if ((flags & 4) != 0) {
                                return ContentType.APPLICATION_JSON;
                            }
                            return ContentType.APPLICATION_JSON_ENCODED;
                        }
                        return super.getContentType();
                    }

                    protected int getFlags() {
                        // Unset flags become 6 (bits 2 and 4), so getContentType above picks
                        // APPLICATION_JSON. Flags 2 would pick APPLICATION_JSON_ENCODED, and flags
                        // without bit 2 fall back to the superclass choice; bit 1 is clear in 6,
                        // so resolveUrl uses baseUrl.
                        return flags == Integer.MIN_VALUE ? 6 : flags;
                    }
                };
            } else if (method.equalsIgnoreCase("GET")) {
                return new GetRequest(this) {
                    @Override
                    protected HashMap<String, ?> getParams() {
                        return params;
                    }

                    @Override
                    protected String getBodyText() {
                        return resolveUrl(url, getFlags());
                    }

                    @Override
                    public HeaderProvider getHeaderProvider() {
                        return headers;
                    }

                    @Override
                    protected RetryPolicy getRetryPolicy() {
                        return options;
                    }

                    @Override
                    protected long getTimeout() {
                        return hasCacheDuration ? cacheDuration : super.getTimeout();
                    }

                    protected int getFlags() {
                        // GET defaults to 0, so bit 1 is clear and resolveUrl uses the plain base
                        // URL.
                        return flags == Integer.MIN_VALUE ? 0 : flags;
                    }
                };
            } else {
                // Below 21, only GET and POST are accepted.
                throw new IllegalArgumentException("Method '" + method + "' is not supported.");
            }
        }
    }
}
