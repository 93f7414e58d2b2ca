/*
 * Sends one request as a single HTTP POST over HttpURLConnection and turns the outcome into a
 * Response. intercept hands off to getResponseFromHttpWithNoretry, which opens the connection and
 * applies timeouts, optional HTTPS settings and headers. It then writes the UTF-8 parameters,
 * followed by the file bytes when the request is an APMidasUploadRequest, and reads the body only
 * on status 200. Registered HttpHandlers are told of the start in insertion order before any work,
 * and of the end in reverse order from a finally block, so each start callback is paired with an
 * end callback. Timeouts come from the owning network manager, are overridden by positive
 * per-request values, and are then clamped.
 */
package com.tencent.midas.http.midasupload;

import android.text.TextUtils;

import com.tencent.midas.http.core.HttpHandler;
import com.tencent.midas.http.core.HttpLog;
import com.tencent.midas.http.core.Interceptor;
import com.tencent.midas.http.core.Request;
import com.tencent.midas.http.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 以POST方式发送上传请求的拦截器
 */

public class APMidasHttpUploadInterceptor implements Interceptor {
    private static final String TAG = "HTTP-UPLOAD";

    /**
     * Timeout values in milliseconds: the first two are fallbacks and the last two are the upper
     * bounds that setHttpTimeout checks against.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 15000;
    private static final int DEFAULT_READ_TIMEOUT = 15000;
    private static final int DEFAULT_MAX_CONNECT_TIMEOUT = 20000;
    private static final int DEFAULT_MAX_READ_TIMEOUT = 20000;

    private static final int MAX_VALID_RETRY_TIME = 5;

    /**
     * Supplies the default timeouts; when it is null, setHttpTimeout falls back to the constants
     * above.
     */
    private final APMidasUploadNetworkManager networkManager;

    //所有的监测方法
    private final ArrayList<HttpHandler> httpHandlers = new ArrayList<>();


    APMidasHttpUploadInterceptor(APMidasUploadNetworkManager networkManager) {
        this.networkManager = networkManager;
    }

    /**
     * Null handlers are dropped, but duplicates are kept, so a handler added twice is notified
     * twice at start and twice at end.
     */
    void addHttpHandler(HttpHandler handler) {
        if (handler == null) {
            return;
        }

        httpHandlers.add(handler);
    }

    /**
     * 回调每个 handler onStart 方法
     */
    private void callAllHandlerOnStart(Request request) {
        if (httpHandlers.size() == 0) {
            return;
        }

        for (HttpHandler handler : httpHandlers) {
            handler.onHttpStart(request);
        }
    }

    /**
     * 回调每个handler onStop方法，按添加的倒序回调
     */
    private void callAllHandlerOnStop(Request request, Response response) {
        if (httpHandlers.size() == 0) {
            return;
        }

        int size = httpHandlers.size();
        // A list iterator opened at index size sits after the last element, so previous() walks
        // backwards; with handlers A then B, start runs A, B and end runs B, A.
        ListIterator<HttpHandler> iterator = httpHandlers.listIterator(size);
        while (iterator.hasPrevious()) {
            iterator.previous().onHttpEnd(request, response);
        }
    }

    @Override
    public Response intercept(Request request, Response response) {
        // The incoming response is ignored once a request exists, because a fresh Response is
        // built for each send.
        if (request == null) return response; //request为null时直接返回传入的response

        return getResponseFromHttpWithNoretry(request);
    }

