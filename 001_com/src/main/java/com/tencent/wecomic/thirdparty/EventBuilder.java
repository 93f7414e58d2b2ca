/*
 * Fluent helper that collects string parameters for one event and hands them to
 * BeaconWrapper.trackEventWithParams when send is called.
 */
package com.tencent.wecomic.thirdparty;

import java.util.HashMap;

public class EventBuilder {
	public static Builder event(String event) {
		return new Builder(event);
	}

	public static class Builder {
		private final String eventName;
		private HashMap<String, String> params;

		Builder(String eventName) {
			this.eventName = eventName;
		}

		/**
		 * The map is created lazily. If send is called with no params, it passes null and the
		 * wrapper supplies its own map.
		 */
		public Builder addParam(String key, String value) {
			if (params == null) {
				params = new HashMap<String, String>();
			}
			params.put(key, value);
			return this;
		}

		public void send() {
			BeaconWrapper.trackEventWithParams(eventName, params);
		}
	}
}
