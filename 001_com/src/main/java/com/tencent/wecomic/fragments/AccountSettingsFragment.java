/*
 * Account settings screen that routes three rows to other pages. onFindViews wires each row to
 * onClick with a click cool-down, and onClick opens a profile editor or an email verification page
 * through FragmentLauncher. While the watchers are registered, any event with code 101 from the
 * app's net client closes the hosting activity after a delay.
 */
package com.tencent.wecomic.fragments;

import android.os.Bundle;
import android.view.View;

import com.tencent.wecomic.EventManager;
import com.tencent.wecomic.R;
import com.tencent.wecomic.UserProfile;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.WeComicsApp;
import com.tencent.wecomic.base.BaseFragment;

public class AccountSettingsFragment extends BaseFragment implements View.OnClickListener {
	@Override
	public String getEnterOrLeavePageName() {
		return "AccountSettingsPage";
	}

	@Override
   	protected int getTitleResourceID() {
   		return R.string.settings_account_security;
   	}

	@Override
	protected int getLayoutResource() {
		return R.layout.f_account_settings;
	}

	@Override
	protected void onFindViews(View root) {
		// Each row gets this fragment as its listener plus a cool-down from ViewClickCoolDownSet.
		// These same three ids are the cases handled in onClick.
		View v = root.findViewById(R.id.tv_personal_info);
		v.setOnClickListener(this);
		ViewClickCoolDownSet.setClickCoolDown(v);
		v = root.findViewById(R.id.tv_change_password);
		v.setOnClickListener(this);
		ViewClickCoolDownSet.setClickCoolDown(v);
		v = root.findViewById(R.id.tv_change_email);
		v.setOnClickListener(this);
		ViewClickCoolDownSet.setClickCoolDown(v);
	}

	@Override
	protected void onRegisterEventWatchers() {
		// Must stay paired with the unregister call below, using the same code and the same
		// listener object, so the watcher does not stay attached to the app-wide net client.
		WeComicsApp.getInstance().getNetClient().register(101, eventListener);
	}

	@Override
	protected void onUnregisterEventWatchers() {
		WeComicsApp.getInstance().getNetClient().unregister(101, eventListener);
	}

	@Override
	public void onClick(View v) {
		UserProfile up = WeComicsApp.getInstance().getCurrentUser();
		switch (v.getId()) {
			case R.id.tv_personal_info: {
				// The profile editor opens only when a current user exists; with none, the tap
				// does nothing.
				if (up != null) {
					Bundle args = new Bundle();
					args.putInt("_prev_page", 1);
					FragmentLauncher fl = new FragmentLauncher(this);
					fl.setFragmentClass(ProfileEditFragment.class);
					fl.setArguments(args);
					fl.build();
				}
				break;
			}
			case R.id.tv_change_password: {
				Bundle args = new Bundle();
				// The password and email rows open the same fragment and differ only by "_mode": 1
				// here and 2 below.
				args.putInt("_mode", 1);
				FragmentLauncher fl = new FragmentLauncher(this);
				fl.setFragmentClass(VerifyEmailFragment.class);
				fl.setArguments(args);
				fl.build();
				break;
			}
			case R.id.tv_change_email: {
				Bundle args = new Bundle();
				args.putInt("_mode", 2);
				FragmentLauncher fl = new FragmentLauncher(this);
				fl.setFragmentClass(VerifyEmailFragment.class);
				fl.setArguments(args);
				fl.build();
				break;
			}
		}
	}

	/**
	 * Ignores the event code and its parameters; any delivered event finishes the activity.
	 */
	private EventManager.Watcher eventListener = new EventManager.Watcher() {
		@Override
		public void onEvent(int code, Object... param) {
			finishActivityWithDelay();
		}
	};
}
