package com.tencent.wecomic.util2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.wecomic.base.BaseActivity;
import com.tencent.wecomic.base.BaseFragment;

/**
 * help start fragment in an activity
 */
public class FragmentLauncher {

    /**
     * use default fragment settings
     */
    public static void startFragment(Context ctx, Class<? extends BaseFragment> fragmentClass) {
        // Opens the fragment inside a plain BaseActivity, with no arguments and no main UI.
        startFragmentInActivity(ctx, fragmentClass, null, BaseActivity.class, false);
    }

    /**
     * use default fragment settings along with arguments
     */
    public static void startFragmentWithArgs(Context ctx, Class<? extends BaseFragment> fragmentClass, Bundle args) {
        startFragmentInActivity(ctx, fragmentClass, args, BaseActivity.class, false);
    }

    /**
     * start a fragment in activity
     * specify fragment name, arguments and the activity which the fragment belongs to
     */
    public static void startFragmentInActivity(Context ctx, Class<? extends BaseFragment> fragmentClass,
                                               Bundle fragArgs,
                                               Class<? extends BaseActivity> activityClass,
                                               boolean launchMainUi) {
        // The extras keys below must stay the same as the ones the receiving activity reads. The
        // arguments extra is omitted when fragArgs is null, and a Context that is not an Activity
        // may need FLAG_ACTIVITY_NEW_TASK to start the activity.
        Intent intent = new Intent(ctx, activityClass);
        intent.putExtra("_single_fragment", true);
        intent.putExtra("_fragment_name", fragmentClass.getName());
        if (fragArgs != null) {
            intent.putExtra("_fragment_args", fragArgs);
        }
        intent.putExtra("_fragment_launch_main_ui", launchMainUi);
        ctx.startActivity(intent);
    }
}
