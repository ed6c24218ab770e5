package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Replacement for the sliding menu library (not served by any registry): the activity's window
 * content slides to one side and shows the menu behind it, leaving the behind offset of the
 * content in view with the shadow at its edge.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int SLIDING_WINDOW = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final GestureDetector gestures;
	private Drawable shadow;
	private int shadowWidth;
	private int behindOffset;
	private int mode = LEFT;
	private int touchModeAbove;
	private float fadeDegree;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// a horizontal fling anywhere on the content opens or closes the menu
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (touchModeAbove != TOUCHMODE_FULLSCREEN || Math.abs(velocityX) < Math.abs(velocityY)) {
					return false;
				}
				boolean open = (mode == LEFT) == (velocityX > 0);
				if (open != menuShowing) {
					toggle();
				}
				return true;
			}
		});
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateBehind();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		updateBehind();
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		updatePosition();
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/** Moves the window's content, action bar included, into the sliding view. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View content = decor.getChildAt(0);
		decor.removeView(content);
		above.addView(content);
		TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		above.setBackgroundDrawable(a.getDrawable(0));
		a.recycle();
		decor.addView(this);
	}

	public void setMenu(int layoutId) {
		LayoutInflater.from(getContext()).inflate(layoutId, behind);
	}

	public void toggle() {
		menuShowing = !menuShowing;
		updatePosition();
	}

	public void showContent() {
		menuShowing = false;
		updatePosition();
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	// the menu takes the width less the behind offset, on the side of the mode
	private void updateBehind() {
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.leftMargin = mode == RIGHT ? behindOffset : 0;
		lp.rightMargin = mode == LEFT ? behindOffset : 0;
		behind.requestLayout();
		updatePosition();
	}

	private void updatePosition() {
		int open = menuShowing ? getWidth() - behindOffset : 0;
		above.setTranslationX(mode == LEFT ? open : -open);
		behind.setAlpha(menuShowing ? 1 : 1 - fadeDegree);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updatePosition();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX() - above.getTranslationX();
		// while the menu shows, a touch on the content in view closes it
		return menuShowing && x >= 0 && x < getWidth() || gestures.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP && menuShowing) {
			showContent();
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && menuShowing) {
			int edge = (int) above.getTranslationX() + (mode == LEFT ? 0 : getWidth());
			shadow.setBounds(mode == LEFT ? edge - shadowWidth : edge, 0, mode == LEFT ? edge : edge + shadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}
}
