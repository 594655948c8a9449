/*
 * Stand-in for the outside analytics SDK: it records each event as a log line (tag EventAgent)
 * and sends nothing.
 */
package com.analytics.agent;

import android.content.Context;
import android.util.Log;

public class EventAgent {
	public static void onEvent(Context context, String eventId, String label) {
		Log.i("EventAgent", eventId + " " + label);
	}
}
