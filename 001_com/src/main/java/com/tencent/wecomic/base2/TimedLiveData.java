/*
 * LiveData that hands each non-null value to observers only within a timed window, one second by
 * default. Every non-null setValue schedules a Timer task. When that task fires, it clears the
 * value with a null dispatch that observers never see, or, when immediate is false, it only marks
 * the value expired.
 */
package com.tencent.wecomic.base2;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Timer;
import java.util.TimerTask;

public class TimedLiveData<T> extends MutableLiveData<T> {
	private int delayMillis = 1000;
	private boolean allowNull;
	private TimerTask clearTask;
	private boolean immediate = true;
	private final Timer timer = new Timer();
	private boolean delivered;
	private boolean expired = true;
	private boolean nullPending;

	@Override
	public void observe(LifecycleOwner owner, Observer<? super T> observer) {
		// A fresh value passes the not-expired check once, and later observers get it replayed
		// while delivered stays true; the internal null only resets the flags.
		super.observe(owner, value -> {
			if (nullPending) {
				expired = true;
				delivered = false;
				nullPending = false;
			} else if (!expired) {
				expired = true;
				delivered = true;
				observer.onChanged(value);
			} else if (delivered) {
				observer.onChanged(value);
			}
		});
	}

	@Override
	public void setValue(T value) {
		if (nullPending || allowNull || value != null) {
			expired = false;
			delivered = false;
			super.setValue(value);
			// Cancelling restarts the window from the latest value: a value set at 0 ms and
			// another at 600 ms is cleared at 1600 ms.
			if (clearTask != null) {
				clearTask.cancel();
				timer.purge();
			}
			if (value != null) {
				clearTask = new TimerTask() {
					@Override
					public void run() {
						dispatchNullValue();
					}
				};

				timer.schedule(clearTask, delayMillis);
			}
		}
	}

	private void dispatchNullValue() {
		if (immediate) {
			nullPending = true;
			super.postValue(null);
		} else {
			expired = true;
			delivered = false;
		}
	}

	@Override
	public void observeForever(Observer<? super T> observer) {
		throw new IllegalArgumentException("Do not use observeForever for communication between pages to avoid lifecycle security issues");
	}
}
