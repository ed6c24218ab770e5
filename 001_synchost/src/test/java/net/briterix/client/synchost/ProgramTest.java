/*
 * Exercises the program manager at side-menu position 4. Programs are added through the options
 * menu's add dialog, and then applied, edited or deleted through the popup that each list row
 * opens. The add helper fills the name and the copy-hosts checkbox and presses OK, but leaves the
 * dialog for the caller to inspect, since an empty name keeps it open. Results are read back from
 * the system hosts file, the program's own file, the next started intent and the CommonDao program
 * table.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.db.dao.CommonDao;
import net.briterix.client.synchost.domain.ProgramInfoDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Program manager: add (empty and from the current hosts), apply, edit and delete. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {

	private MainFragmentActivity activity;
	private ListView list;

	/**
	 * Checking copyHosts makes the new program's file start with the current hosts content;
	 * unchecked, it starts empty.
	 */
	private void add(String name, boolean copyHosts) throws Exception {
		shadowOf(activity).clickMenuItem(R.menuId.menu_add);
		AlertDialog dialog = Phone.dialog();
		((EditText) dialog.findViewById(R.dialog.name)).setText(name);
		((CheckBox) dialog.findViewById(R.dialog.addHosts_CheckBox)).setChecked(copyHosts);
		Phone.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void programsAreAddedAppliedEditedAndDeleted() throws Exception {
		Phone.hosts("127.0.0.1 localhost");
		activity = Phone.start();
		Phone.menu(activity, 4);
		list = (ListView) Phone.content(activity).findViewById(R.id.list);
		// an empty name keeps the dialog open, and a name then closes it
		add("", false);
		assertTrue(Phone.dialogOpen());
		((EditText) Phone.dialog().findViewById(R.dialog.name)).setText("empty");
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Phone.dialogOpen());
		add("copy", true);
		// Rows keep the order they were added in: "empty" at 0 and "copy" at 1.
		assertEquals(2, list.getAdapter().getCount());
		ProgramInfoDomain copy = (ProgramInfoDomain) list.getAdapter().getItem(1);
		assertEquals("copy", copy.getProgramName());
		assertEquals("127.0.0.1 localhost\n", Phone.read(new File(copy.getLocalPath())));

		// Applying the empty program writes its empty file over the hosts file and names it in the
		// toast.
		Phone.popup(list, 0, R.id.apply);
		assertEquals("", Phone.read(Phone.HOSTS));
		assertEquals("已应用方案：empty", Phone.toast());

		// Edit starts an activity with the program file in the "path" extra; the "flag" extra is
		// checked as given, 8192.
		Phone.popup(list, 1, R.id.edit);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(copy.getLocalPath(), edit.getStringExtra("path"));
		assertEquals(8192, edit.getIntExtra("flag", 0));

		// A single delete removes the list row, the program's file and its database row, so one
		// program remains everywhere.
		Phone.popup(list, 1, R.id.delete);
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(new File(copy.getLocalPath()).exists());
		assertEquals(1, new CommonDao(activity).getProgramList().size());
	}
}
