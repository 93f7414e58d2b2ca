package app.net.request;

import java.util.HashMap;

/**
 * @ClassName MetricsSink
 * @Description 指标输出接口
 */
public interface MetricsSink {
    /**
     * 日志事件处理
     *
     * @param event  事件
     * @param params 参数
     */
    void logEvent(String event, HashMap<String, String> params);

    /**
     * @return 是否需要扩展数据
     */
    boolean needExtraData();
}
