// Replacement for the maker's avatar library, which is not served: it asks the
// camera for a picture, cuts a square from its middle, scales it down to the
// user's head picture and saves that as a PNG beside the game's font on
// external storage (galtatro_cos/res_data/userhead.png), then tells the
// listener 1; without a picture it saves nothing and tells 0.
package cn.galtatro.AvatarGen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AvatarGenLibActivity extends Activity {
	private static final int HEAD_SIZE = 64;
	private static AvatarDoneListener listener;

	public static void setAvatarDoneListener(AvatarDoneListener doneListener) {
		listener = doneListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap picture = resultCode == RESULT_OK && data != null ? (Bitmap) data
				.getParcelableExtra("data") : null;
		int done = picture != null && saveHead(picture) ? 1 : 0;
		if (listener != null)
			listener.onCompletion(done);
		finish();
	}

	private boolean saveHead(Bitmap picture) {
		int side = Math.min(picture.getWidth(), picture.getHeight());
		Bitmap square = Bitmap.createBitmap(picture,
				(picture.getWidth() - side) / 2,
				(picture.getHeight() - side) / 2, side, side);
		Bitmap head = Bitmap.createScaledBitmap(square, HEAD_SIZE, HEAD_SIZE,
				true);
		File dir = new File(Environment.getExternalStorageDirectory(),
				"galtatro_cos/res_data");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir,
				"userhead.png"))) {
			return head.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		}
	}
}
