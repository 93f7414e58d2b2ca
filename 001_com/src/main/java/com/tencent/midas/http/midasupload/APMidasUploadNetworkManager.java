/*
 * Configures how upload requests are run. It builds the interceptor chain in the order front,
 * built-in, end, where the built-in part is gzip, then Base64, then the HTTP upload interceptor
 * that performs the send. It also supplies the Dispatcher, the Delivery used for callbacks
 * (main-thread by default), default retry and timeout values, and a concurrent registry of async
 * calls. The registry lets calls be cancelled all at once or by request name. newCall wraps each
 * request in an APMidasHttpUploadCall bound to this manager.
 */
package com.tencent.midas.http.midasupload;

import android.text.TextUtils;

import com.tencent.midas.http.core.Call;
import com.tencent.midas.http.core.Delivery;
import com.tencent.midas.http.core.Dispatcher;
import com.tencent.midas.http.core.ExecutableCall;
import com.tencent.midas.http.core.HttpHandler;
import com.tencent.midas.http.core.INetworkManager;
import com.tencent.midas.http.core.Interceptor;
import com.tencent.midas.http.core.MainThreadDelivery;
import com.tencent.midas.http.core.Request;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class APMidasUploadNetworkManager implements INetworkManager{
    /**
     * The three lists are only appended to and are joined in this order by getAllInterceptors.
     */
    private final ArrayList<Interceptor> frontInterceptors = new ArrayList<>();
    private final ArrayList<Interceptor> builtinInterceptors = new ArrayList<>();
    private final ArrayList<Interceptor> endInterceptors = new ArrayList<>();

    private Dispatcher dispatcher;
    private Delivery delivery;

    /**
     * Returned through getDefaultMaxRetryTimes; setDefaultMaxRetryTimes replaces it without
     * validation.
     */
    private int defaultMaxRetryTimes = 2;

    /**
     * Public so APMidasHttpUploadInterceptor can read them directly when a request sets no
     * positive timeout of its own.
     */
    public int defaultConnectTimeout = 15000;
    public int defaultReadTimeout = 15000;

    // 所有的异步请求
    private final ConcurrentLinkedQueue<ExecutableCall> allAsyncUploadCall = new ConcurrentLinkedQueue<>();

    private APMidasHttpUploadInterceptor httpUploadInterceptor;

    public APMidasUploadNetworkManager() {
        // Passes this manager so the HTTP interceptor reads the current default timeouts on every
        // send.
        httpUploadInterceptor = new APMidasHttpUploadInterceptor(this);
        // The HTTP upload interceptor is added last among the built-ins, so gzip and Base64 run
        // before the network send.
        builtinInterceptors.add(new APMidasGzipUploadInterceptor());
        builtinInterceptors.add(new APMidasBase64UploadInterceptor());
        builtinInterceptors.add(httpUploadInterceptor);

        dispatcher = new Dispatcher();
        delivery = new MainThreadDelivery();
    }

    /**
     * 可以添加SDK支持的http统一debug interceptor
     * @param args
     */
    @Override
    public void addFistInterceptor(Interceptor args) {
        if (args != null) {
            frontInterceptors.add(args);
        }
    }

    /**
     * 添加http请求开始和结束时回调的handler
     */
    @Override
    public void addHttpHandler(HttpHandler handler) {
        if (handler != null) {
            // Handlers live on the HTTP interceptor, which calls them around each network send.
            httpUploadInterceptor.addHttpHandler(handler);
        }
    }

    @Override
    public void addLastInterceptor(Interceptor args) {
        if (args != null) {
            endInterceptors.add(args);
        }
    }
    /**
     * 取消所有异步请求
     */
    @Override
    public void cancelAllRequest() {
        // Only calls still in the registry are cancelled; calls removed through
        // unregisterAsyncHttpCall are not touched.
        for (ExecutableCall call : allAsyncUploadCall) {
            call.cancel();
        }
    }

    /**
     * 取消指定名称的异步请求
     * @param requestName  指定的请求名称
     */
    @Override
    public void cancelRequestByName(String requestName) {
        if (TextUtils.isEmpty(requestName)) {
            return;
        }

        for (ExecutableCall call : allAsyncUploadCall) {
            // Cancels every registered call whose name matches, not just the first one.
            if (call != null && requestName.equals(call.getRequestName())) {
                call.cancel();
            }
        }
    }

    /**
     * 返回用于回调结果的Delivery. {@link Delivery}
     */
    @Override
    public Delivery delivery() {
        return delivery;
    }

    /**
     * 返回the allAsyncRequestDispatcher. {@link Dispatcher}
     */
    @Override
    public Dispatcher dispatcher() {
        return dispatcher;
    }

    @Override
    public ArrayList<Interceptor> getAllInterceptors() {
        // Builds a new list on each call, so changing the result does not alter the manager's
        // lists.
        ArrayList<Interceptor> allInterceptors = new ArrayList<>();
        allInterceptors.addAll(this.frontInterceptors);
        allInterceptors.addAll(this.builtinInterceptors);
        allInterceptors.addAll(this.endInterceptors);
        return allInterceptors;
    }

    @Override
    public ArrayList<Interceptor> getBuiltinInterceptors() {
        // Returns the live list, so changes to it change the chain that later calls see.
        return this.builtinInterceptors;
    }

    @Override
    public int getDefaultMaxRetryTimes() {
        return defaultMaxRetryTimes;
    }

    /**
     * 返回一个可以回调的Call对象,{@link APMidasHttpUploadCall}.
     */
    @Override
    public Call newCall(Request request) {
        return new APMidasHttpUploadCall(request, this);
    }

    @Override
    public void registerAsyncHttpCall(ExecutableCall call) {
        if (call == null) {
            return;
        }

        allAsyncUploadCall.add(call);
    }

    /**
     * 设置默认retry次数
     * @param maxCount
     */
    @Override
    public void setDefaultMaxRetryTimes(int maxCount) {
        this.defaultMaxRetryTimes = maxCount;
    }

    /**
     * 设置回调Handler
     * @param delivery 回调构造器
     */
    @Override
    public void setDelivery(Delivery delivery) {
        // A null delivery is ignored and the previous one is kept.
        if (delivery != null) {
            this.delivery = delivery;
        }
    }

    @Override
    public void unregisterAsyncHttpCall(ExecutableCall call) {
        if (call == null) {
            return;
        }

        // Removes one matching entry by equals; a call registered twice stays registered once.
        allAsyncUploadCall.remove(call);
    }
}
