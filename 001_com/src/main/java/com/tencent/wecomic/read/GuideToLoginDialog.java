/*
 * Bottom-anchored dialog asking the reader to log in to unlock a chapter, showing the chapter
 * title and cover passed as arguments. One shown copy is tracked in a static field: show() builds
 * or re-shows it, and hide(), dismiss() and close() clear it. The close button, the back key and
 * any dismissal all run close(), which also finishes the host activity unless a
 * ComicsPreviewActivity asks to stay open. The login button only opens LoginFragment and leaves
 * the dialog up.
 */
package com.tencent.wecomic.read;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.tencent.wecomic.R;
import com.tencent.wecomic.ViewClickCoolDownSet;
import com.tencent.wecomic.base.SafeDialogFragment;
import com.tencent.wecomic.fragments.LoginFragment;
import com.tencent.wecomic.imgloader.GlideImageLoader;
import com.tencent.wecomic.util2.FragmentLauncher;

import app.config.Logger;

public class GuideToLoginDialog extends SafeDialogFragment implements DialogInterface.OnKeyListener {

    private String chapterTitle = "";
    private String chapterCoverUrl = "";
    /**
     * The one tracked dialog; null once it is hidden, closed or dismissed, so the next show()
     * builds a fresh one with new arguments.
     */
    private static GuideToLoginDialog instance;

    public GuideToLoginDialog() {
        //public no-argument constructor required by the framework to restore the fragment
    }

    /**
     * Reuses the tracked dialog when there is one and shows it only if it isn't already added; in
     * that case the passed title and cover are ignored, since the reused dialog keeps the
     * arguments it was built with.
     */
    public static void show(FragmentManager fragmentManager, String chapterTitle, String chapterCoverUrl) {
        if (instance != null) {
            if (!instance.isAdded()) {
                instance.show(fragmentManager, null);
            }
        } else {
            GuideToLoginDialog dialog = new GuideToLoginDialog();
            Bundle args = new Bundle();
            args.putString("chapterTitle", chapterTitle);
            args.putString("chapterCoverUrl", chapterCoverUrl);
            dialog.setArguments(args);
            dialog.show(fragmentManager, null);
            instance = dialog;
        }
    }

    public static void hide() {
        Logger.i("GuideToLoginDialog", "===>hide");
        if (instance != null) {
            instance.dismissAllowingStateLoss();
            instance = null;
        }
    }

    /**
     * The null check keeps a repeat call, such as the dismiss listener running after this very
     * dismissal, from dismissing twice.
     */
    private void close() {
        Logger.i("GuideToLoginDialog", "===>close");
        if (instance != null) {
            instance.dismissAllowingStateLoss();
            instance = null;
        }
        // A ComicsPreviewActivity decides through shouldKeepOpen() whether it stays; any other
        // host activity is finished.
        if (getActivity() != null && getActivity() instanceof ComicsPreviewActivity) {
            if (!((ComicsPreviewActivity) getActivity()).shouldKeepOpen()) {
                getActivity().finish();
            }
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void dismiss() {
        FragmentManager fragmentManager = getFragmentManager();
        // Skips the fragment dismissal once the manager has saved its state; the instance is cleared
        // either way.
        if (fragmentManager != null && !fragmentManager.isStateSaved()) {
            super.dismiss();
        }
        Logger.i("GuideToLoginDialog", "===>dismiss");
        instance = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_read_guide_to_login_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Without a dialog or its window the method returns early, before super.onActivityCreated
        // and before any listener or layout setting is applied.
        Dialog dialog = getDialog();
        Logger.i("GuideToLoginDialog", "===>onActivityCreated==" + dialog);
        if (dialog == null) {
            return;
        }
        // Every dismissal, whatever its cause, is routed to close(), so the host activity may
        // finish along with the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                close();
            }
        });
        dialog.setOnKeyListener(this);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // The no-title feature has to be requested before super.onActivityCreated sets the
        // dialog's content view, because requesting a feature after content is added throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        window.getDecorView().setBackgroundResource(R.color.transparent);
        // mutate() gives this decor view its own drawable state, so the alpha of 100 out of 255
        // doesn't change other users of the same color resource.
        window.getDecorView().getBackground().mutate().setAlpha(100);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        // -1 is MATCH_PARENT, so the bottom-anchored dialog spans the full width.
        layoutParams.width = -1;

        // Not cancelable, so outside touches and the back key don't cancel it on their own; back
        // is handled in onKey instead.
        setCancelable(false);
        window.setAttributes(layoutParams);
        window.getDecorView().setPadding(0, 0, 0, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            chapterTitle = args.getString("chapterTitle");
            chapterCoverUrl = args.getString("chapterCoverUrl");
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView guideUnlock = view.findViewById(R.id.tv_title);
        guideUnlock.setText(String.format(getResources().getString(R.string.unlock_ch_18_she_s_mine), chapterTitle));

        View ivClose = view.findViewById(R.id.btn_close);
        ivClose.setOnClickListener(v -> {
            Logger.i("GuideToLoginDialog", "===>onClicked");
            close();
        });
        View mToLogin = view.findViewById(R.id.btn_to_login);
        mToLogin.setOnClickListener(v -> {
            // Opens the login screen without closing this dialog.
            FragmentLauncher.startFragment(getContext(), LoginFragment.class);
        });
        ViewClickCoolDownSet.setClickCoolDown(mToLogin);

        ImageView chapterImage = view.findViewById(R.id.chapter_image);
        GlideImageLoader.load(chapterImage, chapterCoverUrl);

        Logger.i("GuideToLoginDialog", "===>onViewCreated");
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Only the key-down of back runs close() and is consumed; its key-up and every other key
        // are passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            close();
            return true;
        } else {
            return false;
        }
    }

}
