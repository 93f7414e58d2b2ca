/*
 * Builds the about page's terms text as one styled string with two tappable phrases, then fills in
 * the version label. Both phrases get the same red colour and underline. Each opens its own
 * document page as a fragment that slides in from the bottom, is added over this one and is kept
 * on the back stack, so back returns here. Every span range is taken from the builder's length at
 * the moment its phrase is appended.
 */
package com.tencent.wecomic.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.transition.Slide;
import androidx.transition.TransitionSet;

import com.tencent.wecomic.R;
import com.tencent.wecomic.base.BaseFragment;

public class AboutUsFragment extends BaseFragment {

    @Override
    protected void onFindViews(View contentView) {
        TextView tos = contentView.findViewById(R.id.tv_terms_of_service);

        final Resources res = getResources();
        final int spanColor = res.getColor(R.color.app_main_text_color_red);
        SpanAppendBuilder builder = new SpanAppendBuilder();

        //append tips3
        builder.append(res.getString(R.string.login_agreement_tips3), new ForegroundColorSpan(spanColor), 0);
        // The builder holds only the first phrase at this point, so 0 to length() covers exactly
        // that phrase. Moving these calls below the later appends would underline and link the
        // whole string.
        builder.setSpan(new UnderlineSpan(), 0, builder.length(), 0);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TransitionSet tst = new TransitionSet();
                tst.addTransition(new Slide(Gravity.BOTTOM));
                FragmentLauncher lch = new FragmentLauncher(AboutUsFragment.this);
                lch.setFragmentClass(TermsOfServiceFragment.class);
                lch.setEnterTransition(tst);
                lch.setReplace(false);
                lch.setAddToBackStack(true);
                lch.build();
            }
        }, 0, builder.length(), 0);

        //append tips4
        builder.append(" ");
        builder.append(res.getString(R.string.login_agreement_tips4));
        builder.append(" ");

        //append tips5
        int startIndex = builder.length();
        // startIndex is read after the separating spaces, so the underline and click area cover
        // only the second phrase. The " " + tips4 + " " run between the two links stays unstyled.
        builder.append(res.getString(R.string.login_agreement_tips5), new ForegroundColorSpan(spanColor), 0);
        builder.setSpan(new UnderlineSpan(), startIndex, builder.length(), 0);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                TransitionSet tst = new TransitionSet();
                tst.addTransition(new Slide(Gravity.BOTTOM));
                FragmentLauncher lch = new FragmentLauncher(AboutUsFragment.this);
                lch.setFragmentClass(PrivacyPolicyFragment.class);
                lch.setEnterTransition(tst);
                lch.setReplace(false);
                lch.setAddToBackStack(true);
                lch.build();
            }
        }, startIndex, builder.length(), 0);

        tos.setText(builder);
        // A ClickableSpan only receives taps when the TextView uses a LinkMovementMethod. Without
        // it the phrases would look like links but do nothing.
        tos.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the colour the movement method paints over a span while it
        // is pressed.
        tos.setHighlightColor(Color.TRANSPARENT);

        TextView verLabel = contentView.findViewById(R.id.tv_app_version);
        // The version text is formatted from this literal argument.
        String verStr = getStringSafe(R.string.fmt_app_version, "1.8.0.3");
        verLabel.setText(verStr);
    }

    @Override
    public String getEnterOrLeavePageName() {
        return "AboutUsPage";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.f_about_us;
    }

    @Override
    protected int getTitleResourceID() {
        return R.string.title_about_us;
    }

}
