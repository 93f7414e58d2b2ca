/*
 * Collects client settings from one response data object: a required api_report_state plus
 * optional report limits, a rating delay, three lists, image decoding options, DNS and
 * image-request collection switches, and a payment switch. Everything except api_report_state uses
 * opt reads, so missing numbers become 0 and missing flags false.
 */
package com.tencent.wecomic.comic.data;

import com.tencent.wecomic.LegacyRecord.LegacyOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportConfig extends ServerResponse {

    public int apiReportState;

    public ServerReportSettings serverReport;
    public int readingShowRatingTime;
    public String[] webviewApiList;
    public long[] languageCodes;
    public String[] buglyPages;
    public LegacyOptions webpConfig;
    public boolean httpDnsSwitch;
    public boolean httpDnsReportSwitch;
    public int httpDnsReportRate;
    public boolean imageRequestCollect;
    public int imageRequestCollectRate;
    public boolean thirdPartyPaySwitch;

    @Override
    protected void parseData(JSONObject jsonData) throws JSONException {
        apiReportState = jsonData.getInt("api_report_state");
        // serverReport and webpConfig are created on every parse that gets past api_report_state,
        // even when none of their keys are present, so callers get objects holding zeros rather
        // than null.
        serverReport = new ServerReportSettings();
        serverReport.maxCount = jsonData.optInt("server_report_max");
        serverReport.sampling = jsonData.optInt("server_report_sampling");
        serverReport.reportTime = jsonData.optInt("server_report_time");
        readingShowRatingTime = jsonData.optInt("reading_show_rating_time");

        // The three list fields stay null, not empty, when their arrays are absent; an array that
        // is present but empty gives a zero-length array.
        JSONObject webviewAccessConfig = jsonData.optJSONObject("webview_access");
        if (webviewAccessConfig != null) {
            JSONArray webviewApiArray = webviewAccessConfig.optJSONArray("api_list");
            if (webviewApiArray != null) {
                int length = webviewApiArray.length();
                webviewApiList = new String[length];
                for (int i = 0; i < length; ++i) {
                    webviewApiList[i] = webviewApiArray.getString(i);
                }
            }
        }

        JSONArray languageArray = jsonData.optJSONArray("language_code_list");
        if (languageArray != null) {
            int size = languageArray.length();
            languageCodes = new long[size];
            for (int i = 0; i < size; ++i) {
                // Each element must be numeric; a non-numeric entry makes getLong throw and aborts
                // the whole parse.
                languageCodes[i] = languageArray.getLong(i);
            }
        }

        JSONArray buglyPageArray = jsonData.optJSONArray("report_bugly_page");
        if (buglyPageArray != null) {
            int size = buglyPageArray.length();
            buglyPages = new String[size];
            for (int i = 0; i < size; ++i) {
                buglyPages[i] = buglyPageArray.getString(i);
            }
        }

        webpConfig = new LegacyOptions();
        // Flags here are true only for the value 2; for example, a transform_webp_guide of 1 or a
        // missing key gives false.
        webpConfig.active = jsonData.optInt("transform_webp_guide") == 2;
        webpConfig.minValue = jsonData.optInt("sharpp_decode_fail_minnum");
        webpConfig.maxValue = jsonData.optInt("sharpp_decode_fail_rate");

        httpDnsSwitch = jsonData.optInt("http_dns_switch") == 2;
        httpDnsReportSwitch = jsonData.optInt("http_dns_report_switch") == 2;
        httpDnsReportRate = jsonData.optInt("http_dns_report_rate");
        imageRequestCollect = jsonData.optInt("image_request_collect_switch") == 2;
        imageRequestCollectRate = jsonData.optInt("image_request_collect_rate");

        thirdPartyPaySwitch = jsonData.optInt("third_party_pay_switch") == 2;
    }

    public static class ServerReportSettings {
        public int maxCount;
        public int sampling;
        public int reportTime;
    }
}
