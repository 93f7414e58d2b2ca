/*
 * Activity that routes deep-link Uris. It records where the launch came from, posts deferred links
 * to the server in the background, and tags the link's source from the Uri and extras. The last
 * path segment names the page. Main-tab pages relaunch MainActivity, and any other page is mapped
 * by PageRouter to a fragment that is added with the link's details as arguments. An analytics
 * event goes through AdTracker on both paths, except for three fragment classes.
 */
package com.tencent.wecomic.base;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.config.Logger;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.MainActivity;
import com.tencent.wecomic.ThreadPools;
import com.tencent.wecomic.ad.AdTracker;
import com.tencent.wecomic.fragments.ActivityDetailFragment;
import com.tencent.wecomic.fragments.ComicDetailFragment;
import com.tencent.wecomic.fragments.ComicReadFragment;
import com.tencent.wecomic.fragments.RouterArgsFragment;

import java.util.HashMap;
import java.util.Set;

public class IALBaseActivity extends BaseActivity {
    /**
     * Taken from the router extra and 0 when absent. AdTracker ignores values below 3.
     */
    public int sourceType;
    /**
     * Set only for push launches (source 4) and otherwise keeps its last value, initially null.
     */
    public String pushId;

    // Fills outResult with {main tab index, sub tab index, page name}.
    public static boolean resolvePage(String page, Object[] outResult) {
        int tabIndex;
        String pageName;
        int subTabIndex;
        if (page == null) {
            return false;
        }
        if (page.equals("home")) {
            tabIndex = 0;
            subTabIndex = -1;
            pageName = "HomePage";
        } else if (!page.equals("recommend") && !page.equals("discover")) {
            if (page.equals("genres")) {
                pageName = "GenresPage";
                tabIndex = 2;
                subTabIndex = -1;
            } else if (!page.equals("daily")) {
                if (page.equals("collection")) {
                    pageName = "LibraryPage";
                    tabIndex = 3;
                    subTabIndex = 1;
                } else if (page.equals("history")) {
                    pageName = "LibraryPage";
                    subTabIndex = 0;
                    tabIndex = 3;
                } else if (page.equals("download")) {
                    pageName = "LibraryPage";
                    subTabIndex = 2;
                    tabIndex = 3;
                } else if (page.equals("me") || page.equals("mine")) {
                    pageName = "MePage";
                    subTabIndex = -1;
                    tabIndex = 4;
                } else {
                    pageName = "";
                    subTabIndex = -1;
                    tabIndex = -1;
                }
            } else {
                pageName = "DailyPage";
                subTabIndex = -1;
                tabIndex = 2;
            }
        } else {
            pageName = "ExplorePage";
            tabIndex = 1;
            subTabIndex = -1;
        }
        if (tabIndex == -1) {
            return false;
        }
        outResult[0] = tabIndex;
        outResult[1] = subTabIndex;
        outResult[2] = pageName;
        return true;
    }

