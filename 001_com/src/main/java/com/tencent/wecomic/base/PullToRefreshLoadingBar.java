/*
 * Footer bar with a progress spinner and a text line, switched between loading, no-more-data and
 * retry states. Only the retry state is clickable. A tap moves back to loading and then notifies
 * the RetryListener. Its views are the first two children, bound once inflation finishes, so the
 * bar has to come from a layout with a ProgressBar first and a TextView second before any show
 * method is called.
 */
package com.tencent.wecomic.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tencent.wecomic.R;

public class PullToRefreshLoadingBar extends ConstraintLayout implements View.OnClickListener {
    /**
     * When true, the no-more state hides the whole bar, and loading or retry make it visible
     * again.
     */
    private boolean goneWhenNoMoreData;
    private String loadingText;
    private RetryListener retryListener;
    private String retryText;
    private String noMoreText;
    private ProgressBar progressBar;
    private TextView textView;
    private boolean viewsBound;

    public interface RetryListener {
        void onRetry(PullToRefreshLoadingBar loadingBar);
    }

    public PullToRefreshLoadingBar(Context context) {
        this(context, null, 0);
    }

    public PullToRefreshLoadingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLoadingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PullToRefreshLoadingBar);
        // Indexes follow the styleable's attribute order: 0 is the loading text, 1 the no-more
        // text and 2 the retry text. A text not set in XML comes back null.
        this.loadingText = typedArray.getString(0);
        this.retryText = typedArray.getString(2);
        this.noMoreText = typedArray.getString(1);
        typedArray.recycle();
    }

    private void bindViews() {
        // The guard makes a second call do nothing, so the child references are fixed after the
        // first binding.
        if (this.viewsBound) {
            return;
        }
        this.viewsBound = true;
        this.progressBar = (ProgressBar) getChildAt(0);
        this.textView = (TextView) getChildAt(1);
    }

    public void showLoading() {
        if (this.goneWhenNoMoreData) {
            setVisibility(View.VISIBLE);
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.textView.setVisibility(View.VISIBLE);
        this.textView.setText(this.loadingText);
        // Removing the click listener keeps taps during loading from starting another retry.
        setOnClickListener(null);
    }

    public void showNoMoreData() {
        // The listener is cleared before the early return, so the bar is not clickable even while
        // it is hidden.
        setOnClickListener(null);
        if (this.goneWhenNoMoreData) {
            setVisibility(View.GONE);
            return;
        }
        this.progressBar.setVisibility(View.GONE);
        this.textView.setVisibility(View.VISIBLE);
        this.textView.setText(this.noMoreText);
    }

    public void showRetry() {
        if (this.goneWhenNoMoreData) {
            setVisibility(View.VISIBLE);
        }
        this.progressBar.setVisibility(View.GONE);
        this.textView.setVisibility(View.VISIBLE);
        this.textView.setText(this.retryText);
        // Retry is the only state that makes the whole bar clickable, and it routes taps to
        // onClick.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Loading is shown before the callback, so a listener that switches state synchronously is
        // not overwritten.
        showLoading();
        if (this.retryListener != null) {
            this.retryListener.onRetry(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setGoneWhenNoMoreData(boolean goneWhenNoMoreData) {
        this.goneWhenNoMoreData = goneWhenNoMoreData;
    }

    /**
     * A null listener is allowed, and a tap then only shows loading.
     */
    public void setRetryInterface(RetryListener retryInterface) {
        this.retryListener = retryInterface;
    }
}
