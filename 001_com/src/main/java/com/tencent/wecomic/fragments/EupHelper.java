/*
 * Decides whether a GDPR consent check is needed and reports a completed verification to the
 * server. The check is skipped once a verified flag is stored in SharedPrefs, or when the device's
 * current network operator appears in a list of up to ten trusted operators, kept in SharedPrefs
 * as a JSON array string. markGdprVerified sets the flag and posts a commit on
 * ThreadPools.executor. If that commit fails, an empty marker file is written to app-private
 * storage. hasPendingFailedData later resends the commit in the background and deletes the marker
 * when it succeeds. One shared instance holds the application context.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.SharedPrefs;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.comic.data.ServerResponse;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class EupHelper {
    private static final String TAG = "EupHelper";

    private static EupHelper instance;
    /**
     * Creates the shared instance on the first call; the context passed on later calls is ignored.
     */
    public static EupHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new EupHelper(ctx);
        }
        return instance;
    }

    private Context context;

    private EupHelper(Context ctx) {
        // Keeps the application context rather than the caller's context, so the long-lived
        // instance does not hold on to an Activity.
        context = ctx.getApplicationContext();
    }

    /**
     *
     * @return the network operator code, or an empty string if it is not available.
     */
    private String getCarrierName() {
        try {
            // Any exception from the telephony lookup is printed and handled like a missing
            // operator, so the method returns an empty string.
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String operator = manager.getNetworkOperator();
                if (operator != null && operator.length() > 0) {
                    return operator;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static final String GDPR_VERIFIED = "_gdpr_verified";
    /**
     * Preferences key for a JSON array string of operator codes, newest first.
     */
    private static final String TRUSTED_CARRIERS = "eup_carries_skip_verifying";

    public boolean needsGdprCheck() {
        // A stored verified flag takes priority over the carrier list.
        if (SharedPrefs.getBoolean(GDPR_VERIFIED, false)) {
            return false;
        }

        String carrierStr = SharedPrefs.getString(TRUSTED_CARRIERS, null);
        if (carrierStr != null) {
            // parseCarrierList returns null on malformed JSON, and the method then returns true as
            // if no list were stored.
            ArrayList<String> carriers = parseCarrierList(carrierStr);
            if (Logger.enabled) Logger.debug(TAG, "needsToCheckGDPR(), getCarrierList() returned " + carriers);

            // An unavailable operator gives an empty string, which addCurrentCarrierToTrustedList
            // never adds to the list.
            if (carriers != null && carriers.contains(getCarrierName())) {
                return false;
            }
        }

        return true;
    }

    public void hasPendingFailedData() {
        // Only the presence of the marker file matters here; markCommitFailed creates it after a
        // failed commit.
        File file = context.getFileStreamPath(FAILED_DATA_FILE);
        if (file != null && file.exists()) {
            retryPendingCommit();
        }
    }

    public void markGdprVerified() {
        // The flag is saved before the network commit, so needsGdprCheck returns false at once,
        // even if the commit is still pending or later fails.
        SharedPrefs.putBoolean2(GDPR_VERIFIED, true);
        submitVerification();
    }

    private void retryPendingCommit() {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<String, String>();
                // A line without '=' throws a RuntimeException, which ends this task before the
                // commit and leaves the marker file in place.
                loadFailedParams(params);

                if (commitVerification()) {
                    // The marker is removed only after a successful commit, so a failed retry
                    // leaves it for the next hasPendingFailedData call.
                    context.deleteFile(FAILED_DATA_FILE);
                }
            }
        });
    }

    /**
     * Runs the POST synchronously through execute2, so both callers invoke it from
     * ThreadPools.executor.
     */
    private boolean commitVerification() {
        HttpCall call = new RequestBuilder().setUrl("/api/v1.7.0/EuropeanUnion/verify/commit")
                .setMethod("POST")
                .setHeaders(CommonHeaders.getInstance())
                .build();
        Object response = new ResponseParser(call.execute2()).parse();
        if (response instanceof String) {
            Logger.debug(TAG, "Resp(/api/v1.7.0/EuropeanUnion/verify/commit) = " + response);
            ServerResponse resp = ServerResponse.fromJson2((String) response, ServerResponse.class);
            // Only errorCode 2 in the parsed response counts as success; a null parse result, any
            // other code or a non-String response returns false.
            if (resp != null && resp.errorCode == 2) {
                // commit succeeded.
                return true;
            }
        }

        return false;
    }

    private ArrayList<String> parseCarrierList(String str) {
        try {
            JSONArray array = new JSONArray(str);
            // A malformed string or element makes the method print the error and return null
            // instead of a partial list.
            int N = array.length();
            ArrayList<String> carrierList = new ArrayList<String>(N);
            for (int i = 0; i < N; ++i) {
                String carrier = array.getString(i);
                carrierList.add(carrier);
            }
            return carrierList;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private String serializeCarrierList(ArrayList<String> list) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0, S = list.size(); i < S; ++i) {
                String carrier = list.get(i);
                array.put(carrier);
            }
            return array.toString();
        } catch (Exception e) {
            Logger.error(TAG, "carrierListToString() error, msg = " + e.toString());
        }

        return null;
    }

    public void addCurrentCarrierToTrustedList() {
        String carrier = getCarrierName();
        // Nothing is stored when the operator is unknown, so an empty code never enters the list.
        if (carrier.length() > 0) {
            String carrierStr = SharedPrefs.getString(TRUSTED_CARRIERS, null);
            ArrayList<String> carrierList = null;
            if (carrierStr != null) {
                carrierList = parseCarrierList(carrierStr);
            }

            if (carrierList == null) {
                carrierList = new ArrayList<String>();
            }

            // Keeps at most ten entries, newest first. With ten stored, the oldest at index 9 is
            // dropped and the current one is inserted at 0, so [A..J] plus K becomes [K, A..I]. An
            // operator already in the list is prepended again, so the same code can appear twice.
            if (carrierList.size() >= 10) {
                carrierList.remove(9);  // trim the trailing carrier.
            }
            carrierList.add(0, carrier);
            String finalString = serializeCarrierList(carrierList);
            SharedPrefs.putString2(TRUSTED_CARRIERS, finalString);
            Logger.debug(TAG, "addCurrCarrierToTrustedList(), carrier '" + carrier + "' is added, final string is " + finalString);
        } else {
            Logger.info(TAG, "addCurrCarrierToTrustedList(), but current carrier is not available.");
        }
    }

    private static final String FAILED_DATA_FILE = "_eup_failed_data";

    private void submitVerification() {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!commitVerification()) {
                    // leave a marker file so the commit is retried later.
                    markCommitFailed();
                }
            }
        });
    }

    /**
     * Mode 0 is MODE_PRIVATE, which truncates any existing file. Nothing is written, so the file's
     * existence alone marks the failed commit.
     */
    private void markCommitFailed() {
        FileOutputStream stream = null;
        try {
            stream = context.openFileOutput(FAILED_DATA_FILE, 0);
            stream.flush();
        } catch (IOException e) {
            Log.w(TAG, "Read eup params error, msg = " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {}
            }
        }
    }

    private void loadFailedParams(HashMap<String, String> params) {
        InputStream in = null;
        InputStreamReader reader = null;
        BufferedReader buffReader = null;
        try {
            in = context.openFileInput(FAILED_DATA_FILE);
            reader = new InputStreamReader(in);
            buffReader = new BufferedReader(reader);

            String line = null;
            while ((line = buffReader.readLine()) != null) {
                // Lines are trimmed and blank ones skipped. The key is the text before the first
                // '=' and the value is everything after it, so "a=b=c" gives key "a" and value
                // "b=c".
                line = line.trim();
                if (!line.isEmpty()) {
                    int idx = line.indexOf('=');
                    if (idx == -1) {
                        throw new RuntimeException("Invalid line '" + line + "'");
                    }

                    String k = line.substring(0, idx);
                    String v = line.substring(idx + 1);
                    params.put(k, v);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Read eup params error, msg = " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {}
            }
        }
    }
}