    private Response getResponseFromHttpWithNoretry(Request request) {
        // Captured only for the total upload time logged at the end of the finally block.
        final long currentTime = System.currentTimeMillis();
        Response response = new Response();
        if (request == null) {
            return response;
        }
        response.setRequest(request);

        // 记录开始时间并回调handler
        request.startTime = System.currentTimeMillis();
        // Called before the try so that the finally block's end callback pairs with it even when
        // the try returns early.
        callAllHandlerOnStart(request);

        HttpURLConnection connection = null;

        ByteArrayOutputStream outputStream = null;
        InputStream inputStream = null;

        // 开始使用URLConnection发送请求，进行结果传递
        try {
            // Clears the per-attempt timing fields so they reflect only this send.
            request.resetGetOutputStreamTimeAndGetInputStreamTime();

            String urlStr = request.getFullURLString();
            HttpLog.d(TAG, "Current http request full url = " + urlStr);

            // Returns without setting a result code here, but the finally block still closes
            // resources and notifies handlers.
            if (TextUtils.isEmpty(urlStr)) {
                return response; //URL为空时直接返回
            }

            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();
            if (urlConnection == null) { //为空时直接返回
                return response;
            }
            if (!(urlConnection instanceof HttpURLConnection)) { //无法将URLConnection向HttpURLConnection转换时直接返回
                return response;
            }
            connection = (HttpURLConnection) urlConnection;
            HttpLog.d(TAG, "Create a HttpURLConnection = " + connection);
            connection.setUseCaches(false); //请不要修改为true

            // Redirects are not followed, so a 3xx reply ends as a non-200 response with no body
            // read.
            connection.setInstanceFollowRedirects(false);
            //设置超时参数
            setHttpTimeout(connection, request);

            //设置https参数
            trySetCustomHttpsVerify(connection, request);

            //添加header
            setHeaders(connection, request);

            connection.setDoInput(true);//设置接收数据
            connection.setRequestMethod("POST");//设置请求方式
            connection.setDoOutput(true);//设置可以写入数据

            //写入Parameters
            if (request.hasParameters()) {
                String allParam = request.constructAllParams();
                HttpLog.d(TAG, "All param = " + allParam);
                byte[] paramBytes = allParam.getBytes("UTF-8");
                // The declared length is the parameter bytes plus the file size; for example, 100
                // parameter bytes and a 4000-byte file give 4100. Fixed-length streaming mode
                // expects exactly that many bytes to be written.
                int fileLength = paramBytes.length;
                // 对于文件大小->直接用int转化将大于4G文件发送错误，不推荐使用
                if (request instanceof APMidasUploadRequest) {
                    APMidasUploadRequest uploadRequest = (APMidasUploadRequest) request;
                    fileLength = (int) (fileLength + uploadRequest.getFile().length());
                }
                connection.setRequestProperty("Content-Length", String.valueOf(fileLength));
                connection.setFixedLengthStreamingMode(fileLength);
                long getOutputTime = System.currentTimeMillis();
                // Opening the output stream connects to the server, so the measured output time
                // includes connection setup.
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(paramBytes);
                dos.flush();

                HttpLog.d(TAG, "write out file start");
                if (request instanceof APMidasUploadRequest) {
                    // 上传文件
                    HttpLog.d(TAG, "write out file");
                    // Any error while reading or writing the file is logged inside writeFileOut
                    // and not rethrown here.
                    writeFileOut(dos, (APMidasUploadRequest) request);
                }
                // Covers opening the stream and writing both the parameters and the file.
                request.currentGetOutputStreamTime = System.currentTimeMillis() - getOutputTime;
                try {
                    dos.close();
                } catch (IOException exe) {
                    HttpLog.e(TAG, "write out close error" + exe.getMessage());
                }

            }

            //获取返回信息
            int responseCode = connection.getResponseCode();
            HttpLog.d(TAG, "Network response code = " + responseCode);
            response.resultCode = responseCode;
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return response; //返回码不为200时不读取body
            }

            long getInputTime = System.currentTimeMillis();
            inputStream = connection.getInputStream();
            request.currentGetInputStreamTime = System.currentTimeMillis() - getInputTime;

            //解析返回body
            outputStream = new ByteArrayOutputStream();
            // Copies the body in 1 KB chunks until read signals end of stream.
            byte[] data = new byte[1024];
            int len;
            while ((len = inputStream.read(data)) > 0) {
                outputStream.write(data, 0, len);
            }
            data = outputStream.toByteArray();
            // The whole body is decoded as UTF-8 in one step, after all chunks are collected.
            response.responseBody = new String(data, "UTF-8");
            HttpLog.d(TAG, "Network response message = " + response.responseBody);
        } catch (ConnectTimeoutException exception) {
            exception.printStackTrace();
            response.exception = exception;
        } catch (SocketTimeoutException exception) {
            exception.printStackTrace();
            response.exception = exception;
        } catch (IOException exception) {
            exception.printStackTrace();
            response.exception = exception;
        } catch (Exception exception) {
            exception.printStackTrace();
            response.exception = exception;
        } finally {
            // 关闭stream，关闭连接
            closeStream(inputStream, outputStream);  //关闭stream
            if (connection != null) { //关闭connection
                connection.disconnect();
            }

            // 记录耗时
            request.currentTryTimeConsume = System.currentTimeMillis() - request.currentTryTime;

            // Only one attempt is made here, so any outcome other than 200, including an exception
            // before a code was read, marks the request as having failed all retries.
            if (response.resultCode != HttpURLConnection.HTTP_OK) {
                request.isAllRetriesFailed = true;
            }

            callAllHandlerOnStop(request, response);

            HttpLog.d("HTTP-UPLOAD-TIME", "upload time: " + (System.currentTimeMillis() - currentTime));
        }

