package cn.galtatro.cos;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** The game screen: an OpenGL surface drawn by its GameRenderer. */
public class GameView extends GLSurfaceView {
	public final GameRenderer mGR;

	public GameView(Context context, GameAct act) {
		super(context);
		mGR = new GameRenderer(this);
		setRenderer(mGR);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
}
