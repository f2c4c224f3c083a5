/*
 * Builds a modal panel entirely in code: a close image button at the top right, a message text,
 * and a centred row of two buttons. These four views are public final fields, so callers set their
 * text and attach click listeners directly. All three buttons get a background from states, which
 * shows a second colour while pressed. The remaining methods only forward to the text view, to a
 * view's margin params, or to show and dismiss.
 */
package cn.galtatro.cos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.R;

/**
 * The game's own dialog: a close button at the top, a text and two buttons,
 * built in code on a dark panel.
 */
public class CDialog extends Dialog {
	public final ImageButton btn_close;
	public final TextView text_content;
	public final Button btn_ok;
	public final Button btn_cancel;

	public CDialog(Context context) {
		super(context);
		// The title feature has to be requested before setContentView, which is why this comes
		// first in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0xF0263238);

		btn_close = new ImageButton(context);
		btn_close.setImageResource(R.drawable.btn_close);
		btn_close.setBackgroundDrawable(states(Color.TRANSPARENT, 0xFF546E7A));
		LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gravity on the child's own params moves the close button to the right edge of the
		// vertical panel.
		closeParams.gravity = Gravity.RIGHT;
		panel.addView(btn_close, closeParams);

		text_content = new TextView(context);
		panel.addView(text_content);

		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.CENTER_HORIZONTAL);
		btn_ok = new Button(context);
		btn_ok.setBackgroundDrawable(states(0xFF2E7D32, 0xFF1B5E20));
		buttons.addView(btn_ok);
		btn_cancel = new Button(context);
		btn_cancel.setBackgroundDrawable(states(0xFF455A64, 0xFF37474F));
		buttons.addView(btn_cancel);
		panel.addView(buttons);
		setContentView(panel);
	}

	private static StateListDrawable states(int normal, int pressed) {
		StateListDrawable drawable = new StateListDrawable();
		// The pressed entry must be added before the empty state set, because a StateListDrawable
		// uses the first entry that matches and an empty set matches every state.
		drawable.addState(new int[] { android.R.attr.state_pressed },
				new ColorDrawable(pressed));
		drawable.addState(new int[0], new ColorDrawable(normal));
		return drawable;
	}

	public void setTextSize(float size) {
		text_content.setTextSize(size);
	}

	public void setTextColor(int color) {
		text_content.setTextColor(color);
	}

	/**
	 * This works only for a view whose parent gave it params extending MarginLayoutParams, as
	 * LinearLayout does; otherwise the cast throws. requestLayout makes the new margins take
	 * effect.
	 */
	public void setMargins(View view, int left, int top, int right, int bottom) {
		((MarginLayoutParams) view.getLayoutParams()).setMargins(left, top,
				right, bottom);
		view.requestLayout();
	}

	public void setContent(int resId) {
		text_content.setText(resId);
	}

	public void showDialog() {
		show();
	}

	public void closeDialog() {
		dismiss();
	}
}
