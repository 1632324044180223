/*
 * Stand-in for Parse's push service, which the served Parse SDKs no longer carry. It keeps the
 * channels the app subscribes to in the app's preferences; no push server is reached.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PushService {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.parse.push", Context.MODE_PRIVATE);
	}

	public static Set<String> getSubscriptions(Context context) {
		return new HashSet<String>(prefs(context).getStringSet("channels", new HashSet<String>()));
	}

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		Set<String> channels = getSubscriptions(context);
		channels.add(channel);
		prefs(context).edit().putStringSet("channels", channels).commit();
	}

	public static void unsubscribe(Context context, String channel) {
		Set<String> channels = getSubscriptions(context);
		channels.remove(channel);
		prefs(context).edit().putStringSet("channels", channels).commit();
	}
}
