/*
 * Collects sampled request outcomes in a bounded in-memory queue and posts them as one report, at
 * intervals, from a dedicated handler thread. Callers on any thread pass records and new configs
 * to LoggerHandler as messages: what 0 for a config, 1 for a record and 2 for the upload tick. So
 * after startup, pendingRecords, config changes and the upload itself all run on that one thread.
 * The config comes from a private JSON file read in init(), is clamped by ApiConfig.normalize(),
 * and is written back whenever setConfig() supplies a new one.
 */
package com.tencent.wecomic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.config.IoUtils;
import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that samples API and picture request results and uploads them
 * periodically from its own handler thread. Call order is init(), then startUploadLoop(); events
 * logged in between are dropped, and a config set in between is saved at once.
 */
public class ApiStatisticsLogger {

    /**
     * Created eagerly, so getInstance() never returns null; its state stays empty until init().
     */
    private static ApiStatisticsLogger sInstance = new ApiStatisticsLogger();

    /**
     * Sampled records awaiting upload, oldest first; recordEvent() caps the size at
     * config.maxRecordCount and uploadRecords() drains it, both from LoggerHandler.
     */
    private LinkedList<ApiRecord> pendingRecords = new LinkedList<>();
    /**
     * Null until init(); replaced by saveConfig() whenever a new config is applied, and read for
     * uploadInterval on every upload tick.
     */
    private ApiConfig config;
    /**
     * Null until startUploadLoop(); logApiEvent(), setConfig() and post() use its presence to tell
     * whether the loop has started.
     */
    private Handler uploadHandler;
    /**
     * Created lazily on the first event that passes the enabled check in recordEvent().
     */
    private Random random;

    /**
     * Set by init(); logApiEvent(), setConfig() and startUploadLoop() check it.
     */
    private boolean initialized;

    private ApiStatisticsLogger() {

    }

    public static ApiStatisticsLogger getInstance() {
        return sInstance;
    }

    /**
     * One logged request outcome, carried to the handler thread as the obj of a what-1 message.
     */
    private static class ApiRecord {

        /**
         * buildUploadPayload() counts the value 1 as a picture request and any other value as an
         * API request.
         */
        int type;
        boolean success;
        /**
         * Passed through from the caller unchanged and written into the upload as is.
         */
        long timestamp;

        String detail;
    }

    /**
     * Sampling and upload settings; the setters store raw values, and normalize() clamps them when
     * init() or saveConfig() applies them.
     */
    public static class ApiConfig {

        /**
         * Upper bound on pendingRecords; zero or less disables logging in recordEvent(), and
         * normalize() caps it at 1000.
         */
        private int maxRecordCount;

        /**
         * Delay between upload ticks in milliseconds, as handed to sendEmptyMessageDelayed(); at
         * least 60 000 after normalize().
         */
        private long uploadInterval;

        /**
         * Percentage of events kept, 0 to 100 after normalize(), compared against
         * random.nextInt(100).
         */
        private int hitRate;

        public void setMaxRecordCount(int maxRecordCount) {
            this.maxRecordCount = maxRecordCount;
        }

        public static ApiConfig defaultConfig() {
            ApiConfig config = new ApiConfig();
            config.hitRate = 100;
            config.maxRecordCount = 100;
            // 180 * 1000 is 180 000 ms, or three minutes, which normalize() leaves as is.
            config.uploadInterval = 180 * 1000;
            return config;
        }

        public void setHitRate(int hitRate) {
            this.hitRate = hitRate;
        }

        public void setUploadInterval(long uploadInterval) {
            this.uploadInterval = uploadInterval;
        }

        /**
         * Clamps in place. For example, maxRecordCount 5000, uploadInterval 30 000 and hitRate 150
         * become 1000, 60 000 and 100. A negative maxRecordCount is not raised here; recordEvent()
         * treats it as disabled.
         */
        void normalize() {
            if (maxRecordCount > 1000) {
                maxRecordCount = 1000;
            }

            if (uploadInterval < 60 * 1000) {
                uploadInterval = 60 * 1000;
            }

            if (hitRate < 0) {
                hitRate = 0;
            }

            if (hitRate > 100) {
                hitRate = 100;
            }
        }
    }

