/*
 * Collects per-call network timings from OkHttp event callbacks and reports them to a MetricsSink.
 * Each callback stores a timestamp or a derived duration in one shared concurrent map, keyed by a
 * phase name joined to the request URL. Paired callbacks such as dnsStart and dnsEnd turn two
 * timestamps into a cost. callEnd or callFailed then calls logMetrics, which gathers the entries
 * for that URL into a fixed set of fields, sends them to the sink and deletes them. Durations
 * measured from the call's start depend on callStart having stored its timestamp first.
 */
package app.net.request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @ClassName TimingEventListener
 * @Description 发送指标事件
 */
public final class TimingEventListener extends EventListener {
    /**
     * May be null; logMetrics then builds the map but sends nothing.
     */
    private final MetricsSink listener;
    private ConcurrentHashMap<String, String> timings;
    /**
     * Last address and port from any connectStart. logMetrics falls back to them when a URL has no
     * entry of its own, e.g. when OkHttp reuses a pooled connection and connectStart does not
     * fire.
     */
    private String remoteAddress;
    private String remotePort;


    public TimingEventListener(MetricsSink listener) {
        this.listener = listener;
        timings = new ConcurrentHashMap<>();
        // Empty strings until the first connectStart, so the fallback never yields null.
        remoteAddress = "";
        remotePort = "";
    }

