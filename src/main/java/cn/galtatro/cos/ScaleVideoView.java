package cn.galtatro.cos;

import android.content.Context;
import android.widget.VideoView;

/** A VideoView that stretches its video over all the room its parent gives. */
public class ScaleVideoView extends VideoView {

	public ScaleVideoView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
	}
}