    /**
     * A missing file, an unreadable stream or an absent key all end in the default config. The
     * result is not clamped here; init() normalizes it.
     */
    private ApiConfig loadConfig(Context context) {
        FileInputStream is = null;

        try {
            is = context.openFileInput("_api_statistics.config");
            String json = IoUtils.readStreamAsString(is);
            if (json != null) {
                ApiConfig config = new ApiConfig();
                JSONObject jo = new JSONObject(json);
                // getInt and getLong throw JSONException when a key is missing or not numeric,
                // which falls through to the default below.
                config.maxRecordCount = jo.getInt("max_record_count");
                config.uploadInterval = jo.getLong("upload_interval");
                config.hitRate = jo.getInt("hit_rate");
                Logger.info("ApiStatistics", "Using stored local config");
                return config;
            }
        } catch (IOException | JSONException e) {
            // ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        Logger.info("ApiStatistics", "No local config, use default");
        return ApiConfig.defaultConfig();
    }

    /**
     * Must run before startUploadLoop() or setConfig(), and before any logged event is kept.
     * Calling it again reloads the file and replaces config.
     */
    public void init(Context context) {
        config = loadConfig(context);
        config.normalize();
        initialized = true;
    }

    /**
     * Starts the logger thread and schedules the first upload one full uploadInterval later. A
     * second call throws rather than starting another thread.
     */
    public void startUploadLoop() {
        if (!initialized) {
            throw new IllegalStateException("startUploadLoop() called before init()");
        }

        if (this.uploadHandler != null) {
            throw new IllegalStateException("startUploadLoop() could only be called once");
        }

        Logger.info("ApiStatistics", "startUploadLoop() called");

        HandlerThread thread = new HandlerThread("api_logger_thread");
        thread.start();
        this.uploadHandler = new LoggerHandler(this, thread.getLooper());
        // Each tick reschedules itself, so this single send keeps the loop running.
        this.uploadHandler.sendEmptyMessageDelayed(2, config.uploadInterval);
    }

    /**
     * Runs every message on the logger thread. The weak reference keeps the handler from holding
     * the logger alive; once the logger is collected, each message is dropped with a warning.
     */
    private static class LoggerHandler extends Handler {

        private WeakReference<ApiStatisticsLogger> loggerRef;

        LoggerHandler(ApiStatisticsLogger logger, Looper looper) {
            super(looper);

            this.loggerRef = new WeakReference<>(logger);
        }

        @Override
        public void handleMessage(Message msg) {
            ApiStatisticsLogger logger = loggerRef.get();
            if (logger == null) {
                Log.w("ApiStatistics", "ApiStatisticsLogger recycled");
                return;
            }

            switch (msg.what) {
                case 0: {
                    // new config
                    ApiConfig config = (ApiConfig) msg.obj;
                    logger.saveConfig(config);
                    break;
                }
                case 1: {
                    // new api record
                    logger.recordEvent((ApiRecord) msg.obj);
                    break;
                }
                case 2: {
                    // periodic upload, schedule the next one first
                    sendEmptyMessageDelayed(2, logger.config.uploadInterval);

                    logger.uploadRecords();
                    break;
                }
            }
        }
    }

    /**
     * Runs on the logger thread once the loop has started, otherwise on the caller's thread from
     * setConfig(). The config is clamped, written as JSON with the keys loadConfig() reads, and
     * then becomes the live config even if the write failed.
     */
    private void saveConfig(ApiConfig config) {
        config.normalize();

        FileOutputStream fos = null;

        try {
            // Uses the application instance rather than the Context given to init(); MODE_PRIVATE
            // overwrites the previous file.
            fos = WeComicsApp.getInstance().openFileOutput("_api_statistics.config", Context.MODE_PRIVATE);
            JSONObject jo = new JSONObject();
            jo.put("max_record_count", config.maxRecordCount);
            jo.put("upload_interval", config.uploadInterval);
            jo.put("hit_rate", config.hitRate);
            fos.write(jo.toString().getBytes());
            fos.flush();
        } catch (IOException | JSONException e) {
            // ignore
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        this.config = config;
    }

    /**
     * Same as the four-argument form with an empty detail string.
     */
    public void logApiEvent(int type, boolean success, long timestamp) {
        logApiEvent(type, success, timestamp, "");
    }

    /**
     * Before init() the event is dropped before a record is built; between init() and
     * startUploadLoop() the record is built and then dropped. Otherwise sampling and queueing
     * happen later on the logger thread.
     */
    public void logApiEvent(int type, boolean success, long timestamp, String detail) {
        if (!initialized) {
            Log.w("ApiStatistics", "logApiEvent(), but not initialized yet");
            return;
        }

        ApiRecord record = new ApiRecord();
        record.type = type;
        record.success = success;
        record.timestamp = timestamp;
        record.detail = detail;

        if (this.uploadHandler == null) {
            Log.w("ApiStatistics", "logApiEvent(), startUploadLoop() not called yet");
            return;
        }

        Message.obtain(this.uploadHandler, 1, record).sendToTarget();
    }

    /**
     * Returns the five request values in a fixed order that uploadRecords() relies on: the JSON
     * log list, picture total, picture successes, API total and API successes. For records of type
     * 1 succeeded, type 1 failed and type 3 succeeded, the counts are 2, 1, 1 and 1.
     */
    private String[] buildUploadPayload(ArrayList<ApiRecord> records) {
        String[] payload = new String[5];

        JSONArray logs = new JSONArray();

        int picTotal = 0;
        int picSuccess = 0;
        int apiTotal = 0;
        int apiSuccess = 0;

        for (ApiRecord record : records) {
            JSONArray log = null;

            // type 1 is counted as a picture request, everything else as an api request
            if (record.type == 1) {
                picTotal++;
                if (record.success) {
                    picSuccess++;
                }
            } else {
                apiTotal++;
                if (record.success) {
                    apiSuccess++;
                }
            }

            log = new JSONArray();
            log.put(record.type);
            // Success is encoded as 2 and failure as 1, so the last record of that example becomes
            // [3, 2, timestamp, detail].
            log.put(record.success ? 2 : 1);
            log.put(record.timestamp);
            log.put(record.detail);

            logs.put(log);
        }

        payload[0] = logs.toString();
        payload[1] = String.valueOf(picTotal);
        payload[2] = String.valueOf(picSuccess);
        payload[3] = String.valueOf(apiTotal);
        payload[4] = String.valueOf(apiSuccess);

        return payload;
    }

    /**
     * Executes the request synchronously on the logger thread, so queued record and config
     * messages wait until it returns.
     */
    private void uploadRecords() {
        if (pendingRecords.size() > 0) {
            // The batch is copied and the queue emptied before the request is built, so records
            // that arrive later go into the next batch whatever the outcome.
            ArrayList<ApiRecord> records = new ArrayList<>(pendingRecords);
            pendingRecords.clear();

            Logger.info("ApiStatistics", "doUploadAsync(), " + records.size() + " records to upload");

            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.setUrl("v1/Report/add");
            requestBuilder.setMethod("POST");
            requestBuilder.setHeaders(CommonHeaders.getInstance());
            HashMap<String, String> params = new HashMap<>();

            String[] payload = buildUploadPayload(records);
            if (Logger.enabled) Logger.info("ApiStatistics", "logs = " + payload[0]);
            params.put("request_list", payload[0]);
            params.put("pic_totals", payload[1]);
            params.put("pic_success", payload[2]);
            params.put("api_totals", payload[3]);
            params.put("api_success", payload[4]);
            requestBuilder.setParams(params);

            HttpCall call = requestBuilder.build();
            ResponseParser parser = new ResponseParser(call.execute());
            Object result = parser.parse();
            // The response is only logged; nothing here depends on its content.
            if (result instanceof String) {
                String respStr = (String) result;
                if (Logger.enabled) Logger.info("ApiStatistics", "Resp(v1/Report/add) = " + respStr);
            }

            Logger.info("ApiStatistics", "doUploadAsync(), upload records done");
        } else {
            Logger.info("ApiStatistics", "doUploadAsync(), no records to upload");
        }
    }

    /**
     * Throws before init() or for null. After startUploadLoop(), the config is handed to the
     * logger thread and applied in queue order with pending records.
     */
    public void setConfig(ApiConfig config) {
        if (!initialized) {
            throw new IllegalStateException("setConfig(), but not initialized yet");
        }

        if (config == null) {
            throw new NullPointerException("Config is null");
        }

        // Before startUploadLoop() there is no handler thread yet, so the config is saved at once.
        if (this.uploadHandler == null) {
            saveConfig(config);
            return;
        }

        Message.obtain(this.uploadHandler, 0, config).sendToTarget();
    }

    /**
     * Runs the task on the logger thread, in order with records and ticks; before
     * startUploadLoop() the task is dropped with a warning.
     */
    public void post(Runnable task) {
        if (uploadHandler == null) {
            Log.w("ApiStatistics", "post(), startUploadLoop() not called yet");
            return;
        }
        uploadHandler.post(task);
    }

    /**
     * Runs on the logger thread for each what-1 message. With hitRate 30, nextInt(100) values 0 to
     * 29 keep the record, so about 30 percent are kept.
     */
    private void recordEvent(ApiRecord record) {
        if (config.hitRate <= 0 || config.maxRecordCount <= 0) {
            Logger.info("ApiStatistics", "Api logger disabled");
        } else {
            if (random == null) {
                random = new Random();
            }
            // keep hitRate percent of the records, dropping the oldest beyond maxRecordCount
            if (random.nextInt(100) < config.hitRate) {
                synchronized (this) {
                    // A while rather than an if also trims the queue after a smaller
                    // maxRecordCount is applied. For example, with a limit of 100 and 500 records
                    // queued, it removes down to 99 and then adds the new one, leaving 100.
                    while (pendingRecords.size() >= config.maxRecordCount) {
                        pendingRecords.removeFirst();
                    }

                    pendingRecords.offer(record);
                }
            }
        }
    }
}
