/*
 * Runs the subclass's onLazyLoad at most once per view: the helper fires on the first resume while
 * not hidden, and onDestroyView re-arms it.
 */
package com.tencent.wecomic.base;

/**
 * Base UI Fragment with lazy initialization
 */
public abstract class LazyFragment extends BaseFragment {
    private final LazyLoadHelper lazyHelper = new LazyLoadHelper() {
        @Override
        protected void onLazyLoad() {
            LazyFragment.this.onLazyLoad();
        }
    };

    protected abstract void onLazyLoad();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        lazyHelper.reset();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden fragments wait for a later resume.
        if (!isHidden()) {
            lazyHelper.onHostResumed();
        }
    }
}
