/*
 * Drives the avatar flow end to end. The game's UI_CAMERA message must start AvatarGenLibActivity,
 * and its camera request is answered first with a cancel and then with a bitmap. Only the OK
 * answer may write userhead.png, and a later frame must decode that file into the renderer.
 */
package cn.galtatro.cos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import cn.galtatro.AvatarGen.AvatarGenLibActivity;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

	/**
	 * Returns the intent the avatar activity started for a result, which the test expects to be
	 * the camera capture.
	 */
	static Intent cameraRequest(AvatarGenLibActivity avatar) {
		return shadowOf(avatar).getNextStartedActivityForResult().intent;
	}

	@Test
	public void cameraPictureBecomesUserHeadAndCancelChangesNothing()
			throws Exception {
		GameAct act = Start.launch(new IInAppBillingService.Stub()).get();
		Start.endIntro(act);
		act.mHandler.sendEmptyMessage(GameAct.UI_CAMERA);
		shadowOf(act.getMainLooper()).idle();
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(AvatarGenLibActivity.class.getName(), started
				.getComponent().getClassName());
		File head = new File(Environment.getExternalStorageDirectory(),
				"galtatro_cos/res_data/userhead.png");

		AvatarGenLibActivity avatar = Robolectric.buildActivity(
				AvatarGenLibActivity.class, started).setup().get();
		Intent camera = cameraRequest(avatar);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A cancelled capture must finish the avatar activity without writing the head file.
		shadowOf(avatar).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertTrue(avatar.isFinishing());
		assertFalse(head.exists());

		// A fresh activity is built from the same start intent, because the first one has
		// finished.
		avatar = Robolectric.buildActivity(AvatarGenLibActivity.class, started)
				.setup().get();
		shadowOf(avatar).receiveResult(cameraRequest(avatar), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(160, 120,
						Bitmap.Config.ARGB_8888)));
		assertTrue(head.exists());
		// Sleeps 2.1 s and then runs the main looper, so work delayed after the file was written
		// has run before the flag is checked.
		Thread.sleep(2100);
		shadowOf(act.getMainLooper()).idle();
		assertTrue(GameRenderer.changeUserHead);
		OverlaysTest.drawFrame();
		// The 160 by 120 camera bitmap comes back as a head 64 pixels wide, and drawing the frame
		// clears changeUserHead.
		assertEquals(64, GameRenderer.instance.userHead.getWidth());
		assertFalse(GameRenderer.changeUserHead);
	}
}
