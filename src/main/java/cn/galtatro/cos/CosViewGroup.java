package cn.galtatro.cos;

import android.content.Context;
import android.view.ViewGroup;

/** The type of GameAct's field cvg, which nothing in this source sets. */
public abstract class CosViewGroup extends ViewGroup {

	CosViewGroup(Context context) {
		super(context);
	}
}
