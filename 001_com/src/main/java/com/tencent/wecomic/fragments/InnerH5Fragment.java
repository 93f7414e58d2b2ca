/*
 * Runs an in-app web page for an event id, extending WebFragment with a custom user agent, a login
 * gate and app-to-page event forwarding. onCreate reads the event id and login flag, either from
 * an InnerH5Args parcelable or from plain argument keys, and when login is required but nobody is
 * signed in it disables loading and shows a dialog. onFindViews saves the WebView's default user
 * agent and appends app, user, event and QIMEI tags. The watcher registered for event types 100
 * and 202 rebuilds that agent and notifies or reloads the page, or passes chapter ids into the
 * page through JavaScript. onResume removes the login dialog once a user exists, and "market"
 * links leave the WebView through an ACTION_VIEW intent.
 */
package com.tencent.wecomic.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.jsbridge.UserAgent;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.thirdparty.MidasPayManager;

import java.util.HashMap;

public class InnerH5Fragment extends WebFragment {
    /**
     * Event id taken from the arguments; it appears in the page name and in the user agent suffix.
     */
    private long eventId;
    private boolean requiredLogin;
    /**
     * Default WebView agent captured in onFindViews so later rebuilds append to the same base
     * instead of stacking suffixes.
     */
    private String originalUserAgent;

    private EventManager.Watcher eventListener = new EventManager.Watcher() {
        @Override
        public void onEvent(int type, Object... args) {
            // assign user-agent of inner-h5-page everytime when userProfile changed
            if (type == 100) {
                // re-init midas sdk
                MidasPayManager.getInstance(mBaseActivity).init4(mBaseActivity, true);

                // modify the user-Agent
                if (originalUserAgent != null) {
                    // The agent is the original string, then UserAgent.userAgent(), then the uid,
                    // Event_id and QIMEI tags from appendUserAgentInfo.
                    StringBuilder userAgent = new StringBuilder();
                    userAgent.append(originalUserAgent).append(UserAgent.userAgent());
                    appendUserAgentInfo(userAgent);
                    webView.getSettings().setUserAgentString(userAgent.toString());
                } else {
                    // If the event arrives before onFindViews captured the original agent,
                    // "Android" is used as the base and the gap is sent to BeaconWrapper with
                    // source "InnerH5Fragment".
                    StringBuilder userAgent = new StringBuilder();
                    userAgent.append("Android").append(UserAgent.userAgent());
                    appendUserAgentInfo(userAgent);
                    webView.getSettings().setUserAgentString(userAgent.toString());
                    HashMap<String, String> extras = new HashMap<>();
                    extras.put("source", "InnerH5Fragment");
                    extras.put("exception:msg", "Null original ua");
                    BeaconWrapper.trackEventWithParams("10059", extras);
                }

                // notify user-logged-in
                if (isLoadEnabled()) {
                    webView.loadUrl("javascript:weco.event(\"userLoggedIn\", \"\")");
                } else {
                    webView.loadUrl(pageLink);
                }
            } else if (type == 202) {
                // Both arguments are cast to long; comic 12 and chapter 34 give
                // {"comic_id":12,"chapter_id":34} as the unlockChapter payload.
                long comicId = (long) args[0];
                long chapterId = (long) args[1];
                String param = "{\"comic_id\":" + comicId + ",\"chapter_id\":" + chapterId + "}";
                webView.loadUrl("javascript:weco.event(\"unlockChapter\", " + param + ")");
            }
        }
    };

    @Override
    public String getEnterOrLeavePageName() {
        return "H5ActivityPage_id_" + eventId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The parcelable form takes precedence; the plain "activity_id" and "required_login" keys
        // are read only when it is absent.
        if (args.containsKey("_inner_h5_obj")) {
            InnerH5Args h5ArgsObj = args.getParcelable("_inner_h5_obj");
            if (h5ArgsObj != null) {
                eventId = h5ArgsObj.eventId;
                requiredLogin = h5ArgsObj.requiredLogin;
            }
        } else if (args.containsKey("activity_id")) {
            eventId = args.getLong("activity_id");
            requiredLogin = args.getBoolean("required_login");
        }

        // Loading is turned off before any view exists, so the page stays blank until the type 100
        // handler loads pageLink.
        if (requiredLogin && WeComicsApp.getInstance().getCurrentUser() == null) {
            setLoadEnabled(false);
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setTitleResId(R.string.dlg_title_default);
            dialog.setMessage(getStringSafe(R.string.dlg_content_h5_not_loading_because_not_logged_in));
            dialog.setRightButtonText(R.string.login);
            dialog.setLeftButtonText(R.string.exit);
            dialog.setCallback(new ConfirmDialogFragment.DialogCallback() {
                @Override
                public void onLeftButtonClick() {
                    // Leaving by the left button closes this page, since it is useless without a
                    // login.
                    InnerH5Fragment.this.performNavBack();
                }

                @Override
                public boolean confirmRightButton() {
                    com.tencent.wecomic.util2.FragmentLauncher.startFragment(InnerH5Fragment.this.getContext(), LoginFragment.class);
                    // The login screen is started from the right button, which returns false to
                    // the dialog; the dialog is later removed by tag in onResume.
                    return false;
                }
            });
            dialog.setCancelable(false);
            // The tag is the one onResume looks up to remove this dialog.
            dialog.show(getFragmentManager(), "WDF_Login_Required");
        }
    }

