/*
 * Transitional page that turns a comic id into a comic detail screen; the id is given directly or
 * inside a JSON "params" argument. onCreate resolves the id and an optional mod id, tags the last
 * session page with that mod id and tracks an ad event. onFindViews then starts a background
 * request whose ComicDetailResult comes back to onPostResult under request code 2. A comic in the
 * right language opens the comicdetail package's ComicDetailFragment, and this page removes
 * itself. A language mismatch, a server error or any other failure shows a blocking dialog, or a
 * toast when state is saved, and then navigates back.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.transition.Fade;

import com.tencent.wecomic.CommonHeaders;
import com.tencent.wecomic.ComicCard;
import com.tencent.wecomic.LocaleUtil;
import com.tencent.wecomic.R;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.ad.AdTracker;
import com.tencent.wecomic.base.BackgroundTaskFragment;
import com.tencent.wecomic.base.ConfirmDialogFragment;
import com.tencent.wecomic.comic.data.ComicInfoResponse;
import com.tencent.wecomic.comic.data.ComicListResponse2;
import com.tencent.wecomic.comic.data.ServerResponse;
import com.tencent.wecomic.session.PageEditor;
import com.tencent.wecomic.session.SessionMonitor;
import com.tencent.wecomic.thirdparty.CrashHelper;

import app.config.Logger;
import app.net.request.HttpCall;
import app.net.request.RequestBuilder;
import app.net.request.RequestTag;
import app.net.request.ResponseParser;

import org.json.JSONObject;

public class ComicDetailFragment extends RouterArgsFragment {
	/**
	 * "0" unless an id is found in the arguments.
	 */
	private String comicId;
	/**
	 * Read from the "params" JSON first and then from the "mod_id" argument; it may stay null.
	 */
	private String modId;

	@Override
	protected int getLayoutResource() {
		return R.layout.f_ial_transition;
	}

	private void loadComicDetails() {
		// One task runs per comic id. If a fragment is already registered under this tag, the
		// method returns without loading again.
		String label = "loadComicDetails#" + comicId;
		FragmentManager fm = getFragmentManager();
		if (fm != null && fm.findFragmentByTag(label) != null) {
			logW("An BTF of '" + label + "' is already there...skip");
			return;
		}

		BackgroundTaskFragment btf = new BackgroundTaskFragment();
		btf.setAddToContent(true);
		btf.setUseContainerLayout(true);
		btf.setTask(new BackgroundTaskFragment.BackgroundTaskBody() {

			@Override
			public Object run() {
				long t = SystemClock.uptimeMillis();
				ComicDetailResult result = new ComicDetailResult();
				// Result codes are 1 for success, 2 for a server message and 4 for a comic whose
				// language differs from the app locale's. Code 3 is the default for network
				// failures, parse failures and unhandled error codes.
				result.code = 3;
				RequestBuilder rb = new RequestBuilder();
				rb.setUrl("v2/Comic/getDetail/comic_id/" + comicId);
				rb.setHeaders(CommonHeaders.getInstance());
				rb.putAttribute("_id", 6);
				rb.setCachePolicy(RequestTag.CACHED);
				HttpCall call = rb.build();
				ResponseParser rp = new ResponseParser(call.execute2());
				Object ret = rp.parse();
				if (ret instanceof String) {
					String content = (String)ret;
					if (Logger.enabled) {
						logI("Resp(v2/Comic/getDetail) = " + content);
					}
					ComicInfoResponse response = ServerResponse.fromJson2(content, ComicInfoResponse.class);
					if (response != null) {
						if (response.errorCode == 2) {
							// The comic is returned only when its language id matches the one
							// derived from the app's current locale tag. Otherwise code 4 is set
							// and comic stays null.
							long languageId = response.comicInfo.languageId;
							if (languageId != LocaleUtil.getLanguageId(WeComicsApp.getInstance().getLocaleTag())) {
								result.code = 4;
							} else {
								result.code = 1;
								result.comic = response.comicInfo;
							}
						} else if (response.errorCode == 404) {
							result.code = 2;
							result.message = response.message;
						} else if (response.errorCode > 1000) {
							result.code = 2;
							result.message = response.message;
						} // otherwise unknown error code
					}
				}

				// The minimal duration shall be >= 500ms
				long d = SystemClock.uptimeMillis() - t;
				// For example, a request that finishes after 120 ms sleeps for another 380 ms,
				// while one taking 700 ms returns at once. An interrupt cuts the wait short, and
				// the result is still returned.
				if (d < 500L) {
					try {
						Thread.sleep(500L - d);
					} catch (InterruptedException e) {
						// ignore
					}
				}
				return result;
			}
		});
		// Request code 2 is the value onPostResult checks before it casts the result.
		btf.execBackgroundTask3(this, null, 2);
	}

	@Override
	protected String getPageName() {
		return "ComicDetailPage";
	}

	@Override
	protected void onFindViews(View root) {
		loadComicDetails();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comicId = "0";
        Bundle args = getArguments();
		if (args != null) {
			String id = args.getString("id");
			// A missing or empty "id" argument falls back to the "params" JSON. Its "comic_id" and
			// "mod_id" are read with optString, so absent keys give empty strings. Any exception
			// while decoding is reported along with the raw params text and leaves id unchanged.
			if (TextUtils.isEmpty(id)) {
				try {
					JSONObject json = new JSONObject(args.getString("params"));
					id = json.optString("comic_id");
					modId = json.optString("mod_id");
				} catch (Exception e) {
					CrashHelper.reportCustomException("JsonException", "params decode error",
							args.getString("params"), null);
				}
			}
			if (TextUtils.isEmpty(modId)) {
				modId = args.getString("mod_id");
			}
			// For example, params holding comic_id "17" and no "id" argument give comicId "17". If
			// neither source yields a non-empty id, comicId stays "0".
			if (id != null && id.length() > 0) {
				comicId = id;
			}
			// A non-empty mod id is set, together with the content flag, on the page editor for
			// the page SessionMonitor recorded last.
			if (!TextUtils.isEmpty(modId)) {
				PageEditor pe = SessionMonitor.getInstance().pageEditor2(SessionMonitor.getInstance().getLastPageId());
				pe.setModeId(modId);
				pe.setContent(true);
			}
			// Runs whenever arguments exist and before any detail is loaded, so the event is
			// tracked even if the load later fails.
			AdTracker.trackAdEvent(from, args.getString("ad_tag"), "comic", comicId,
					url, getPageName(), pushId);
		}
	}

	@Override
	protected void onPostResult(int reqCode, String bundleToken, Object result) {
		if (reqCode == 2) {
			ComicDetailResult cdr = (ComicDetailResult)result;
			if (cdr.code == 1) {
				ComicListResponse2.ComicInfo action = cdr.comic;
				Bundle bundle = new Bundle();
				// The comic is wrapped in a ComicCard parcelable under "_item" for the detail
				// page.
				bundle.putParcelable("_item", ComicCard.fromComic(action));
				FragmentLauncher fl = new FragmentLauncher(this);
				fl.setFragmentClass(com.tencent.wecomic.comicdetail.ComicDetailFragment.class);
				fl.setEnterTransition(new Fade(Fade.IN));
				fl.setArguments(bundle);
				fl.setCover(true);
				fl.setReplace(false);
				fl.setAddToBackStack(false);
				// Committed at once without a back-stack entry, after which this page finishes
				// itself while allowing state loss.
				fl.setCommitNow(true);
				fl.build();
				finishSelfAllowingStateLoss();
			} else if (cdr.code == 4) {
				// The dialog is shown only while the fragment manager's state is unsaved. Once
				// state is saved, the same message appears as a toast and the page navigates back
				// at once.
				if (!getFragmentManager().isStateSaved()) {
					ConfirmDialogFragment dlg = new ConfirmDialogFragment();
					dlg.setTitleResId(R.string.dlg_title_default);
					dlg.setRightButtonText(R.string.ok);
					dlg.setMessage(getStringSafe(R.string.dlg_content_comic_locale_not_match));
					dlg.setCallback(new ConfirmDialogFragment.DialogCallback() {
						@Override
						public void onRightButtonClick() {
							performNavBack();
						}
					});
					dlg.setCancelable(false);
					dlg.show(getFragmentManager(), "WDF_Locale_not_match");
				} else {
					showToast(R.string.dlg_content_comic_locale_not_match);
					performNavBack();
				}
			} else if (cdr.code == 2) {
				// The dialog is used only while the fragment manager's state is not saved; otherwise
				// a toast is shown and the page backs out at once.
				if (!getFragmentManager().isStateSaved()) {
					ConfirmDialogFragment dlg = new ConfirmDialogFragment();
					dlg.setTitleResId(R.string.dlg_title_default);
					dlg.setRightButtonText(R.string.ok);
					dlg.setMessage(cdr.message);
					dlg.setCallback(new ConfirmDialogFragment.DialogCallback() {
						@Override
						public void onRightButtonClick() {
							performNavBack();
						}
					});
					dlg.setCancelable(false);
					dlg.show(getFragmentManager(), "WDF_server_err");
				} else {
					showToast(cdr.message);
					performNavBack();
				}
			} else {
				// Code 3 and any other unhandled value end here with the network-down message.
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
	 * Carries data from the background task to onPostResult. comic is set only for code 1, and
	 * message only for code 2.
	 */
	private static class ComicDetailResult {
		int code;
		ComicListResponse2.ComicInfo comic;
		String message;
	}
}
