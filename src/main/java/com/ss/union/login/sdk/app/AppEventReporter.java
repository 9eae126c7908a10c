/*
 * Forwards analytics events to SessionTracker.onEvent, tagged with the app id given at
 * construction, and drops any call with a null context or an empty event name. The value, code and
 * duration variants build a JSON params object. It holds "event_type_value" only when the value is
 * non-empty and "error_code" only when the code is nonzero.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.text.TextUtils;

import com.ss.union.sdk.common.stats.SessionTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEventReporter {
	
	private String appId;
	private boolean enabled;

	public AppEventReporter(String appId) {
		this.appId = appId;
		this.enabled = true;
	}

	public void reportEvent(Context context, String eventName) {
		if (context == null) {
			return;
		}
		if (TextUtils.isEmpty(eventName)) {
			return;
		}
		SessionTracker.onEvent(context, appId, eventName);
	}

	public void reportEventValue(Context context, String eventName, String eventValue) {
		// Passes error code 0, so no "error_code" key is added; e.g. ("login", "ok") sends params
		// {"event_type_value":"ok"}.
		reportEventCode(context, eventName, eventValue, 0);
	}

	public void reportEventCode(Context context, String eventName, String eventValue, int errorCode) {
		if (context == null) {
			return;
		}
		if (TextUtils.isEmpty(eventName)) {
			return;
		}
		JSONObject params = new JSONObject();
		try {
			if (!TextUtils.isEmpty(eventValue)) {
				params.put("event_type_value", eventValue);
			}
			if (errorCode != 0) {
				params.put("error_code", errorCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If a put throws, the partly filled params object is still sent.
		SessionTracker.onEvent(context, appId, eventName, params);
	}
	
	public void reportEventDuration(Context context, String eventName, String eventValue, long duration, int errorCode) {
		if (context == null) {
			return;
		}
		if (TextUtils.isEmpty(eventName)) {
			return;
		}
		JSONObject params = new JSONObject();
		try {
			if (!TextUtils.isEmpty(eventValue)) {
				params.put("event_type_value", eventValue);
			}
			if (errorCode != 0) {
				params.put("error_code", errorCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Same params rules as reportEventCode; the duration goes to SessionTracker as its own
		// argument, not inside params.
		SessionTracker.onEvent(context, appId, eventName, duration, params);
	}
}
