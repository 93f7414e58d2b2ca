/*
 * Holds process-wide state in one eagerly created instance: entry launch options that chain
 * onboarding pages and stored links ahead of the main screen, a per-locale cache of popup lists
 * backed by app files, a keyed store of pending objects, and the current popup group config.
 * PopupFetchTask, started on a pool thread by fetchPopupAsync, fills the cache through
 * readPopupInfo and savePopupInfo, and getPopupInfo reads it back.
 */
package com.tencent.wecomic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.comic.data.WeGroupConfig;
import com.tencent.wecomic.fragments.GdprConsentFragment;
import com.tencent.wecomic.guide.GenresSelectFragment;
import com.tencent.wecomic.imgloader.GlideBitmapLoadingListener;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.FragmentLauncher;

import app.config.IoUtils;
import app.config.Logger;

import java.util.HashMap;

/**
 * A central place to hold application-wide data during the app lifetime, such as entry launch
 * options, intercept popup info and pending data.
 */
public class StaticDataManager {

    /**
     * Bit flags of pending entry steps plus the links and extras those steps need. Each
     * launchNext2 call starts at most one step and clears its bit, so callers call it again after
     * each step until it returns false.
     */
    public static class EntryLaunchOptions {
        private Bundle extras;
        private int flags;

        /**
         * ORs the bits in, so calls accumulate; adding 1 and then 0x10 leaves flags at 0x11.
         */
        public void addLaunchOptions(int extraFlags) {
            flags |= extraFlags;
            if (Logger.enabled) {
                Logger.i("StaticDataManager", "addAppLaunchOptions(), launchOptions = " + extraFlags);
            }
        }

        public void setFbDeepLink(Uri fbDeepLink) {
            this.fbDeepLink = fbDeepLink;
        }

        public void setFirebaseDeepLink(Uri link) {
            this.firebaseDeepLink = link;
        }

        public void setPendingIntent(Intent intent) {
            this.pendingIntent = intent;
        }

        public void setPendingUri(Uri uri) {
            this.pendingUri = uri;
        }

        public void setExtras(Bundle extras) {
            this.extras = extras;
        }

        private Uri fbDeepLink;
        private Uri firebaseDeepLink;
        private Intent pendingIntent;
        private Uri pendingUri;

