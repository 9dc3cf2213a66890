/*
 * Lets the user drag an ImageView with a finger. DOWN records the raw screen point, each MOVE
 * shifts the view's layout by the finger's travel since the last event, clamped to the activity's
 * display size, and then records the new point.
 */
package com.garlario.aqdimm;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose image the user can drag, kept inside the screen of the activity that shows
 * it.
 */
public class DragImageView extends ImageView {

	private Activity mActivity = null;
	private float lastX, lastY;

	public DragImageView(Context context) {
		super(context);
	}

	/**
	 * Must be set before the first drag, because ACTION_MOVE reads the display size through this
	 * activity.
	 */
	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			DisplayMetrics metrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The image moves with the finger, but no further than the screen's edges.
			int dx = Math.round(event.getRawX() - lastX);
			int dy = Math.round(event.getRawY() - lastY);
			// For example, with left 10, right 110, a 480-pixel-wide screen and a finger moving
			// -30, dx becomes max(-10, min(-30, 370)) = -10, so the left edge stops at 0.
			dx = Math.max(-getLeft(), Math.min(dx, metrics.widthPixels - getRight()));
			dy = Math.max(-getTop(), Math.min(dy, metrics.heightPixels - getBottom()));
			layout(getLeft() + dx, getTop() + dy, getRight() + dx, getBottom() + dy);
			// The last point is updated even when the move was clamped, so the finger's extra
			// travel is dropped rather than owed.
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		default:
			break;
		}
		// Every event is claimed, so the view keeps receiving MOVE events after DOWN.
		return true;
	}
}
