/*
 * Builds a two-line login agreement text once, when the view is constructed: a plain tips line,
 * then two red, underlined, clickable phrases with an unstyled joining phrase between them. Each
 * clickable phrase's span runs a Runnable that reads clickListener at click time, so the listener
 * can be set before or after construction. Detaching from the window strips every span from the
 * held builder and drops both the builder and the listener, so clicks after that reach no
 * listener.
 */
package com.tencent.wecomic.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.tencent.wecomic.R;

public class AgreementText extends AppCompatTextView {
    /**
     * Kept so onDetachedFromWindow can clear its spans; null after detach.
     */
    private SpanAppendBuilder spannableText;
    /**
     * Read by both span runnables when a click happens; while null, clicks do nothing.
     */
    private AgreementClickListener clickListener;

    public AgreementText(Context context) {
        this(context, null, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SpannableStringBuilder text = this.spannableText;
        if (text != null) {
            // Clearing the builder's spans releases the RunnableSpans it holds, whose anonymous
            // Runnables capture this view.
            text.clearSpans();
            spannableText = null;
        }
        clickListener = null;
    }

    public void setPartClickListener(AgreementClickListener l) {
        clickListener = l;
    }

    public AgreementText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setupAgreementText(Context context) {
        final Resources res = context.getResources();
        final int agreementColor = res.getColor(R.color.app_main_text_color_red);
        SpanAppendBuilder builder = new SpanAppendBuilder();

        builder.append(res.getString(R.string.login_agreement_tips1));
        builder.append('\n');

        // start marks the offset just after the newline, so the colour, underline and click spans
        // all cover exactly the appended phrase.
        int start = builder.length();
        // The three-argument append puts the colour span over just the appended text; the
        // underline and click spans are then set over the same start-to-length range.
        builder.append(res.getString(R.string.login_agreement_tips3), new ForegroundColorSpan(agreementColor), 0);
        builder.setSpan(new UnderlineSpan(), start, builder.length(), 0);
        builder.setSpan(new RunnableSpan(new Runnable() {
            @Override
            public void run() {
                if (clickListener != null) {
                    clickListener.onUserAgreementClick();
                }
            }
        }), start, builder.length(), 0);

        // The joining phrase is padded with a space on each side and gets no spans, so it is
        // neither styled nor clickable.
        builder.append(" ");
        builder.append(res.getString(R.string.login_agreement_tips4));
        builder.append(" ");

        start = builder.length();
        builder.append(res.getString(R.string.login_agreement_tips5), new ForegroundColorSpan(agreementColor), 0);
        builder.setSpan(new UnderlineSpan(), start, builder.length(), 0);
        builder.setSpan(new RunnableSpan(new Runnable() {
            @Override
            public void run() {
                if (clickListener != null) {
                    clickListener.onPrivacyPolicyClick();
                }
            }
        }), start, builder.length(), 0);

        setText(builder);
        this.spannableText = builder;
    }

    public AgreementText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor ends here, because the two shorter ones delegate to this one, so the
        // text is always set up.
        setupAgreementText(context);
    }

    /**
     * Subclasses must implement both callbacks, one per clickable phrase.
     */
    public abstract static class AgreementClickListener {
        public abstract void onPrivacyPolicyClick();

        public abstract void onUserAgreementClick();
    }

    /**
     * Click span that holds its runnable for as long as the span itself is held; onClick runs it.
     */
    private static class RunnableSpan extends ClickableSpan {
        private final Runnable runnable;

        public RunnableSpan(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onClick(View widget) {
            runnable.run();
        }
    }
}
