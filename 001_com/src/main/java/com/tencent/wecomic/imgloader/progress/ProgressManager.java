/*
 * Attaches download tracking to an OkHttp client builder used for image loading: `with` sets
 * timeouts, a DNS resolver and a network interceptor. Callers register ProgressListener objects
 * per URL. The interceptor looks them up by "key_"+url, checks the response, posts completion or
 * error callbacks to the main thread, and then drops that URL's entry. Per-request ErrorInfo
 * objects come from a shared SimplePool and go back to it after the callbacks. When the app is
 * ready, an event listener also reports timing and DNS outcome events through BeaconWrapper.
 */
package com.tencent.wecomic.imgloader.progress;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.imgloader.custom.ErrorInfo;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.AppUtils;

import app.net.request.HttpDnsResolver;
import app.net.request.MetricsSink;
import app.net.request.TimingEventListener;
import app.config.Logger;

import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class ProgressManager {

    public static final String TAG = "ProgressManager";

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile ProgressManager mProgressManager;
    /**
     * Maps "key_"+url to the listeners waiting on that URL; an entry is removed once that
     * download's completion or error has been delivered.
     */
    private final Map<String, List<ProgressListener>> mResponseListeners = new ConcurrentHashMap<>();
    private final SimplePool mPool;
    /**
     * Bound to the main looper, so every listener callback posted through it runs on the UI
     * thread.
     */
    private final Handler mHandler ;
    private static final String KEY_PRE = "key_";

    private ProgressManager() {
        // At most 15 idle ErrorInfo objects are kept; any released beyond that are dropped.
        mPool = new SimplePool(15);
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns obj unchanged so it can be used inline, and throws NullPointerException carrying
     * message when obj is null.
     */
    static <T> T checkNotNull(T obj, String message) {
        if (obj == null)
            throw new NullPointerException(message);
        else
            return obj;
    }

    public static final ProgressManager getInstance() {
        if (null == mProgressManager) {
            synchronized (ProgressManager.class) {
                if (null == mProgressManager) {
                    mProgressManager = new ProgressManager();
                }
            }
        }
        return mProgressManager;
    }

    /**
     * addResponseListener, intercept and callBackError must all build keys this way, or lookups
     * and removals miss.
     */
    private String getRequestKey(String url) {
        return KEY_PRE + url;
    }

    /**
     * Resets before pooling so a later acquire gets a blank ErrorInfo; null is ignored.
     */
    private void putObject2Pool(ErrorInfo info) {
        if (null != info) {
            info.reset();
            mPool.release(info);
        }
    }

    /**
     * Formats bytes as lowercase hex, two characters each: byte -1 becomes 255 and then "ff", and
     * byte 10 becomes "a", padded to "0a". Null gives "".
     */
    private String toMD5Str(byte[] bys) {
        if (null == bys) {
            return "";
        }
        StringBuilder md5str = new StringBuilder();
        int digital;
        for (int i = 0; i < bys.length; i++) {
            digital = bys[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString();
    }

    /**
     * Registers listener for url, creating the list on first use; a listener whose getRequestId
     * matches one already in the list is not added again.
     */
    public void addResponseListener(String url, ProgressListener listener) {
        String key = getRequestKey(url);
        List<ProgressListener> listeners;
        // The lock makes check-then-create atomic, so two callers registering the same url share
        // one list.
        synchronized (ProgressManager.class) {
            listeners = mResponseListeners.get(key);
            if (null == listeners) {
                listeners = new LinkedList<>();
                mResponseListeners.put(key, listeners);
            }
        }
        if (!AppUtils.isListEmpty(listeners)) {
            boolean isExisted = false;
            for (ProgressListener listener1 : listeners) {
                if ((listener1.getRequestId() == listener.getRequestId())) {
                    isExisted = true;
                    break;
                }
            }
            if (!isExisted) {
                listeners.add(listener);
            }
        } else {
            listeners.add(listener);
        }
    }

    /**
     * Installed as a network interceptor, so it runs on OkHttp's worker thread for each request;
     * all listener callbacks are handed to mHandler.
     */
    class MyImageDecodeInterceptor implements Interceptor {
        /**
         * Stays null when the app was not ready at construction; then no timings or content
         * lengths are recorded.
         */
        private TimingEventListener mEventListener;

        public MyImageDecodeInterceptor(OkHttpClient.Builder builder) {
            buildEventListenerIfNeed(builder);
        }

        /**
         * Only the builder passed here gets the factory, and that factory returns this single
         * listener for every call.
         */
        private void buildEventListenerIfNeed(OkHttpClient.Builder builder) {
            if (!WeComicsApp.getInstance().isAppReady()) {
                return;
            }
            mEventListener = new TimingEventListener(new MetricsSink() {
                @Override
                public void logEvent(String eventName, HashMap<String, String> extraData) {
                    HashMap<String, String> extra = new HashMap<>();
                    if (!WeComicsApp.getInstance().isAppReady()) {
                        return;
                    }
                    // An empty error_msg means success: the URL and size go to http_dns_success.
                    // Otherwise the URL, error code and message go to http_dns_fail.
                    String reason = extraData.get("error_msg");
                    if (WeComicsApp.getInstance().isReady()) {
                        if (TextUtils.isEmpty(reason)) {
                            extra.put("image_url", extraData.get("url"));
                            extra.put("image_size", extraData.get("content_length"));
                            BeaconWrapper.trackEventWithParams("http_dns_success", extra);
                        } else {
                            extra.put("image_url", extraData.get("url"));
                            extra.put("error_code", extraData.get("error_code"));
                            extra.put("error_msg", extraData.get("error_msg"));
                            BeaconWrapper.trackEventWithParams("http_dns_fail", extra);
                        }
                    }
                    // ratio is 0..99, so ratio + 1 is 1..100. With a session count of 30, a
                    // request is sampled when ratio is 0..29, about 30 percent of the time.
                    int ratio = (int) (Math.random() * 100.0);
                    // report every request at 100, none at 0, otherwise a random sample of that percentage
                    boolean isSampled = WeComicsApp.getInstance().getSessionCount() == 100
                            || (WeComicsApp.getInstance().getSessionCount() != 0 && ratio + 1 <= WeComicsApp.getInstance().getSessionCount());
                    if (isSampled) {
                        String dnsTime = extraData.get("dnsTime");
                        // A DNS time that is missing, non-numeric or "0" is taken as a reused
                        // lookup and reported as "2"; a value such as "35" gives "1".
                        boolean reuse = TextUtils.isEmpty(dnsTime) || !TextUtils.isDigitsOnly(dnsTime) || TextUtils.equals("0", dnsTime);
                        HashMap<String, String> result = new HashMap<>();
                        result.put("imageUrl", extraData.get("url"));
                        result.put("dns", extraData.get("dnsTime"));
                        result.put("connect", extraData.get("connectTime"));
                        result.put("tls", extraData.get("secureConnectTime"));
                        result.put("request", extraData.get("requestTime"));
                        result.put("response", extraData.get("responseTime"));
                        result.put("latency", extraData.get("latency"));
                        result.put("cost", extraData.get("networkCostTime"));
                        result.put("host_type", WeComicsApp.getInstance().isReady() ? "2" : "1");
                        result.put("reuse", !reuse ? "1" : "2");
                        BeaconWrapper.trackEventWithParams("image_request_info", result);
                    }
                }

                @Override
                public boolean needExtraData() {
                    return true;
                }
            });

            builder.eventListenerFactory((EventListener.Factory) call -> mEventListener);
        }

        /**
         * Runs on the main thread. costTime is the request start time, so the elapsed milliseconds
         * are computed at delivery. An errorCode already set on info is kept, and only a zero code
         * takes code and msg. Afterwards the URL's listeners are removed and info goes back to the
         * pool.
         */
        private void callBackError(final List<ProgressListener> listeners, final ErrorInfo info, final long costTime, final int code, final String msg) {
            mHandler.post(() -> {
                if (AppUtils.isListEmpty(listeners)) {
                    putObject2Pool(info);
                    return;
                }
                long costtime = System.currentTimeMillis() - costTime;
                for (ProgressListener listener : listeners) {
                    info.requestId = listener.getRequestId();
                    info.costTime = costtime;
                    if (info.errorCode == 0) {
                        info.errorCode = code;
                        info.errorMsg = msg;
                    }
                    listener.onDownloadError(info);
                }
                mResponseListeners.remove(getRequestKey(info.url));
                putObject2Pool(info);
            });
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // Each request takes one ErrorInfo from the pool; every path below hands it to
            // callBackError or DownloadCompleteTask, which return it to the pool.
            final ErrorInfo info = mPool.acquire();
            String url = request.url().toString();
            info.url = url;
            String key = getRequestKey(url);
            long startTime = System.currentTimeMillis();
            // Listeners are read once here, so ones added after this point are not notified for
            // this request.
            List<ProgressListener> listeners = mResponseListeners.get(key);
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                // The error is posted before rethrowing; the thrown IOException carries only a
                // fixed message.
                callBackError(listeners, info, startTime, 1, "io exception:" + e.getMessage());
                throw new IOException("socketexception");
            }
            if (response.isSuccessful() && null != response.body()) {

                String contentType = response.header("content-type", "");

                final String contentLength = response.header("content-length", "");

                //header
                Headers headers = response.headers();

                // Headers are joined as name=value pairs separated by commas, and the trailing
                // comma is cut off below.
                StringBuilder headerbuilder = new StringBuilder();
                for (int i = 0; i < headers.size(); i++) {
                    headerbuilder.append(headers.name(i)).append("=").append(headers.value(i)).append(",");
                }
                String headerstr = headerbuilder.toString();

                info.headers = headerstr.substring(0, headerstr.length() - 1);
                info.contentType = contentType;

                // Content length must be a plain digit string. "1024" passes, while a missing
                // header or "-1" reports error code 1 and the response is still returned to the
                // caller.
                if (TextUtils.isEmpty(contentLength) || !TextUtils.isDigitsOnly(contentLength)) {
                    callBackError(listeners, info, startTime, 1, "contentLength is " + contentLength);
                    return response;
                }
                long contentLengthLong = Long.parseLong(contentLength);

                // Gives the timing listener the size under the same key, so it can be added to
                // that request's metrics.
                if (mEventListener != null) {
                    mEventListener.recordContentLength(key, contentLengthLong);
                }
                info.contentLength = contentLengthLong;

                try {

                    // isSuccessful accepts any 2xx, but only 200 posts completion. For example,
                    // 206 reports error code 1 and falls through to return the response.
                    if (null != response.body() && response.code() == 200) {
                        // Percent 0 is below 100, so notifyDownloadCompleted delivers
                        // onDownloadCompleted to every listener.
                        mHandler.post(new DownloadCompleteTask(this, info, listeners, 0, request, startTime, contentType, key));
                        return response;
                    }
                    callBackError(listeners, info, startTime, 1, "response.body() == null");

                } catch (Throwable e) {
                    e.printStackTrace();
                    if (Logger.enabled) {
                        Logger.log("ProgressManagerimage", "exception:" + e.getMessage());
                    }
                    callBackError(listeners, info, startTime, 2, "require byte");
                    return response;
                }
            } else {
                // Non-2xx responses, or a missing body, report error code 1; the response is still
                // returned.
                callBackError(listeners, info, startTime, 1, "code not 200");
            }
            return response;
        }

        /**
         * Runs on the main thread through DownloadCompleteTask. info goes back to the pool first,
         * since it is not passed to listeners here. Each listener gets the URL, the milliseconds
         * since startTime and the content type, and then the key's entry is removed.
         */
        public void notifyDownloadCompleted(final ErrorInfo info, final List listeners, int percent, Request request, long startTime, String contentType, String key) {
            putObject2Pool(info);
            if (AppUtils.isListEmpty(listeners)) {
                return;
            }
            if (percent < 100) {
                for (Object obj : listeners) {
                    ProgressListener listener = (ProgressListener) obj;
                    listener.onDownloadCompleted(request.url().toString(), System.currentTimeMillis() - startTime, contentType);
                }
                mResponseListeners.remove(key);
                if (Logger.enabled) {
                    Logger.log(TAG, "download complete!! size:" + listeners.size() + " url:" + request.url());
                }
            }
        }
    }

    /**
     * Encodes bm as PNG at quality 100 and returns the bytes. The bitmap is recycled afterwards,
     * so the caller must not use it again. Null or already recycled input returns null.
     */
    public byte[] bitmap2Bytes(Bitmap bm) {
        if (null == bm || bm.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        byte[] currentData;
        try {
            baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            currentData = baos.toByteArray();
            bm.recycle();
        } catch (Exception e) {
            // Exceptions propagate to the caller; the finally block still closes the stream.
            throw e;
        } finally {
            try {
                if (null != baos) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return currentData;
    }

    /**
     * Mutates and returns the same builder. Call it before build() so the interceptor and event
     * listener factory take effect. Connect, read and write timeouts are each 5 seconds.
     */
    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        checkNotNull(builder, "builder cannot be null");
        builder.connectTimeout(5L, TimeUnit.SECONDS);
        builder.readTimeout(5L, TimeUnit.SECONDS);
        builder.writeTimeout(5L, TimeUnit.SECONDS);

        // The resolver receives the app's ready state as it is at this moment.
        builder.dns(new HttpDnsResolver(WeComicsApp.getInstance().isReady()));

        builder.addNetworkInterceptor(new MyImageDecodeInterceptor(builder));

        return builder;
    }
}
