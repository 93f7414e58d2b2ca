/*
 * Shows the consent text with two links and records the user's choice. onFindViews stamps the
 * start time and builds the text with SpanAppendBuilder; the privacy span and the terms span each
 * open their own fragment. It also wires the agree, disagree and back views. Agreeing marks
 * consent as verified, finishes the host with a delay and continues the launch flow. Disagreeing,
 * the back view and system back each close this fragment and its host activity. Every exit path
 * reports a page view whose duration is measured from startTime. The static helpers at the end let
 * the anonymous listeners reach the private methods.
 */
package com.tencent.wecomic.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.wecomic.R;
import com.tencent.wecomic.StaticDataManager;
import com.tencent.wecomic.ViewIds;
import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;
import com.tencent.wecomic.thirdparty.BeaconWrapper;
import com.tencent.wecomic.util2.FragmentLauncher;

import java.util.HashMap;

public final class GdprConsentFragment extends BaseFragment {

    /**
     * Set when the views are bound and used as the base for the "du" duration reported on leaving.
     */
    private long startTime;
    /**
     * Lazily created id-to-View map behind _$_findCachedViewById; cleared when the view is
     * destroyed.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutResource() {
        return R.layout.f_eu_protocol;
    }

    @Override
    protected void onFindViews(View v) {
        startTime = java.lang.System.currentTimeMillis();

        SpanAppendBuilder builder = new SpanAppendBuilder();
        builder.append(getStringSafe(R.string.eu_protocol_content1));
        builder.append(getStringSafe(R.string.eu_our_privacy_police), new ClickableSpan() {
            @Override
            public void onClick(View w) {
                com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), PrivacyPolicyFragment.class);
            }
        }, 0);
        builder.append(" ");
        builder.append("&", new ForegroundColorSpan(Color.parseColor("#22242A")), 0);
        builder.append(" ");
        builder.append(getStringSafe(R.string.eu_terms_of_service), new ClickableSpan() {
            @Override
            public void onClick(View w) {
                com.tencent.wecomic.util2.FragmentLauncher.startFragment(getContext(), TermsOfServiceFragment.class);
            }
        }, 0);
        TextView tip = (TextView) _$_findCachedViewById(ViewIds.tip);
        tip.setText(builder);

        TextView tip1 = (TextView) _$_findCachedViewById(ViewIds.tip);
        // LinkMovementMethod is what lets the ClickableSpan links react to taps; the transparent
        // highlight hides the tap highlight on a link.
        tip1.setMovementMethod(LinkMovementMethod.getInstance());
        TextView tip2 = (TextView) _$_findCachedViewById(ViewIds.tip);
        tip2.setHighlightColor(Color.TRANSPARENT);

        ((TextView) _$_findCachedViewById(ViewIds.agree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                reportAgreeClick(GdprConsentFragment.this, "agree");
                reportPageViewOf(GdprConsentFragment.this);
                // Consent is marked as verified before the launch flow continues, so the next
                // screen already sees it as given.
                EupHelper.getInstance(baseActivityOf(GdprConsentFragment.this)).markGdprVerified();
                finishWithDelay(GdprConsentFragment.this);

                StaticDataManager staticDataManager = StaticDataManager.getInstance();
                staticDataManager.getLaunchOptions().launchNext2(GdprConsentFragment.this);
            }
        });
        ((TextView) _$_findCachedViewById(ViewIds.disagree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                reportAgreeClick(GdprConsentFragment.this, "disagree_exit");
                reportPageViewOf(GdprConsentFragment.this);
                exitProtocol(GdprConsentFragment.this);
            }
        });
        ((ImageView) _$_findCachedViewById(ViewIds.backView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                reportPageViewOf(GdprConsentFragment.this);
                exitProtocol(GdprConsentFragment.this);
            }
        });
    }

    @Override
    protected void onClearViews() {
    }

    @Override
    protected String getEnterOrLeavePageName() {
        return "";
    }

    /**
     * Reports the page view, closes both the fragment and its host, then returns true.
     */
    @Override
    public boolean onNavBack(boolean fromUser) {
        reportPageView();
        closeProtocol();
        return true;
    }

    private final void reportPageView() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "GdprPage");
        params.put("mod_id", String.valueOf(10270000));
        params.put("mod_name", "entire");
        // Time on screen in milliseconds; e.g. views bound at 10000 and back pressed at 14500
        // gives "4500".
        params.put("du", String.valueOf(System.currentTimeMillis() - startTime));
        BeaconWrapper.trackEventWithParams("OnPage", params);

    }

    private final void reportButtonClick(String buttonId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_id", "GdprPage");
        params.put("mod_id", String.valueOf(10270001));
        params.put("mod_name", "buttontools");
        params.put("button_id", buttonId);
        BeaconWrapper.trackEventWithParams("OnPageClick", params);
    }

    private final void closeProtocol() {
        finishSelf();
        Activity activity = getHostActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    public void _$_clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _$_clearFindViewByIdCache();
    }

    /**
     * Returns the cached view for an id, otherwise looks it up in getView() and caches it. Before
     * the view exists or after it is gone, getView() is null, so null is returned without caching.
     */
    public View _$_findCachedViewById(int i2) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i2));
        if (view != null) {
            return view;
        }
        View view2 = getView();
        if (view2 == null) {
            return null;
        }
        View findViewById = view2.findViewById(i2);
        this.viewCache.put(Integer.valueOf(i2), findViewById);
        return findViewById;
    }

    /**
     * Static forwarders: the listeners above call these instead of the private members directly.
     */
    public static final /* synthetic */ BaseActivity baseActivityOf(GdprConsentFragment gdprConsentFragment) {
        return gdprConsentFragment.mBaseActivity;
    }

    public static final /* synthetic */ void exitProtocol(GdprConsentFragment gdprConsentFragment) {
        gdprConsentFragment.closeProtocol();
    }

    public static final /* synthetic */ void finishWithDelay(GdprConsentFragment gdprConsentFragment) {
        gdprConsentFragment.finishActivityWithDelay();
    }

    public static final /* synthetic */ void reportAgreeClick(GdprConsentFragment gdprConsentFragment, String str) {
        gdprConsentFragment.reportButtonClick(str);
    }

    public static final /* synthetic */ void reportPageViewOf(GdprConsentFragment gdprConsentFragment) {
        gdprConsentFragment.reportPageView();
    }
}
