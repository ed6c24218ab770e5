/*
 * Opens the settings activity from side-menu position 5 by building it from the intent the main
 * activity started. Preferences are then changed there while the main activity keeps running, and
 * their effect is checked on it. One test flips the habit checkbox and watches the content's
 * translation change sign. The other sets the ping count and reads what a scan records under
 * "time" in the "update" preferences.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.activity.PreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private MainFragmentActivity main;
	private PreferenceActivity settings;

	@Before
	public void setUp() throws Exception {
		Phone.hosts("127.0.0.1 localhost", "127.0.0.2 a.example");
		main = Phone.start();
		Phone.menu(main, 5);
		// Building from the started intent hands the settings activity whatever extras the main
		// activity put in it.
		settings = Robolectric.buildActivity(PreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theHabitMovesTheMenuToTheLeft() throws Exception {
		// The menu frame's grandparent is the SlidingMenu. Child 1 is its above frame, because the
		// constructor adds the behind frame first.
		SlidingMenu sliding = (SlidingMenu) main.findViewById(R.id.menu_frame).getParent().getParent();
		View content = sliding.getChildAt(1);
		// Opening the menu shifts the content by the width less the behind offset, negated in
		// RIGHT mode: a width of 480 with an offset of 80 gives -400.
		sliding.toggle();
		assertTrue(content.getTranslationX() < 0);
		((CheckBoxPreference) settings.findPreference(settings.getString(R.string.preference_habit))).setChecked(true);
		// In the SlidingMenu code, a positive translation with the menu open comes only from LEFT
		// mode.
		Phone.settle();
		assertTrue(content.getTranslationX() > 0);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void thePingCountReachesTheScan() throws Exception {
		((EditTextPreference) settings.findPreference(settings.getString(R.string.preference_test_num))).setText("2");
		// Five seconds leaves room for the two rounds of pings before "time" is read.
		Phone.scan(main, 5000);
		// two pings to each of two IPs, a second apart
		assertTrue(Integer.parseInt(main.getSharedPreferences("update", 0).getString("time", "")) >= 2);
	}
}
