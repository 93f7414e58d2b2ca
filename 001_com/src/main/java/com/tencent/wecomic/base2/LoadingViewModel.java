package com.tencent.wecomic.base2;

import androidx.lifecycle.e0;

import i.f0.b.a;
import i.f0.c.m_2;
import i.h_2;
import i.j_2;
import i.n;

@n
public class LoadingViewModel extends e0 {

	private final h_2 loadingChangeDelegate = j_2.a(new LoadingChangeFactory());

	private final class LoadingChangeFactory extends m_2<LoadingState> implements a<LoadingState> {
		LoadingChangeFactory() {
			super(0);
		}

		@Override
		public final LoadingState c() {
			return new LoadingState();
		}
	}

	@n
	public final class LoadingState {
		private final h_2 messageData = j_2.a(MessageDataFactory.INSTANCE);
		private final h_2 loadingData = j_2.a(LoadingDataFactory.INSTANCE);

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
