/*
 * ViewModel that exposes loading and message LiveData through a LoadingState holder, and builds
 * each piece lazily: the holder on the first getLoadingChange call, and each TimedLiveData on the
 * first call to its getter. Kotlin's lazy keeps the first result, so repeated calls return the
 * same instances for the ViewModel's lifetime.
 */
package com.tencent.wecomic.base2;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;

public class LoadingViewModel extends ViewModel {

	private final Lazy loadingChangeDelegate = LazyKt.lazy(new LoadingChangeFactory());

	private final class LoadingChangeFactory extends Lambda<LoadingState> implements Function0<LoadingState> {
		LoadingChangeFactory() {
			super(0);
		}

		@Override
		public final LoadingState invoke() {
			return new LoadingState();
		}
	}

	public final class LoadingState {
		private final Lazy messageData = LazyKt.lazy(MessageDataFactory.INSTANCE);
		private final Lazy loadingData = LazyKt.lazy(LoadingDataFactory.INSTANCE);

        public final TimedLiveData<Boolean> getLoadingData() {
			return (TimedLiveData<Boolean>) loadingData.getValue();
		}

        public final TimedLiveData<String> getMessageData() {
			return (TimedLiveData<String>) messageData.getValue();
		}
	}

	public final LoadingState getLoadingChange() {
		return (LoadingState) loadingChangeDelegate.getValue();
	}
}
