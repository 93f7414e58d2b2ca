/*
 * Adds once-per-view lazy loading to ViewModel fragments: the first resume while not hidden calls
 * onLazyLoad through a LazyLoadHelper, and onDestroyView resets it, so a recreated view loads
 * again while plain resumes afterwards don't.
 */
package com.tencent.wecomic.base;

import com.tencent.wecomic.mvvm.fragment.ViewModelFragment;
import com.tencent.wecomic.base2.LoadingViewModel;

public abstract class LazyVmFragment<VM extends LoadingViewModel> extends ViewModelFragment<VM> {
    private final LazyLoadHelper mLazyHelper = new LazyLoadHelper() {
        @Override
        protected void onLazyLoad() {
            LazyVmFragment.this.onLazyLoad();
        }
    };

    private static final String TAG = "LazyVmFragment";

    protected abstract void onLazyLoad();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLazyHelper.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            mLazyHelper.onHostResumed();
        }
    }
}
