// Stand-in for the Facebook SDK's Settings: the served SDKs have no public
// publishInstallAsync(Context, String). It only logs the install it was told of.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("Facebook", "publishInstall " + context.getPackageName() + " "
				+ applicationId);
	}
}
