/* Stand-in for Parse's analytics: app opens are not reported anywhere. */
package com.parse;

import android.content.Intent;

public class ParseAnalytics {

	public static void trackAppOpened(Intent intent) {
	}
}
