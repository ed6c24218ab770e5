/*
 * Tests the hosts editor, opened from side menu entry 1, on a four-line system hosts. It adds,
 * edits, comments, uncomments and deletes lines, each written straight back to the file. Search
 * narrows on longer queries and comes back in full on an empty one. Leaving before the first load
 * ends must still finish. IPs are replaced by address or by domain, with or without a backup.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;

import net.briterix.client.synchost.activity.EditHostsActivity;
import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Edit hosts on the system hosts, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class EditHostsTest {

	private EditHostsActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Phone.hosts("127.0.0.1 localhost", "127.0.0.2 a.example", "127.0.0.2 b.example", "# note");
		MainFragmentActivity main = Phone.start();
		Phone.menu(main, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The editor is opened on the system hosts path passed as the path extra.
		assertEquals("/system/etc/hosts", intent.getStringExtra("path"));
		activity = Robolectric.buildActivity(EditHostsActivity.class, intent).setup().get();
		// Waits out pending work, so the list holds the loaded lines.
		Phone.settle();
		list = (ListView) activity.findViewById(R.id.list);
	}

	private String text(int id) {
		return activity.getString(id);
	}

	@Test
	public void linesAreAddedEditedCommentedAndDeleted() throws Exception {
		assertEquals(4, list.getAdapter().getCount());

		shadowOf(activity).clickMenuItem(R.menuId.menu_add);
		AlertDialog dialog = Phone.dialog();
		((EditText) dialog.findViewById(R.dialog.ip)).setText("localhost");
		((EditText) dialog.findViewById(R.dialog.hosts)).setText("new.example");
		// A name in the IP field fails the check: a toast is shown and the dialog stays open for
		// correction.
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.toast_check_input), Phone.toast());
		assertTrue(Phone.dialogOpen());
		((EditText) dialog.findViewById(R.dialog.ip)).setText("127.0.0.9");
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		// A valid address closes the dialog and appends the new line at the end of the file.
		assertFalse(Phone.dialogOpen());
		assertEquals("127.0.0.1 localhost\n127.0.0.2 a.example\n127.0.0.2 b.example\n# note\n127.0.0.9 new.example\n",
				Phone.read(Phone.HOSTS));

		// Row 1 is a.example, and the edit dialog opens with that host filled in.
		Phone.popup(list, 1, R.id.edit);
		dialog = Phone.dialog();
		assertEquals("a.example", ((EditText) dialog.findViewById(R.dialog.hosts)).getText().toString());
		((EditText) dialog.findViewById(R.dialog.hosts)).setText("c.example");
		Phone.press(AlertDialog.BUTTON_POSITIVE);

		// Row 2 gets a # prefix, then row 0 is removed, so the commented line moves to row 1.
		Phone.popup(list, 2, R.id.comment);
		Phone.popup(list, 0, R.id.delete);
		assertEquals("127.0.0.2 c.example\n#127.0.0.2 b.example\n# note\n127.0.0.9 new.example\n", Phone.read(Phone.HOSTS));

		// Tapping a commented line shows a comment button labelled to enable it. Clicking it
		// removes the # and saves.
		Button comment = (Button) Phone.tap(list, 1).findViewById(R.id.comment);
		assertEquals(text(R.string.comment_button_enable), comment.getText().toString());
		comment.performClick();
		Phone.settle();
		assertEquals("127.0.0.2 c.example\n127.0.0.2 b.example\n# note\n127.0.0.9 new.example\n", Phone.read(Phone.HOSTS));
	}

	private void search(String query, int found) throws Exception {
		activity.onQueryTextChange(query);
		Phone.settle();
		assertEquals(found, list.getAdapter().getCount());
	}

	@Test
	public void searchNarrowsAndAnEmptyQueryRestores() throws Exception {
		search("127.0.0.2", 2);
		search("127.0.0.2 b", 1);
		// longer, but not holding the previous query: searched in full
		search("127.0.0.2 a.example", 1);
		// local matches only the localhost line, and an empty query shows all four lines again.
		search("local", 1);
		search("", 4);
	}

	@Test
	public void backBeforeTheFirstLoadHasEndedLeaves() throws Exception {
		// the load waits in an executor that runs nothing
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		EditHostsActivity loading = Robolectric.buildActivity(EditHostsActivity.class, activity.getIntent()).setup().get();
		// Pressing back while the load is still pending must still finish the activity.
		loading.onBackPressed();
		assertTrue(loading.isFinishing());
	}

	@Test
	public void replaceByIpWithABackup() throws Exception {
		shadowOf(activity).clickMenuItem(R.menuId.menu_replace);
		AlertDialog dialog = Phone.dialog();
		((EditText) dialog.findViewById(R.dialog.ip_editText)).setText("127.0.0.2");
		((EditText) dialog.findViewById(R.dialog.newIp_editText)).setText("127.0.0.7");
		((CheckBox) dialog.findViewById(R.dialog.backup_checkBox)).setChecked(true);
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("127.0.0.1 localhost\n127.0.0.7 a.example\n127.0.0.7 b.example\n# note\n", Phone.read(Phone.HOSTS));
		// The toast begins with the number of replaced lines, 2 here.
		assertTrue(Phone.toast().startsWith("替换了2处"));
		File[] backups = new File(CommonUtils.CACHE_BACKUP_PATH).listFiles();
		assertEquals(1, backups.length);
		assertTrue(Phone.read(backups[0]).contains("127.0.0.2 a.example"));
	}

	@Test
	public void replaceByDomainWithoutABackupAndAnInvalidIpRefused() throws Exception {
		shadowOf(activity).clickMenuItem(R.menuId.menu_replace);
		AlertDialog dialog = Phone.dialog();
		((RadioButton) dialog.findViewById(R.dialog.domain_radioButton)).setChecked(true);
		((EditText) dialog.findViewById(R.dialog.hosts_editText)).setText("B.example");
		((EditText) dialog.findViewById(R.dialog.newIp_editText)).setText("127.0.0.256");
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.toast_check_input), Phone.toast());
		assertTrue(Phone.dialogOpen());
		((EditText) dialog.findViewById(R.dialog.newIp_editText)).setText("127.0.0.8");
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Phone.dialogOpen());
		assertEquals("127.0.0.1 localhost\n127.0.0.2 a.example\n127.0.0.8 b.example\n# note\n", Phone.read(Phone.HOSTS));
		assertTrue(Phone.toast().startsWith("替换了1处"));
		// With the backup box left unchecked, no backup file is written.
		assertEquals(0, new File(CommonUtils.CACHE_BACKUP_PATH).listFiles().length);
	}
}