    @Override
    public boolean handleIntentUri(Uri uri, Intent intent) {
        Logger.logInfo("IALBaseActivity", "onCreate(), resolving uri...");
        // Runs only for a non-null Uri that handleUri declined, so uri is safe to use here.
        sourceType = intent.getIntExtra("com.tencent.wecomic.router.from", 0);
        if (this.sourceType == 4) {
            this.pushId = intent.getStringExtra("_push_id");
            // An absent push id becomes "", so push launches never forward null.
            if (this.pushId == null) {
                this.pushId = "";
            }
        }
        // These are the sources AdTracker labels deferred_deeplink, and the full link is posted to
        // the server without waiting for a reply.
        if (this.sourceType == 5 || this.sourceType == 6 || this.sourceType == 7) {
            sendDeeplink(uri.toString());
        }
        String packageName = resolveSource(uri, intent.getExtras());
        // For a path such as "/page/home" this is "home". An empty path gives null, which fails
        // routing and makes BaseActivity finish.
        String page = uri.getLastPathSegment();
        if (page == null) {
            Logger.logError("IALBaseActivity", "resolveUri(), page is null");
            return false;
        } else if (handleEntryPage(uri, page, packageName)) {
            return true;
        } else {
            PageRouter router = PageRouter.getInstance();
            Class fragmentClz = router.getPageClass(page);
            String pageName = router.getPageName(page);
            // A page PageRouter does not know returns false, which makes the activity finish.
            if (fragmentClz == null) {
                Logger.logError("IALBaseActivity", "resolveUri(), no IAL fragment class mapped to handle page '" + page + "'");
                return false;
            }
            Fragment frag = BaseFragment.newInstance(fragmentClz);
            if (frag == null) {
                Logger.logError("IALBaseActivity", "resolveUri(), initialize fragment '" + fragmentClz + "' failed");
                return false;
            }
            // The tracking event is skipped here for the comic detail, activity detail and comic
            // read fragment classes.
            if (!isSupportedFragment(fragmentClz)) {
                AdTracker.trackAdEvent(this.sourceType, packageName, "pagelink", "", uri.toString(), pageName, this.pushId);
            }
            Bundle arguments = new Bundle();
            arguments.putString("url", uri.toString());
            // The source is forwarded only when one was given, and the push id only for source 4.
            if (this.sourceType != 0) {
                arguments.putInt("com.tencent.wecomic.router.from", this.sourceType);
                if (this.sourceType == 4) {
                    arguments.putString("_push_id", this.pushId);
                }
            }
            if (!TextUtils.isEmpty(packageName)) {
                arguments.putString("ad_tag", packageName);
            }
            // Query parameters are written last, so a parameter named url or ad_tag replaces the
            // value put above.
            Set<String> paramNames = uri.getQueryParameterNames();
            if (paramNames != null && paramNames.size() > 0) {
                for (String name : paramNames) {
                    arguments.putString(name, uri.getQueryParameter(name));
                }
            }
            frag.setArguments(arguments);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, frag, fragmentClz.getName());
            // commitNow adds the fragment before this method returns true, so it is in place when
            // onCreate finishes.
            ft.commitNowAllowingStateLoss();
            return true;
        }
    }

    private boolean isSupportedFragment(Class<? extends RouterArgsFragment> fragmentClz) {
        return fragmentClz == ComicDetailFragment.class || fragmentClz == ActivityDetailFragment.class || fragmentClz == ComicReadFragment.class;
    }

    /**
     * Checks run in order and the first match wins: the Uri host, then a non-empty deep_link_value
     * query parameter, then the launch-URI extra. The extra lookup defaults to " " so a missing
     * key cannot be null. No match gives "".
     */
    private String resolveSource(Uri uri, Bundle extras) {
        if ("go.readerapp.example".equals(uri.getHost())) {
            return "firebase";
        }
        if (!TextUtils.isEmpty(uri.getQueryParameter("deep_link_value"))) {
            return "appsflyer";
        }
        if (extras != null && extras.getString("extra_launch_uri", " ").contains("facebook")) {
            return "facebook";
        }
        return "";
    }

    /**
     * Runs on the shared thread pool, so the caller never waits. It sends a POST with common
     * headers and a deeplink parameter, and the response is only logged, and only when it parses
     * to a String.
     */
    public void sendDeeplink(final String link) {
        ThreadPools.executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestBuilder builder = new RequestBuilder();
                builder.setUrl("api/v1.2.9/user/deepink");
                builder.setHeaders(CommonHeaders.getInstance());
                builder.setMethod("POST");
                HashMap<String, String> deeplinkParam = new HashMap<>();
                deeplinkParam.put("deeplink", link);
                builder.setParams(deeplinkParam);
                ResponseParser response = new ResponseParser(builder.build().execute());
                Object result = response.parse();
                if (result instanceof String) {
                    String str = (String) result;
                    if (Logger.enabled) {
                        Logger.logInfo("IALBaseActivity", "Resp(api/v1.2.9/user/deepink) = " + str);
                    }
                }
            }
        });
    }

    /**
     * Tracking uses the resolved page name in outResult[2]. MainActivity, however, receives the
     * raw page string in _entry_page, not the tab indices.
     */
    public boolean handleEntryPage(Uri uri, String page, String packageName) {
        Object[] outResult = new Object[3];
        boolean parseResult = resolvePage(page, outResult);
        if (parseResult) {
            AdTracker.trackAdEvent(this.sourceType, packageName, "pagelink", "", uri.toString(), (String) outResult[2], this.pushId);
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(335544320);
            intent.putExtra("_entry_page", page);
            startActivity(intent);
            finish();
        }
        return parseResult;
    }
}
