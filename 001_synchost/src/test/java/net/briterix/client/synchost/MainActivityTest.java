/*
 * Drives the main activity through its side menu with the Phone helpers, after writing a one-line
 * hosts file and starting the activity fresh for each test. It taps menu positions and checks one
 * of three results: which fragment fills the content frame and the action bar title, which
 * activity is started next, or which toast shows. A second test queues menu switches and then
 * saves state or destroys the activity before they run, and passes as long as nothing throws. A
 * third counts back presses until the activity finishes.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import net.briterix.client.synchost.activity.EditHostsActivity;
import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.activity.PreferenceActivity;
import net.briterix.client.synchost.fragment.ProgramManagerFragment;
import net.briterix.client.synchost.fragment.TestIPFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The side menu's entries, and back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainFragmentActivity activity;

	@Before
	public void setUp() throws Exception {
		// The hosts file is written before Phone.start, because start already runs setup and
		// settles the looper.
		Phone.hosts("127.0.0.1 localhost");
		activity = Phone.start();
	}

	@Test
	public void menuEntriesSwitchTheContentAndTitleOrOpenScreens() throws Exception {
		// menu() settles the looper after the tap, so the fragment switch has run before the
		// content frame is checked.
		Phone.menu(activity, 2);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TestIPFragment);
		assertEquals("测试IP", activity.getSupportActionBar().getTitle());
		Phone.menu(activity, 4);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProgramManagerFragment);
		assertEquals("方案管理", activity.getSupportActionBar().getTitle());

		// getNextStartedActivity takes the intent off Robolectric's queue, so each check sees only
		// the activity started by the tap just before it.
		Phone.menu(activity, 1);
		assertEquals(EditHostsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Phone.menu(activity, 5);
		assertEquals(PreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Phone.menu(activity, 6);
		assertEquals(activity.getString(R.string.toast_not_ready), Phone.toast());
	}

	@Test
	public void aSwitchStillPendingAtAStateSaveOrADestroyDoesNotCrash() throws Exception {
		// The test builds its own controller so it can drive pause, state save, stop and destroy
		// itself.
		ActivityController<MainFragmentActivity> controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		activity = controller.get();
		Phone.settle();
		// pick does not settle, so this switch is still queued while pause, saveInstanceState and
		// stop run.
		Phone.pick(activity, 2);
		controller.pause().saveInstanceState(new Bundle()).stop();
		Phone.settle();
		// Even though the switch was queued before the state save, it has landed once the looper
		// settles.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TestIPFragment);
		// This switch is queued and then destroy runs before any settle, so the test only requires
		// that neither step throws.
		Phone.pick(activity, 4);
		controller.destroy();
		Phone.settle();
	}

	@Test
	public void backClosesTheMenuThenExitsOnTheSecondPress() throws Exception {
		// The first press leaves the activity running. The second press only shows the exit-again
		// toast, and only the third press finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.toast_back_exit_again), Phone.toast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
