package com.tencent.wecomic.base2;

import androidx.lifecycle.q;
import androidx.lifecycle.w;
import androidx.lifecycle.x;

import i.n;

import java.util.Timer;
import java.util.TimerTask;

@n
public class TimedLiveData<T> extends w<T> {
	private int delayMillis = 1000;
	private boolean allowNull;
	private TimerTask clearTask;
	private boolean immediate = true;
	private final Timer timer = new Timer();
	private boolean delivered;
	private boolean expired = true;
	private boolean nullPending;

	@Override
	public void a(q owner, x<? super T> observer) {
		super.a(owner, value -> {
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
	public void b(T value) {
		if (nullPending || allowNull || value != null) {
			expired = false;
			delivered = false;
			super.b(value);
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
			super.a(null);
		} else {
			expired = true;
			delivered = false;
		}
	}

	@Override
	public void a(x<? super T> observer) {
		throw new IllegalArgumentException("Do not use observeForever for communication between pages to avoid lifecycle security issues");
	}
}
