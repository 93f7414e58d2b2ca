/*
 * Tracks the stored data version in Prefs under one key, reading 0 when nothing has been stored.
 * upgradeDataVersion writes 1, matching getLatestDataVersion, and the UpgradeDataEnabled app
 * config flag decides whether an upgrade is allowed.
 */
package com.tencent.wecomic;

import app.config.AppConfigs;
import app.config.Prefs;

/**
 * Manages the version of locally stored data.
 */
public class DataVersionManager {

    // Singleton
    private static DataVersionManager instance = new DataVersionManager();
    private DataVersionManager() {}

    public static DataVersionManager getInstance() {
        return instance;
    }

    private static final String KEY_DATA_VERSION = "wecomics_data_v";

    public int getLatestDataVersion() {
        return 1;
    }

    public int getDataVersion() {
        return Prefs.getInt(KEY_DATA_VERSION, 0);
    }

    /**
     * After this runs the field is null, so every later getInstance() call returns null.
     */
    public void release() {
        instance = null;
    }

    public boolean isUpgradeDataEnabled() {
        return AppConfigs.getBoolean("UpgradeDataEnabled");
    }

    public void upgradeDataVersion() {
        Prefs.putInt(KEY_DATA_VERSION, 1);
    }
}
