// Stand-in for Tapjoy's log switch, which no registry serves.
// It only logs the switch it was given.
package com.tapjoy;

import android.util.Log;

public final class TapjoyLog {
	public static void enableLogging(boolean enable) {
		Log.i("TapjoyLog", "logging " + enable);
	}
}
