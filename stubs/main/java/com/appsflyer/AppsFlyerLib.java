/*
 * Stand-in for the AppsFlyer SDK, which no registry here serves: it logs each tracked event
 * under the tag "AppsFlyer" and sends nothing.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return INSTANCE;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyer", eventName + " " + eventValues);
	}
}
