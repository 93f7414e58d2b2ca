/*
 * Keeps the signed-in user's profile in memory and in a private file, and tells registered
 * listeners on the main thread when a user logs in, logs out or is replaced by another. Every
 * change goes through notifyUserInfoChanged(), which compares the new profile with the current
 * one. It saves or clears the file first and then posts the matching notification, so listeners
 * already see the new state through getUserInfo(). loadUserInfo() restores the profile without
 * notifying anyone, preferring the JSON v2 file and moving an older file's content into it through
 * CompatBridge.
 */
package com.tencent.wecomic;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.wecomic.comic.data.UserInfo;
import com.tencent.wecomic.preset.CollectionPresetModel;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.FacebookAnalyticsWrapper;
import com.tencent.wecomic.thirdparty.FirebaseAnalyticsWrapper;

import app.config.IoUtils;
import app.config.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UserInfoManager {
    private static final String TAG = "UserInfoManager";

    /**
     * Callbacks run on the main thread, posted after the new profile has been stored.
     */
    public interface UserInfoListener {
        void onLogin(UserProfile userInfo);

        void onLogout(UserProfile userInfo);

        void onUserSwitched(UserProfile previous, UserProfile current);
    }

    private Context context;
    private UserProfile userInfo;

    /**
     * The notify methods iterate this list on the main thread; this class offers no way to remove
     * a listener.
     */
    private ArrayList<UserInfoListener> listeners = new ArrayList<>();

    UserInfoManager(Context context) {
        this.context = context;
    }

    /**
     * Picks the event from the old and new profile. Null over a stored profile is a logout, and
     * any profile over none is a login. A different profile with the same userId is a profile
     * update, and one with another userId is a switch. Null over no profile, or a profile equal to
     * the current one by UserProfile.equals, does nothing.
     */
    private void notifyUserInfoChanged(final UserProfile user) {
        Logger.info(TAG, "Notification of user info, notify if changes...");

        if (user == null) {
            if (userInfo != null) {
                Logger.info(TAG, "Log out, notify user observers...");
                // The old profile is captured before saveUserInfo() overwrites the field, so
                // listeners receive the user who logged out.
                final UserProfile temp = UserInfoManager.this.userInfo;
                saveUserInfo(null);
                notifyLogout(temp);
            }
        } else if (!user.equals(UserInfoManager.this.userInfo)) {
            Logger.info(TAG, "Changed, notify user observers...");
            final UserProfile temp = UserInfoManager.this.userInfo;
            saveUserInfo(user);
            if (temp == null) {
                Logger.info(TAG, "New user logged in");
                notifyLogin(user);
            } else if (user.userId == temp.userId) {
                Logger.info(TAG, "The same user, profile updated");
                notifyProfileUpdated(user);
            } else {
                Logger.info(TAG, "User switched");
                notifyUserSwitched(temp, user);
            }
        } else {
            Logger.info(TAG, "No changes, skip notifying");
        }
    }

    /**
     * Clears the stored last auth type and calls each listener's onLogin. It then uploads the
     * collection preset on the thread pool, and only after that returns does it post net event 100
     * back on the main thread.
     */
    private void notifyLogin(final UserProfile user) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                SharedPrefs.remove2("_last_auth_type");
                for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                    UserInfoListener listener = (UserInfoListener) iterator.next();
                    listener.onLogin(user);
                }
                ThreadPools.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CollectionPresetModel.uploadPreset();
                        // Posting through the main-thread handler keeps sendEvent on the same
                        // thread as the listener calls.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WeComicsApp.getInstance().getNetClient().sendEvent(100, user);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Unlike login and switch, logout leaves the stored last auth type in place.
     */
    private void notifyLogout(final UserProfile user) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Iterator iterator = UserInfoManager.this.listeners.iterator(); iterator.hasNext(); ) {
                    UserInfoListener listener = (UserInfoListener) iterator.next();
                    listener.onLogout(user);
                }
                WeComicsApp.getInstance().getNetClient().sendEvent(101, user);
            }
        });
    }

    /**
     * A profile update reaches no listener; only net event 103 is sent.
     */
    private void notifyProfileUpdated(final UserProfile user) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WeComicsApp.getInstance().getNetClient().sendEvent(103, user);
            }
        });
    }

    /**
     * Sends the login analytics events. The authType codes 1 to 4 each map to a provider label and
     * any other code to "Unknown", so authType 7 is reported as "Unknown"; is_auto is always "No".
     */
    private void reportLogin(UserProfile user) {
        HashMap<String, String> params = new HashMap<>();
        params.put("is_auto", "No");
        int i = user.authType;
        String authType = i == 1 ? "Email" : i == 2 ? "Facebook" : i == 3 ? "Twitter" : i == 4 ? "Google" : "Unknown";
        params.put("auth_type", authType);
        BeaconWrapper.trackEventWithParams("OnLogin", params);

        FirebaseAnalyticsWrapper.logEventWithContext(context, "Login");
        FacebookAnalyticsWrapper.logEvent(context, "Login");
    }

    /**
     * Updates the field first, so the in-memory profile changes even when the file write or delete
     * fails. Null deletes both the v2 and the old file, while a profile is written only to the v2
     * file. Each failure is reported as a BeaconWrapper event.
     */
    void saveUserInfo(UserProfile user) {
        this.userInfo = user;

        if (user == null) {
            File v2File = context.getFileStreamPath("_uinfo_v2");
            if (v2File != null && v2File.exists()) {
                if (!v2File.delete()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "DeleteUserInfoFile");
                    params.put("version", "v2");
                    params.put("exception:msg", "failed");
                    BeaconWrapper.trackEventWithParams("10059", params);
                }
            }
            File oldFile = context.getFileStreamPath("_uinfo_");
            if (oldFile != null && oldFile.exists()) {
                if (!oldFile.delete()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("source", "DeleteUserInfoFile");
                    params.put("version", "old");
                    params.put("exception:msg", "failed");
                    BeaconWrapper.trackEventWithParams("10059", params);
                }
            }
            Logger.info(TAG, "saveUserInfo(), clear files done");
        } else {
            File file = context.getFileStreamPath("_uinfo_v2");
            if (IoUtils.writeStringToFile(file, user.toJsonString())) {
                Logger.info(TAG, "saveUserInfo() succeeded");
            } else {
                Logger.warn(TAG, "saveUserInfo() failed");
                HashMap<String, String> params = new HashMap<>();
                params.put("source", "SaveUserInfoToFile");
                params.put("exception:msg", "failed");
                BeaconWrapper.trackEventWithParams("10059", params);
            }
        }
    }

    /**
     * Applies a profile without saving the area id or sending login analytics, unlike onLogin().
     */
    public void refreshUserInfo(UserProfile userInfo) {
        notifyUserInfoChanged(userInfo);
    }

    /**
     * Saves the area id before the change is applied and always sends login analytics afterwards,
     * even when the profile equals the current one.
     */
    public void onLogin(UserProfile userInfo) {
        WeComicsApp.getInstance().saveAreaId(userInfo.originalCountryId);
        notifyUserInfoChanged(userInfo);
        reportLogin(userInfo);
    }

    /**
     * Leaves userInfo unchanged when neither file exists. If the v2 file exists, only it is used,
     * even when parsing it returns null.
     */
    void loadUserInfo() {
        File v2File = context.getFileStreamPath("_uinfo_v2");
        if (v2File != null && v2File.exists()) {
            Logger.info(TAG, "readUserInfo(), file(v2) exists");
            userInfo = parseUserInfoFile(v2File);
            return;
        }
        File oldFile = context.getFileStreamPath("_uinfo_");
        if (oldFile != null && oldFile.exists()) {
            Logger.info(TAG, "readUserInfo(), file(v2) does not exist, load from old file");
            UserProfile temp = readUserInfoFile(oldFile);
            // The old file is deleted only when it yielded a profile; if its content could not be
            // read, it stays on disk and userInfo becomes null.
            if (temp != null) {
                Logger.info(TAG, "Transfer user info from old file to v2 file");
                saveUserInfo(temp);
                if (!oldFile.delete()) {
                    Logger.warn(TAG, "Delete old user info file failed");
                }
            }
            userInfo = temp;
        }
    }

    public void updateUserInfo(UserInfo userInfo) {
        this.updateUserInfo(userInfo, true);
    }

    /**
     * Builds a fresh UserProfile from the listed UserInfo fields, saves the area id, then applies
     * the profile; notifyServer decides only whether reportLogin() runs.
     */
    public void updateUserInfo(UserInfo userInfo, boolean notifyServer) {
        UserProfile profile = new UserProfile();
        profile.userId = userInfo.userId;
        profile.username = userInfo.username;
        profile.nickname = userInfo.nickname;
        profile.avatar = userInfo.avatar;
        profile.gender = userInfo.gender;
        profile.authType = userInfo.authType;
        profile.birthday = userInfo.birthday;
        profile.passwordState = userInfo.passwordState;
        profile.perfectProfileState = userInfo.perfectProfileState;
        profile.openid = userInfo.openid;
        profile.avatarFrame = userInfo.avatarFrame;
        WeComicsApp.getInstance().saveAreaId(userInfo.originalCountryId);
        notifyUserInfoChanged(profile);
        if (notifyServer) {
            reportLogin(profile);
        }
    }

    /**
     * Null is ignored; a listener added twice is called twice.
     */
    public void addListener(UserInfoListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Clears the stored last auth type and calls onUserSwitched with the old and new profile. It
     * then sends net event 102 with the new profile before the old one.
     */
    private void notifyUserSwitched(final UserProfile temp, final UserProfile user) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SharedPrefs.remove2("_last_auth_type");
                for (Iterator iterator = UserInfoManager.this.listeners.iterator(); iterator.hasNext(); ) {
                    UserInfoListener listener = (UserInfoListener) iterator.next();
                    listener.onUserSwitched(temp, user);
                }
                WeComicsApp.getInstance().getNetClient().sendEvent(102, user, temp);
            }
        });
    }

    private UserProfile readUserInfoFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        } else {
            // The older format is parsed by CompatBridge rather than as JSON.
            return CompatBridge.getInstance(context).loadUserInfo2(file);
        }
    }

    public void logout() {
        notifyUserInfoChanged(null);
    }

    /**
     * Returns null when the file can't be read; otherwise BaseJsonModel.fromJson does the parsing.
     */
    private UserProfile parseUserInfoFile(File v2File) {
        String jsonStr = IoUtils.readFileToString(v2File);
        if (jsonStr != null) {
            return BaseJsonModel.fromJson(jsonStr, UserProfile.class);
        }
        return null;
    }

    public UserProfile getUserInfo() {
        return userInfo;
    }

    /**
     * The signed-in user's id, or 0 for a guest.
     */
    public long getUserId() {
        return userInfo != null ? userInfo.userId : 0L;
    }
}
