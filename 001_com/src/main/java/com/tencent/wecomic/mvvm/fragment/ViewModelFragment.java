package com.tencent.wecomic.mvvm.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModel;

import com.tencent.wecomic.base.BaseFragment;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A BaseFragment with one ViewModel: mViewModel is made in onCreate from the ViewModel class the
 * subclass names as type argument, and initView runs once the view exists.
 */
public abstract class ViewModelFragment<VM extends ViewModel> extends BaseFragment {

    protected VM mViewModel;

    /** Sets up the views; mViewModel is ready by then. */
    protected abstract void initView(Bundle savedInstanceState);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first. The ViewModel is made here, before any view exists, so
        // initView always finds it set.
        super.onCreate(savedInstanceState);
        mViewModel = createViewModel(viewModelClass());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(savedInstanceState);
    }

    /** The first ViewModel type argument found up the class chain, e.g. X in Foo extends LazyVmFragment&lt;X&gt;. */
    @SuppressWarnings("unchecked")
    private Class<VM> viewModelClass() {
        // The walk starts at the most derived class, so its binding is found before any an
        // ancestor makes.
        for (Class<?> cls = getClass(); cls != null; cls = cls.getSuperclass()) {
            Type type = cls.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                    // Only concrete classes count. A type variable such as VM itself is skipped.
                    if (arg instanceof Class && ViewModel.class.isAssignableFrom((Class<?>) arg)) {
                        return (Class<VM>) arg;
                    }
                }
            }
        }
        // This throws from onCreate, so the fragment never gets a view.
        throw new IllegalStateException(getClass().getName() + " names no ViewModel class");
    }
}