        /**
         * Steps run in a fixed order: bit 1 opens GdprConsentFragment, bit 2 opens
         * GenresSelectFragment, bit 0x10 starts the pending intent, and any other bit means a link
         * launch. Returns false with flags untouched when the fragment has no host activity, and
         * false after starting MainActivity when no bits remain; otherwise it returns true.
         * Example: flags 0x13 takes three calls (GDPR, genres, pending intent), and a fourth call
         * opens MainActivity.
         */
        public boolean launchNext2(BaseFragment fragment) {
            if (fragment.getHostActivity() == null) {
                if (Logger.enabled) {
                    Logger.d("StaticDataManager", "launchNext(), Fragment '" + fragment + "' has detached from activity.");
                }
                return false;
            }
            if (this.flags == 0) {
                if (Logger.enabled) {
                    Logger.i("StaticDataManager", "launchNext(), all entry pages have been launched.");
                }
                launchMainActivity(fragment.getHostActivity());
                return false;
            }
            // The bit is cleared before the page starts, so the next call moves on rather than
            // reopening it.
            if ((flags & 1) != 0) {
                flags &= ~1;
                FragmentLauncher.startFragment(fragment.getContext(), GdprConsentFragment.class);
                return true;
            }
            if ((flags & 2) != 0) {
                flags &= ~2;
                FragmentLauncher.startFragment(fragment.getContext(), GenresSelectFragment.class);
                return true;
            }
            // pendingIntent is dropped after being started, so it is used only once.
            if ((flags & 0x10) != 0) {
                flags &= ~0x10;
                fragment.startActivity(pendingIntent);
                pendingIntent = null;
                return true;
            }

            // Clears the remaining link-launch options.
            flags &= ~4;
            // Reached only when flags is nonzero with bits 1, 2 and 0x10 clear. Bits 4, 8 and 0x20
            // are all cleared here, so a single call ends every link step.
            flags &= ~8;
            flags &= ~0x20;

            // Intent set by deep links, or by link notification right now.
            if (fbDeepLink != null) {
                // Links are tried in the order fbDeepLink, firebaseDeepLink, pendingUri, and only
                // the first non-null one is used; the router.from extra carries 5, 6 or 7 to mark
                // which of the three it was.
                Intent wrapperIntent = new Intent(Intent.ACTION_VIEW, fbDeepLink);
                wrapperIntent.addCategory(Intent.CATEGORY_DEFAULT);
                wrapperIntent.putExtra("com.tencent.wecomic.router.from", 5);
                // The view intent is started only if some activity resolves it with
                // MATCH_DEFAULT_ONLY. If none does, nothing starts, yet the call still returns
                // true and the links are cleared.
                if (WeComicsApp.getInstance().getPackageManager().resolveActivity(wrapperIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    wrapperIntent.putExtra("_fragment_launch_main_ui", true);
                    fragment.startActivity(wrapperIntent);
                }
            } else if (firebaseDeepLink != null) {
                Intent wrapperIntent = new Intent(Intent.ACTION_VIEW, firebaseDeepLink);
                wrapperIntent.addCategory(Intent.CATEGORY_DEFAULT);
                wrapperIntent.putExtra("com.tencent.wecomic.router.from", 6);
                if (WeComicsApp.getInstance().getPackageManager().resolveActivity(wrapperIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    wrapperIntent.putExtra("_fragment_launch_main_ui", true);
                    fragment.startActivity(wrapperIntent);
                }
            } else if (pendingUri != null) {
                Intent wrapperIntent = new Intent(Intent.ACTION_VIEW, pendingUri);
                wrapperIntent.addCategory(Intent.CATEGORY_DEFAULT);
                wrapperIntent.putExtra("com.tencent.wecomic.router.from", 7);
                if (WeComicsApp.getInstance().getPackageManager().resolveActivity(wrapperIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    wrapperIntent.putExtra("_fragment_launch_main_ui", true);
                    fragment.startActivity(wrapperIntent);
                }
            } else {
                // With no stored link the main screen opens instead.
                Logger.w("StaticDataManager", "Have FB & Firebase deferred links to launch, but uris have not been retrieved.");
                launchMainActivity(fragment.getHostActivity());
            }
            // All three links are dropped together, including any not opened, so a later call
            // never opens a second link.
            fbDeepLink = null;
            firebaseDeepLink = null;
            pendingUri = null;

            return true;
        }

        private void launchMainActivity(FragmentActivity activity) {
            if (activity == null) {
                return;
            }
            Intent i = new Intent(activity, MainActivity.class);
            if (extras != null) {
                i.putExtras(extras);
            }

            activity.startActivity(i);
        }
    }

    private static StaticDataManager instance = new StaticDataManager();

    public static StaticDataManager getInstance() {
        return instance;
    }

    private EntryLaunchOptions launchOptions = new EntryLaunchOptions();

    /**
     * Empty array used only as a monitor; getLock hands it out so PopupFetchTask can wrap
     * savePopupInfo in synchronized.
     */
    private final byte[] lock = new byte[0];

    /**
     * Popup lists keyed by locale tag, filled from disk by readPopupInfo and from the server by
     * savePopupInfo.
     */
    private HashMap<String, PrivilegeListData> popupInfoMap = new HashMap<>();

    /**
     * Putting the same key twice replaces the earlier object.
     */
    private HashMap<String, Object> pendingData = new HashMap<>();

    private WeGroupConfig popupConfig;

    public EntryLaunchOptions getLaunchOptions() {
        return launchOptions;
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Writes the list as JSON to the file _intercept_pp_ plus the locale tag, then caches it in
     * memory; locale tag en gives _intercept_pp_en. A null items list changes neither the file nor
     * the map.
     */
    public void savePopupInfo(String localeTag, PrivilegeListData data) {
        if (data.items != null) {
            String fileName = "_intercept_pp_" + localeTag;
            IoUtils.writeStringToFile(WeComicsApp.getInstance().getFileStreamPath(fileName), data.toJsonString());
            popupInfoMap.put(localeTag, data);
            Logger.i("StaticDataManager", "saveInterceptPopupInfo(), locale = " + localeTag);
        } else {
            Logger.w("StaticDataManager", "saveInterceptPopupInfo(), null popup list.");
        }
    }

    /**
     * A missing file or content that fails to parse only logs a warning and leaves any existing
     * map entry as it was.
     */
    public void readPopupInfo(String localeTag) {
        String fileName = "_intercept_pp_" + localeTag;
        String content = IoUtils.readFileToString(WeComicsApp.getInstance().getFileStreamPath(fileName));
        if (content != null) {
            PrivilegeListData data = BaseJsonModel.fromJson(content, PrivilegeListData.class);
            if (data != null) {
                popupInfoMap.put(localeTag, data);
                Logger.i("StaticDataManager", "readInterceptPopupInfo() successfully for locale = " + localeTag);
            } else {
                Logger.w("StaticDataManager", "readInterceptPopupInfo() failed, file content is corrupt for " + localeTag);
            }
        } else {
            Logger.w("StaticDataManager", "readInterceptPopupInfo() failed, not file found for " + localeTag);
        }
    }

    public PrivilegeListData getPopupInfo(String localeTag) {
        return popupInfoMap.get(localeTag);
    }

    /**
     * Returns at once; the fetch and cache update run later on ThreadPools.executor, and the image
     * loads run on the activity's UI thread.
     */
    public void fetchPopupAsync(Activity activity, GlideBitmapLoadingListener listener) {
        ThreadPools.executor.execute(new PopupFetchTask(this, activity, listener));
    }

    public void putPendingData(String key, Object data) {
        pendingData.put(key, data);
    }

    /**
     * Returns null when nothing is stored under key; the key is removed, so each stored object is
     * handed out once.
     */
    public Object removePendingData(String key) {
        return pendingData.remove(key);
    }

    public WeGroupConfig getPopupConfig() {
        return popupConfig;
    }

    public void setPopupConfig(WeGroupConfig config) {
        this.popupConfig = config;
    }

    /**
     * Ignores null or empty scene ids and does nothing until setPopupConfig has stored a config.
     * When findScene matches, it reports the item's testMark and sceneId through
     * BeaconWrapper.markWeGroup.
     */
    public void handlePopupAction(String sceneId) {
        if (TextUtils.isEmpty(sceneId)) {
            return;
        }
        WeGroupConfig cfg;
        cfg = StaticDataManager.getInstance().getPopupConfig();
        if (cfg != null) {
            WeGroupConfig.SceneItem item;
            item = cfg.findScene(sceneId);
            if (item != null) {
                BeaconWrapper.markWeGroup(item.testMark, item.sceneId);
            }
        }
    }
}