    /**
     * DNS 解析开始，记录开始时间及距请求开始的耗时
     */
    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);

        String timingKey = "dnsStart" + call.request().url();
        timings.put(timingKey, String.valueOf(System.currentTimeMillis()));

        // lookupDomainCost spans from call start to DNS start, not the lookup itself; e.g.
        // callStart at 1000 and dnsStart at 1030 give 30. dnsEnd records the lookup time as
        // dnsCost.
        long end = System.currentTimeMillis();
        String start = timings.get("callStart" + call.request().url());
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);
        String lookupDomainCostTimingKey = "lookupDomainCost" + call.request().url();
        timings.put(lookupDomainCostTimingKey, String.valueOf(timeCost));
    }

    /**
     * 记录请求开始时间
     */
    @Override
    public void callStart(Call call) {
        super.callStart(call);

        // lookupDomainCost, latencyCost and networkCostTime are all measured from this entry.
        String timingKey = "callStart" + call.request().url();
        timings.put(timingKey, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        String timingKey = "requestHeadersStart" + call.request().url();
        timings.put(timingKey, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        String timingKey = "responseHeadersStart" + call.request().url();
        String latencyTimingKey = "latencyCost" + call.request().url();
        long timeMS = System.currentTimeMillis();
        // latencyCost spans from call start to the first response header; e.g. 1000 to 1250 gives
        // 250. The timestamp stored here also starts responseCost.
        String localRequestTime = timings.get("callStart" + call.request().url());
        long timeCost = timeMS - (localRequestTime != null ? Long.parseLong(localRequestTime) : 0);
        timings.put(timingKey, String.valueOf(timeMS));
        timings.put(latencyTimingKey, String.valueOf(timeCost));
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        String timingKey = "secureConnectStart" + call.request().url();
        timings.put(timingKey, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        String timingKey = "responseCost" + call.request().url();
        long end = System.currentTimeMillis();
        // responseCost runs from response headers start to body end, so it covers reading both the
        // headers and the body.
        String start = timings.get("responseHeadersStart" + call.request().url());
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);
        timings.put(timingKey, String.valueOf(timeCost));
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);

        long end = System.currentTimeMillis();
        // Turns the dnsStart timestamp into the actual lookup duration; e.g. dnsStart at 1030 and
        // dnsEnd at 1045 give 15.
        String start = timings.get("dnsStart" + call.request().url());
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);
        String timingKey = "dnsCost" + call.request().url();
        timings.put(timingKey, String.valueOf(timeCost));
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);

        InetAddress inetAddress = inetSocketAddress.getAddress();
        // getAddress() is null for an unresolved socket address, and the IP is then recorded as an
        // empty string.
        String address = inetAddress != null ? inetAddress.getHostAddress() : null;
        if (address == null) {
            address = "";
        }
        int port = inetSocketAddress.getPort();

        String addressKey = "ip" + call.request().url();
        String portKey = "port" + call.request().url();
        String timingKey = "connectStart" + call.request().url();
        timings.put(addressKey, address);
        timings.put(portKey, String.valueOf(port));
        timings.put(timingKey, String.valueOf(System.currentTimeMillis()));

        // Kept in fields as well, as the fallback that logMetrics uses.
        remoteAddress = address;
        remotePort = String.valueOf(port);
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);

        long end = System.currentTimeMillis();
        String start = timings.get("secureConnectStart" + call.request().url());
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);
        String timingKey = "secureConnectCost" + call.request().url();
        timings.put(timingKey, String.valueOf(timeCost));
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        long end = System.currentTimeMillis();
        // connectCost covers the whole connection setup, so it includes any TLS time also reported
        // as secureConnectCost.
        String start = timings.get("connectStart" + call.request().url());
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);
        String timingKey = "connectCost" + call.request().url();
        timings.put(timingKey, String.valueOf(timeCost));
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);

        String errCodeKey = "errorCode" + call.request().url();
        String errMsgKey = "errorMsg" + call.request().url();
        String errMsg = ioe.getMessage() != null ? ioe.getMessage() : "";
        // Stored with code 5 but not flushed here. If a later route succeeds, these error entries
        // are still in the map when callEnd flushes.
        timings.put(errCodeKey, String.valueOf(5));
        timings.put(errMsgKey, errMsg);
    }


    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        long end = System.currentTimeMillis();
        String start = timings.get("requestHeadersStart" + call.request().url());
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);
        // Covers header writing only. requestBodyEnd overwrites this key when the request has a
        // body.
        String timingKey = "reqCost" + call.request().url();
        timings.put(timingKey, String.valueOf(timeCost));
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        long end = System.currentTimeMillis();
        // Measured from requestHeadersStart, so for a request with a body reqCost includes both
        // headers and body; e.g. headers start at 2000 and the body ends at 2040, giving 40.
        String start = timings.get("requestHeadersStart" + call.request().url());
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);
        String timingKey = "reqCost" + call.request().url();
        timings.put(timingKey, String.valueOf(timeCost));
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);

        // Metrics are flushed here when the call finishes successfully; the failure callback
        // records the error entries and then flushes them as well.
        logMetrics(call.request().url().toString());

    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);

        String errCodeKey = "errorCode" + call.request().url();
        String errMsgKey = "errorMsg" + call.request().url();
        // A null exception message is stored as an empty string.
        String errMsg = ioe.getMessage() != null ? ioe.getMessage() : "";
        // 5 is the default code. A canceled call is reported as 1 with the fixed message
        // "Canceled", which replaces the exception text.
        int errCode = 5;
        if (call.isCanceled()) {
            errCode = 1;
            errMsg = "Canceled";
        }
        timings.put(errCodeKey, String.valueOf(errCode));
        timings.put(errMsgKey, errMsg);
        logMetrics(call.request().url().toString());
    }

    /**
     * url must equal the call URL's toString() for logMetrics to find this entry. A value recorded
     * after that URL's flush stays in the map until the next flush for the same URL.
     */
    public final void recordContentLength(String url, long contentLength) {
        String timingKey = "contentLength" + url;
        timings.put(timingKey, String.valueOf(contentLength));
    }

    /**
     * 提交请求事件指标
     *
     * @param url 指标对应的请求URL
     */
    private synchronized void logMetrics(String url) {
        // Synchronized so that concurrent completions do not interleave their read-and-remove
        // passes over the shared map; networkCostTime spans from call start to this flush.
        long end = System.currentTimeMillis();
        String start = timings.get("callStart" + url);
        long timeCost = end - (start != null ? Long.parseLong(start) : 0);

        HashMap<String, String> info = new HashMap<>();
        info.put("url", url);
        info.put("networkCostTime", String.valueOf(timeCost));

        String lookupCost = timings.get("lookupDomainCost" + url);
        // A missing timing is reported as "0", so every event carries the same base keys whatever
        // callbacks fired.
        info.put("domainLookupTime", lookupCost != null ? lookupCost : "0");

        String connectCost = timings.get("connectCost" + url);
        info.put("connectTime", connectCost != null ? connectCost : "0");

        String secureConnectCost = timings.get("secureConnectCost" + url);
        info.put("secureConnectTime", secureConnectCost != null ? secureConnectCost : "0");

        String requestCost = timings.get("reqCost" + url);
        info.put("requestTime", requestCost != null ? requestCost : "0");

        String responseCost = timings.get("responseCost" + url);
        info.put("responseTime", responseCost != null ? responseCost : "0");

        String latencyCost = timings.get("latencyCost" + url);
        info.put("latency", latencyCost != null ? latencyCost : "0");

        String port = timings.get("port" + url);
        info.put("remotePort", port != null ? port : remotePort);

        String ip = timings.get("ip" + url);
        info.put("remoteAddress", ip != null ? ip : remoteAddress);

        // Added only when the sink asks for them. error_code and error_msg default to empty
        // strings, and the other extra fields default to "0".
        if (listener != null && listener.needExtraData()) {

            String contentLength = timings.get("contentLength" + url);
            info.put("content_length", contentLength != null ? contentLength : "0");

            String errCode = timings.get("errorCode" + url);
            info.put("error_code", errCode != null ? errCode : "");

            String errMsg = timings.get("errorMsg" + url);
            info.put("error_msg", errMsg != null ? errMsg : "");


            String dnsCost = timings.get("dnsCost" + url);
            info.put("dnsTime", dnsCost != null ? dnsCost : "0");
        }
        if (listener != null) {
            listener.logEvent("HTTPRequestInfo", info);
        }
        // Deletes every entry whose key contains this URL, so the next request to the same URL
        // starts without leftover timings or errors.
        if (timings.size() > 0) {
            Iterator<Map.Entry<String, String>> iterator = timings.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                if (entry.getKey().contains(url != null ? url : "xxxx23190")) {
                    iterator.remove();
                }
            }
        }

    }

}
