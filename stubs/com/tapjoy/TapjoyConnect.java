// Stand-in for Tapjoy's ad connection, which no registry serves.
// It only logs the connect request it was given.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public final class TapjoyConnect {
	public static void requestTapjoyConnect(Context context, String appId,
			String secretKey) {
		Log.i("TapjoyConnect", "connect " + appId);
	}
}
