package cn.galtatro.cos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, run by the README's start command; not a test. GameAct is hosted
 * by Robolectric, and this does the host's part and no more: the SIM country a
 * device has, Google Play's billing service (the unpaid stand-in) for
 * bindService, the activity through create, start and resume, and the end of
 * the intro video. Then it prints the screen and what the game reads.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	static ActivityController<GameAct> launch(IInAppBillingService.Stub store) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(TelephonyManager.class))
				.setSimCountryIso("ru");
		Intent bind = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"),
				store);
		return Robolectric.buildActivity(GameAct.class).setup();
	}

	/** What a device's player sends when the intro is over. */
	static void endIntro(GameAct act) {
		VideoView video = (VideoView) ((ViewGroup) act.findViewById(1)
				.getParent()).getChildAt(0);
		shadowOf(video).getOnCompletionListener().onCompletion(
				new MediaPlayer());
	}

	static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName()
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText()
						+ "\"" : ""));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	@Test
	public void start() {
		GameAct act = launch(new IInAppBillingService.Stub()).get();
		System.out.println("Intro screen:");
		print(act.findViewById(android.R.id.content), "  ");
		endIntro(act);
		System.out.println("After the intro:");
		print(act.findViewById(android.R.id.content), "  ");
		System.out.println("UUID=" + GameAct.UUID + "\nUA=" + GameAct.UA
				+ "\nRSCREEN=" + GameAct.RSCREEN + "\nRDENSITY="
				+ GameAct.RDENSITY + "\nCOUNTRYISO=" + GameAct.COUNTRYISO
				+ "\nLatitude=" + GameAct.Latitude + "\nLongitude="
				+ GameAct.Longitude + "\nchannel=" + GameAct.channel);
	}
}