    @Override
    protected void onFindViews(View root) {
        super.onFindViews(root);

        backButton.setVisibility(View.GONE);

        // build UserAgent of Web-Interface
        WebSettings settings = webView.getSettings();
        // The default agent is read before it is overwritten, so originalUserAgent never includes
        // the app suffix.
        originalUserAgent = settings.getUserAgentString();
        StringBuilder userAgent = new StringBuilder();
        userAgent.append(originalUserAgent).append(UserAgent.userAgent());
        appendUserAgentInfo(userAgent);
        settings.setUserAgentString(userAgent.toString());

        // DOM storage is switched on alongside the agent, before any page is loaded.
        settings.setDomStorageEnabled(true);
    }

    @Override
    protected void onRegisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        // Both event types share one watcher, which tells them apart by type.
        eventManager.register(100, eventListener);
        eventManager.register(202, eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserProfile userProfile = WeComicsApp.getInstance().getCurrentUser();
        if (userProfile != null) {
            FragmentManager fm = getFragmentManager();
            // Removal uses commitAllowingStateLoss so it does not throw if the host has already
            // saved its state.
            if (fm != null) { // dismiss possible-presented 'Login Required' dialog
                Fragment dlgFragment = fm.findFragmentByTag("WDF_Login_Required");
                if (dlgFragment != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(dlgFragment);
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    protected void onUnregisterEventWatchers() {
        EventManager eventManager = WeComicsApp.getInstance().getNetClient();
        // Unregistration mirrors registration for both types, so the watcher stops touching
        // webView after this fragment unregisters.
        eventManager.unregister(100, eventListener);
        eventManager.unregister(202, eventListener);
    }

    private void appendUserAgentInfo(StringBuilder builder) {
        UserProfile userProfile = WeComicsApp.getInstance().getCurrentUser();
        // A signed-out user is written as -1, so the suffix reads " WECOMICS_uid/-1 Event_id/<id>
        // QIMEI/<value>".
        long userId = userProfile != null ? userProfile.userId : -1;
        String qimei = BeaconWrapper.getQimei();
        // An empty QIMEI becomes "Unknown", so the tag never ends bare.
        if (qimei.length() == 0) {
            qimei = "Unknown";
        }
        builder.append(" ").append("WECOMICS_uid/").append(userId)
            .append(" ").append("Event_id/").append(eventId)
            .append(" ").append("QIMEI/").append(qimei);
    }

    @Override
    protected boolean isBackIconOfCloseImg() {
        return false;
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, Uri uri) {
        // Only links with the exact scheme "market" are taken over; everything else, including a
        // null uri, stays in the WebView.
        if (uri == null || !"market".equals(uri.getScheme())) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception x) {
            x.printStackTrace();
        }
        // True is returned even when starting the activity threw, so the WebView never tries to
        // load a market link itself.
        return true;
    }

    @Override
    protected void onTitleChanged(String title) {
        // The title can arrive after the view is destroyed, so a missing root or title view is
        // skipped.
        View rv = getView();
        if (rv == null) {
            return;
        }
        TextView tv = rv.findViewById(R.id.app_nav_title);
        if (tv != null) {
            tv.setText(title);
        }
    }

    @Override
    public String getPageName() {
        return "H5ActivityPage";
    }

    public static class InnerH5Args implements Parcelable {

        public static final Creator<InnerH5Args> CREATOR = new Creator<InnerH5Args>() {
            @Override
            public InnerH5Args createFromParcel(Parcel source) {
                // Fields are read in the order writeToParcel writes them: login flag as int, then
                // url, then event id; changing one order without the other breaks unparcelling.
                InnerH5Args obj = new InnerH5Args();
                obj.requiredLogin = source.readInt() == 1;
                obj.url = source.readString();
                obj.eventId = source.readLong();
                return obj;
            }

            @Override
            public InnerH5Args[] newArray(int size) {
                return new InnerH5Args[size];
            }
        };

        public boolean requiredLogin;
        public String url;
        public long eventId;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is written as 1 or 0 because createFromParcel compares the int with 1.
            dest.writeInt(requiredLogin ? 1 : 0);
            dest.writeString(url);
            dest.writeLong(eventId);
        }
    }
}
