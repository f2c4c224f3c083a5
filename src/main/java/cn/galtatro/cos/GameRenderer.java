/*
 * A plain stand-in for the game's renderer: the game's engine and its server
 * are not part of this source. It clears the screen each frame and keeps what
 * the activity hands over to the game, so that it can be seen to arrive.
 */
package cn.galtatro.cos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	public static GameRenderer instance;
	public static String inputText = "";
	public static boolean isInputText = false;
	public static boolean changeUserHead = false;

	private final GLSurfaceView view;
	String input;
	String editResult;
	final List<String> chatMsgs = new ArrayList<String>();
	Bitmap userHead;
	boolean paused;
	boolean stopped;

	GameRenderer(GLSurfaceView view) {
		this.view = view;
		instance = this;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		if (isInputText) {
			input = inputText;
			isInputText = false;
		}
		if (changeUserHead) {
			userHead = BitmapFactory.decodeFile(Environment
					.getExternalStorageDirectory().getAbsolutePath()
					+ "/galtatro_cos/res_data/userhead.png");
			changeUserHead = false;
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	public void sendChatMsg(String msg) {
		chatMsgs.add(msg);
	}

	public void setEditResult(String text) {
		editResult = text;
	}

	public void onPause() {
		paused = true;
		view.onPause();
	}

	public void onResume() {
		paused = false;
		stopped = false;
		view.onResume();
	}

	public void onStop() {
		stopped = true;
	}

	public void releaseGame() {
		if (userHead != null)
			userHead.recycle();
		userHead = null;
		chatMsgs.clear();
	}
}
