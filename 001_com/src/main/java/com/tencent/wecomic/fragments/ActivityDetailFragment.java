/*
 * Transitional page that reads an activity id from its arguments, fetches that activity's details
 * in the background and then hands off. A BackgroundTaskFragment runs the request and returns an
 * ActivityDetailResult, which arrives in onPostResult under request code 2. On success the page
 * opens an InnerH5Fragment for the activity's url and removes itself. On a server error or any
 * other failure it shows a blocking dialog, or a toast when state is already saved, and navigates
 * back.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.transition.Fade;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.R;
import com.tencent.wecomic.ad.AdTracker;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.ActivityParser;
import com.tencent.wecomic.comic.data.ActivityResponse;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.thirdparty.CrashHelper;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.ResponseParser;

public class ActivityDetailFragment extends RouterArgsFragment {
	/**
	 * Text form of the id, used in the request path; "0" when no id argument is given.
	 */
	private String activityId;
	/**
	 * Numeric form of activityId, copied into the parsed activity; it stays 0 if parsing fails.
	 */
	private long activityIdNum;
	private String adTag;

	@Override
	protected int getLayoutResource() {
		return R.layout.f_ial_transition;
	}

	private void loadActivityDetail() {
		BackgroundTaskFragment btf = new BackgroundTaskFragment();
		btf.setAddToContent(true);
		btf.setUseContainerLayout(true);
		btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {

			@Override
			public Object run() {
				ActivityDetailResult result = new ActivityDetailResult();
				// Result codes are 1 for success and 2 for a server error with a message. Code 3
				// is the default and is kept for network or parse failures and for any error code
				// not handled below.
				result.code = 3;
				RequestBuilder rb = new RequestBuilder();
				rb.setUrl("v2/Activity/getDetail/activity_id/" + activityId);
				rb.setHeaders(CommonHeaders.getInstance());
				// Keeps the loading state on screen for at least 500 ms.
				rb.setMinDuration(500L);
				HttpCall call = rb.build();
				ResponseParser rp = new ResponseParser(call.execute2());
				Object ret = rp.parse();
				if (ret instanceof String) {
					String content = (String)ret;
					if (Logger.enabled) {
						logI("Resp(v2/Activity/getDetail) = " + content);
					}
					ActivityResponse response = ServerResponse.fromJson2(content, ActivityResponse.class);
					if (response != null) {
						// errorCode 2 counts as success, and codes above 1000 carry a message for
						// the user. For example, errorCode 1001 gives code 2, while errorCode 500
						// leaves code 3 and leads to the network-down dialog.
						if (response.errorCode == 2) {
							result.code = 1;
							result.activity = response.activity;
							result.activity.activityId = activityIdNum;
						} else if (response.errorCode > 1000) {
							result.code = 2;
							result.message = response.message;
						} // otherwise unknown error code
					}
				}
				return result;
			}
		});
		// Request code 2 is the value onPostResult checks before it casts the result.
		btf.execBackgroundTask3(this, null, 2);
	}

	@Override
	protected void onFindViews(View root) {
		// The load starts as soon as the views are found, so each view creation issues a request.
		loadActivityDetail();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityId = "0";
        Bundle args = getArguments();
		if (args != null) {
			String id = args.getString("id");
			// The length check runs before trim, so an id made only of spaces becomes an empty
			// string. For example, " 42 " gives activityId "42" and activityIdNum 42. A
			// non-numeric id is reported, keeps activityIdNum at 0 and is still sent as the text
			// id.
			if (id != null && id.length() > 0) {
				activityId = id.trim();
				try {
					activityIdNum = Long.parseLong(activityId);
				} catch(Exception e) {
					CrashHelper.reportException(e);
				}
			}

			adTag = args.getString("ad_tag");
		}
	}

	@Override
	protected void onPostResult(int reqCode, String bundleToken, Object result) {
		if (reqCode == 2) {
			// Only request code 2 is handled, and its result is the ActivityDetailResult built by
			// the task above.
			ActivityDetailResult adr = (ActivityDetailResult)result;
			if (adr.code == 1) {
				ActivityParser.Activity2 action = adr.activity;
				InnerH5Fragment.InnerH5Args args = new InnerH5Fragment.InnerH5Args();
				args.requiredLogin = action.preLoginRequired;
				args.url = action.url;
				args.eventId = action.activityId;

				Bundle bundle = new Bundle();
				bundle.putParcelable("_inner_h5_obj", args);
				bundle.putString("_title", action.name);
				bundle.putString("_page_link", action.url);
				FragmentLauncher fl = new FragmentLauncher(this);
				fl.setFragmentClass(InnerH5Fragment.class);
				// Mode 1 is Fade.IN, the same fade-in the comic detail page uses.
				fl.setEnterTransition(new Fade(1));
				fl.setArguments(bundle);
				fl.setCover(true);
				fl.setReplace(false);
				fl.setAddToBackStack(false);
				// The H5 page is committed at once and without a back-stack entry, and this page
				// then finishes itself while allowing state loss.
				fl.setCommitNow(true);
				fl.build();
				finishSelfAllowingStateLoss();

				// The ad event is tracked only on success, using "event_" plus the id as its page
				// name.
				AdTracker.trackAdEvent(from, adTag, "webview", activityId, url,
						"event_" + activityId, pushId);
			} else if (adr.code == 2) {
				// The dialog is shown only while the state is not yet saved; otherwise a toast is shown and the
				// page navigates back at once.
				if (!getFragmentManager().isStateSaved()) {
					ConfirmDialogFragment dlg = new ConfirmDialogFragment();
					dlg.setTitleResId(R.string.dlg_title_default);
					dlg.setRightButtonText(R.string.ok);
					dlg.setMessage(adr.message);
					dlg.setCallback(new ConfirmDialogFragment.DialogCallback() {
						@Override
						public void onRightButtonClick() {
							performNavBack();
						}
					});
					dlg.setCancelable(false);
					dlg.show(getFragmentManager(), "WDF_server_err");
				} else {
					showToast(adr.message);
					performNavBack();
				}
			} else {
				// Code 3 and any other value land here and show the network-down message.
				if (!getFragmentManager().isStateSaved()) {
					ConfirmDialogFragment dlg = new ConfirmDialogFragment();
					dlg.setTitleResId(R.string.dlg_title_default);
					dlg.setRightButtonText(R.string.ok);
					dlg.setMessage(getStringSafe(R.string.network_down));
					dlg.setCallback(new ConfirmDialogFragment.DialogCallback() {
						@Override
						public void onRightButtonClick() {
							performNavBack();
						}
					});
					dlg.setCancelable(false);
					dlg.show(getFragmentManager(), "WDF_net_down");
				} else {
					showToast(R.string.network_down);
					performNavBack();
				}
			}
		}
	}

	/**
	 * Carries data from the background task to onPostResult. activity is set only when code is 1,
	 * and message only when code is 2.
	 */
	private static class ActivityDetailResult {
		int code;
		ActivityParser.Activity2 activity;
		String message;
	}
}
