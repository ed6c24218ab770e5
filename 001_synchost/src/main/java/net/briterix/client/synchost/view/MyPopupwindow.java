/*
 * Builds a popup from an inflated layout, sized to the layout's natural measured height and to a
 * width proportional to an item count, and dismissable by touching outside it.
 */
package net.briterix.client.synchost.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public class MyPopupwindow extends PopupWindow {
	
	private View mView;

	@SuppressWarnings("deprecation")
	public MyPopupwindow(Context context, int linearlayout, int itemNum) {
		mView = LayoutInflater.from(context).inflate(linearlayout, null);
		// This must run before getMeasuredHeight below, because an unmeasured view reports a
		// height of zero.
		caculateView(mView);
		setContentView(mView);
		// For example, 3 items on a 1080-pixel-wide screen give 3 * 1080 / 5 = 648 pixels.
		float scrrenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int height = mView.getMeasuredHeight();
		// each item takes a fifth of the screen width
		setWidth((int) (itemNum * scrrenWidth/5));
		setHeight(height);
		setOutsideTouchable(true);
		setFocusable(true);
		// Color 0 is fully transparent.
		ColorDrawable mDrawable = new ColorDrawable(0);
		setBackgroundDrawable(mDrawable);
	}
	
	/**
	 * Returns the inflated root, which is also the popup's content view.
	 */
	public View getView(){
		return mView;
	}

	// measures the view unconstrained so its natural height is known
	private void caculateView(View view) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
	}
}
