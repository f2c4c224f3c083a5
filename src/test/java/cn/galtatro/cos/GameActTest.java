/*
 * Checks GameAct's start-up under Robolectric: the intro video and its skip label, the switch to
 * GameView, the font copied out of assets, the static device strings and the analytics logs.
 * Further tests check how pause, resume and stop reach the renderer, the location updates and the
 * wake lock. The last test checks how a location fix becomes the Latitude and Longitude strings.
 */
package cn.galtatro.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GameActTest {

	/**
	 * Returns the first child of the content frame, which the tests expect to be the GameView once
	 * the intro ends.
	 */
	static Object screen(GameAct act) {
		return ((ViewGroup) act.findViewById(android.R.id.content))
				.getChildAt(0);
	}

	@Test
	public void startPlaysIntroThenGameAndKeepsDeviceValues() throws Exception {
		GameAct act = Start.launch(new IInAppBillingService.Stub()).get();
		// The skip label is looked up by view id 1.
		TextView skip = act.findViewById(1);
		assertEquals("Пропустить>>", skip.getText().toString());
		VideoView video = (VideoView) ((ViewGroup) skip.getParent())
				.getChildAt(0);
		assertTrue(video instanceof ScaleVideoView);
		// The intro plays from the raw resource, through an android.resource URI built from the
		// package name and the resource id.
		assertEquals("android.resource://cn.galtatro.cos/" + R.raw.intro,
				shadowOf(video).getVideoURIString());
		skip.performClick();
		assertTrue(screen(act) instanceof GameView);

		File storage = Environment.getExternalStorageDirectory();
		InputStream font = act.getAssets().open("simhei.ttf");
		// The asset's byte count must equal the copied file's length, showing that the font was
		// written out whole.
		assertEquals(font.available(), new File(storage,
				"galtatro_cos/res_data/simhei.ttf").length());
		assertFalse(GameAct.IS_CHINESE);
		assertTrue(GameAct.UA.startsWith("android;VERSION/"));
		assertTrue(GameAct.RSCREEN.matches("\\d+x\\d+"));
		assertTrue(GameAct.RDENSITY.matches("\\d+"));
		assertEquals("ru", GameAct.COUNTRYISO);
		assertFalse(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("TapjoyConnect").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("Facebook").isEmpty());

		// the end of the video opens the game too, and the kept UUID is read back
		File uuid = new File(storage, ".galtatro/data/uuid.dat");
		assertTrue(uuid.exists());
		// Overwrites the UUID file in DataOutputStream's modified UTF format; the second launch
		// must read this value back.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(uuid));
		out.writeUTF("kept-uuid");
		out.close();
		GameAct second = Start.launch(new IInAppBillingService.Stub()).get();
		Start.endIntro(second);
		assertTrue(screen(second) instanceof GameView);
		assertEquals("kept-uuid", GameAct.UUID);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocaleSetsLanguageFlag() {
		// The zh-rCN qualifiers alone must make the launch set IS_CHINESE.
		Start.launch(new IInAppBillingService.Stub());
		assertTrue(GameAct.IS_CHINESE);
	}

	@Test
	public void lifecycleReachesRendererAndLocationUpdates() {
		ActivityController<GameAct> controller = Start
				.launch(new IInAppBillingService.Stub());
		Start.endIntro(controller.get());
		GameRenderer renderer = GameRenderer.instance;
		ShadowLocationManager location = shadowOf(controller.get()
				.getSystemService(LocationManager.class));
		// The latest wake lock is the one held during play; pause must release it and resume must
		// take it again.
		PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
		assertTrue(screenOn.isHeld());

		controller.pause();
		assertTrue(renderer.paused);
		assertTrue(location.getLocationUpdateListeners().isEmpty());
		assertFalse(screenOn.isHeld());
		controller.resume();
		assertFalse(renderer.paused);
		assertFalse(location.getLocationUpdateListeners().isEmpty());
		assertTrue(screenOn.isHeld());
		controller.pause().stop();
		assertTrue(renderer.stopped);
	}

	@Test
	public void locationFromBestProviderOrZeroWhenDisabled() {
		GameAct act = Start.launch(new IInAppBillingService.Stub()).get();
		ShadowLocationManager location = shadowOf(act
				.getSystemService(LocationManager.class));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// These coordinates show the rounding to two decimals: 55.7558 becomes 55.76 and 37.6173
		// becomes 37.62.
		fix.setLatitude(55.7558);
		fix.setLongitude(37.6173);
		location.simulateLocation(fix);
		shadowOf(act.getMainLooper()).idle();
		assertEquals("55.76", GameAct.Latitude);
		assertEquals("37.62", GameAct.Longitude);

		// Disabling the provider must reset both values to 0.00.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(act.getMainLooper()).idle();
		assertEquals("0.00", GameAct.Latitude);
		assertEquals("0.00", GameAct.Longitude);
	}
}