        return response;
    }

    /**
     * Each stream is closed in its own try, so a failure closing the input still lets the output
     * be flushed and closed.
     */
    private void closeStream(InputStream inputStream, OutputStream outputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries with an empty or null key are skipped; values are passed to the connection
     * unchanged.
     */
    private void setHeaders(HttpURLConnection connection, Request request) {
        if (request == null) {
            return;
        }

        HashMap<String, String> headers = request.getHttpHeaders();
        if (headers == null) {
            return;
        }

        if (headers.size() <= 0) {
            return;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key)) {
                connection.setRequestProperty(key, value);
            }
        }
    }

    /**
     * Example: with manager defaults of 15000, a request connectTimeout of 30000 is clamped to
     * 20000. A request readTimeout of 0 keeps the manager's 15000, and a manager value of 0 falls
     * back to 15000.
     */
    private void setHttpTimeout(HttpURLConnection connection, Request request) {
        if (connection == null) {
            return;
        }

        int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        int readTimeout = DEFAULT_READ_TIMEOUT;
        if (this.networkManager != null) {
            connectTimeout = this.networkManager.defaultConnectTimeout;
            readTimeout = this.networkManager.defaultReadTimeout;
        }

        if (request != null && request.connectTimeout > 0) {
            // 请求中设置了该参数，则以该参数为准进行填充
            connectTimeout = request.connectTimeout;
        }
        if (request != null && request.readTimeout > 0) {
            // 请求中设置了该参数，则以该参数为准进行填充
            readTimeout = request.readTimeout;
        }

        // 限制设定超时的范围
        if (connectTimeout > DEFAULT_MAX_CONNECT_TIMEOUT) {
            connectTimeout = DEFAULT_MAX_CONNECT_TIMEOUT;
        }
        if (connectTimeout <= 0) {
            connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        }
        if (readTimeout > DEFAULT_MAX_READ_TIMEOUT) {
            readTimeout = DEFAULT_READ_TIMEOUT;
        }
        if (readTimeout <= 0) {
            readTimeout = DEFAULT_READ_TIMEOUT;
        }

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
    }

    /**
     * Applies only when the request reports HTTPS and the connection really is an
     * HttpsURLConnection; only non-null custom values replace the platform defaults.
     */
    private static void trySetCustomHttpsVerify(HttpURLConnection connection, Request request) {
        if (connection == null) {
            return;
        }

        if (request == null) {
            return;
        }

        if (!request.isHttpsRequest()) {
            return;
        }

        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }

        HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
        HostnameVerifier hostnameVerifier = request.getCustomHostnameVerifier();
        if (hostnameVerifier != null) {
            httpsConnection.setHostnameVerifier(hostnameVerifier);
        }

        SSLSocketFactory socketFactory = request.getCustomSSLSocketFactory();
        if (socketFactory != null) {
            httpsConnection.setSSLSocketFactory(socketFactory);
        }
    }

    /**
     * Streams the file in 4 KB chunks into the already opened request body, and closes the file in
     * finally whether or not the copy succeeds.
     */
    private void writeFileOut(DataOutputStream dos, APMidasUploadRequest request) {
        FileInputStream fis = null;
        try {
            HttpLog.d(TAG, "encode file length: " + request.getFile().length());
            fis = new FileInputStream(request.getFile());
            byte[] buffer = new byte[4096]; //4KB
            int len;
            while ((len = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, len);
            }
            dos.flush();
        } catch (Exception exce) {
            exce.printStackTrace();
            HttpLog.e(TAG, "write http out failed: " + Arrays.toString(exce.getStackTrace()));
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
