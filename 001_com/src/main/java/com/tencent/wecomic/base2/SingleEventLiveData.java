/*
 * LiveData that hands each setValue to at most one observer callback. setValue raises a pending
 * flag, and the first wrapped observer to see the change clears it with compareAndSet and forwards
 * the value. Any other observer skips the value, and a consumed value is not replayed on
 * resubscribe.
 */
package com.tencent.wecomic.base2;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single Event Live Data.
 */
public class SingleEventLiveData<T> extends MutableLiveData<T> {
	private final AtomicBoolean pending = new AtomicBoolean(false);

	@Override
	public void observe(LifecycleOwner owner, Observer<? super T> observer) {
		if (hasObservers()) {
			Log.w("SingleLiveData", "Multiple observers registered but only one will be notified of changes.");
		}

		super.observe(owner, t -> {
			if (pending.compareAndSet(true, false)) {
				observer.onChanged(t);
			}
		});
	}

	@Override
	public void setValue(T value) {
		pending.set(true);
		super.setValue(value);
	}

}
