package com.tencent.wecomic.base2;

import android.util.Log;

import androidx.lifecycle.q;
import androidx.lifecycle.w;
import androidx.lifecycle.x;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Single Event Live Data.
 */
public class SingleEventLiveData<T> extends w<T> {
	private final AtomicBoolean pending = new AtomicBoolean(false);

	@Override
	public void a(q owner, x<? super T> observer) {
		if (b()) {
			Log.w("SingleLiveData", "Multiple observers registered but only one will be notified of changes.");
		}

		super.a(owner, t -> {
			if (pending.compareAndSet(true, false)) {
				observer.onChanged(t);
			}
		});
	}

	@Override
	public void b(T value) {
		pending.set(true);
		super.b(value);
	}

}
