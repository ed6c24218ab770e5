/*
 * Hosts a sliding side menu beside a content area and swaps the content fragment on request.
 * onCreate registers a local broadcast receiver that toggles the menu or moves it to the other
 * side. It then builds the SlidingMenu on the side stored in preferences, restores or creates the
 * content fragment, and opens the menu once on the first launch. switchContent closes the menu and
 * replaces the content through a shared Handler, and onSaveInstanceState stores the current
 * fragment for the next onCreate. Leaving takes two back presses, and random transitions are
 * applied through a reflectively looked-up method when the exit-style preference is on.
 */
package net.briterix.client.synchost.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.Random;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.fragment.RightMenuFragment;
import net.briterix.client.synchost.fragment.UpdateFragment;
import net.briterix.client.synchost.utils.CommonUtils;

public class MainFragmentActivity extends SherlockFragmentActivity {

	private Fragment content;
	SlidingMenu sm;
	/**
	 * Static, so the press tally lives across instances of this activity; only the exit path in
	 * onBackPressed sets it back to 0 here.
	 */
	public static int count = 0;

	/**
	 * Resolved once in the static block; null when Activity has no such method, which makes the
	 * static helper do nothing.
	 */
	private static Method overridePendingTransition;

	/** Runs switchContent's delayed steps; whatever is still pending is dropped at onDestroy. */
	private Handler h = new Handler();

	/**
	 * Gets only the two actions registered in onCreate through the app's LocalBroadcastManager;
	 * the habit action re-reads the stored preference rather than taking a value from the intent.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MyApplication.BR_TOGGLE.equals(intent.getAction())) {
				sm.toggle();
			} else if (MyApplication.BR_HABIT.equals(intent.getAction())) {
				setHabit(MyApplication.isShowMenuHabit());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.initCreateCache(this.getApplicationContext());
		setContentView(R.layout.content_frame);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyApplication.BR_TOGGLE);
		intentFilter.addAction(MyApplication.BR_HABIT);
		MyApplication.getInstance().getLocalBroadcastManager()
				.registerReceiver(broadcastReceiver, intentFilter);

		// The exit-style preference defaults to true, so unless turned off one of three random
		// transitions is applied here.
		if (MyApplication.isExitStyle()) {
			randomAnimation();
		}

		// configure the SlidingMenu
		sm = new SlidingMenu(this);

		// The habit preference defaults to false, which puts the menu on the right; setHabit
		// repeats the same choice when the preference changes at run time.
		if (MyApplication.isShowMenuHabit()) {
			sm.setShadowDrawable(R.drawable.shadow_left);
			sm.setMode(SlidingMenu.LEFT);
		} else {
			sm.setShadowDrawable(R.drawable.shadow_right);
			sm.setMode(SlidingMenu.RIGHT);
		}

		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offsettest);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		sm.setMenu(R.layout.menu_frame);

		// After a recreation the fragment manager still holds the old content fragment, and
		// fetching it by the key written in onSaveInstanceState keeps it from being replaced by a
		// fresh UpdateFragment.
		if (savedInstanceState != null) {
			content = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		}

		// set the Above View
		if (content == null) {
			content = new UpdateFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, content).commit();
		}

		// set the Behind View
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new RightMenuFragment()).commit();

		// "isfirst" defaults to true, so the menu slides open on the first launch only, and the
		// flag is written false at once with a synchronous commit.
		if (MyApplication.sharedPreferences.getBoolean("isfirst", true)) {
			sm.toggle();
			MyApplication.sharedPreferences.edit()
					.putBoolean("isfirst", false).commit();
		}

	}

	@Override
	protected void onDestroy() {
		h.removeCallbacksAndMessages(null);
		MyApplication.getInstance().getLocalBroadcastManager()
				.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the lookup in onCreate.
		getSupportFragmentManager().putFragment(outState, "mContent", content);
	}

	/**
	 * The menu starts closing at 50 ms and the fragment is replaced at 400 ms. content changes
	 * only when the replace runs, so a state save before then stores the old fragment, and the
	 * replace, allowed to lose that state, still shows the new one.
	 */
	public void switchContent(final Fragment fragment) {

		h.postDelayed(new Runnable() {
			public void run() {
				sm.showContent();
			}
		}, 50);

		h.postDelayed(new Runnable() {
			public void run() {
				content = fragment;
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
			}
		}, 400);
	}

	@Override
	public void onBackPressed() {
		// A back press while the menu is open only closes it and does not count toward leaving.
		if (sm.isMenuShowing()) {
			sm.showContent();
		} else {
			// Example: the first press makes count 1 and shows the hint toast; the second makes it
			// 2, resets count and currentMenu to 0, runs the default back handling and then the
			// optional transition.
			count++;
			if (count == 1) {
				Toast toast = Toast.makeText(this.getApplicationContext(),
						R.string.toast_back_exit_again, Toast.LENGTH_SHORT);
				toast.show();
			} else if (count == 2) {
				count = 0;
				MyApplication.getInstance().currentMenu = 0;
				super.onBackPressed();
				if (MyApplication.isExitStyle()) {
					randomAnimation();
				}
			}
		}
	}

	private void setHabit(boolean isLeft) {

		if (isLeft) {
			sm.setShadowDrawable(R.drawable.shadow_left);
			sm.setMode(SlidingMenu.LEFT);
		} else {
			sm.setShadowDrawable(R.drawable.shadow_right);
			sm.setMode(SlidingMenu.RIGHT);
		}
	}

	@SuppressWarnings("deprecation")
	public void randomAnimation() {
		// nextInt(3) yields 0, 1 or 2, so each case is equally likely and every value has a case.
		switch (new Random().nextInt(3)) {
		case 0:
			overridePendingTransition(this, R.anim.enter_scalein,
					R.anim.exit_slideout);
			break;
		case 1:
			overridePendingTransition(this, R.anim.enter_dropin,
					R.anim.exit_dropout);
			break;
		case 2:
			overridePendingTransition(this, R.anim.enter_slidein,
					R.anim.exit_slideout);
			break;
		}
	}

	static {
		// Runs once when the class loads, before any instance can call randomAnimation.
		initCompatibility();
	};

	private static void initCompatibility() {
		try {
			overridePendingTransition = Activity.class.getMethod(
					"overridePendingTransition", new Class[] { Integer.TYPE,
							Integer.TYPE });
		} catch (NoSuchMethodException nsme) {
			overridePendingTransition = null;
		}
	}

	public static void overridePendingTransition(Activity activity,
			int animationEnter, int animationExit) {
		if (overridePendingTransition != null) {
			try {
				// Any exception from the reflective call is swallowed, so a failed call just keeps
				// the default animation.
				overridePendingTransition.invoke(activity, new Object[] {
						Integer.valueOf(animationEnter),
						Integer.valueOf(animationExit) });
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent is told of each resume and pause so it can time the session; the two
		// calls are kept in matching lifecycle methods.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
