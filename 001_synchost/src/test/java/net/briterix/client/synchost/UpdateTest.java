/*
 * Tests the update screen, which is the main activity's first content, against UpdateServer
 * serving a temporary folder of hosts files. Setting http.proxyHost and http.proxyPort to that
 * server sends HTTP requests for any host there, for clients that honor these properties, and the
 * empty http.nonProxyHosts keeps every host on the proxy. Pressing update fills a radio group with
 * checkbox sources labelled "name--" plus today's date. Helpers tick sources, delete files from
 * the folder so that a source fails on download, press change or merge and answer the backup
 * dialog. Assertions read the hosts file, the backup folder, toasts, the "update" preferences and
 * the CommonDao tables.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.db.dao.CommonDao;
import net.briterix.client.synchost.domain.UpdateDomain;
import net.briterix.client.synchost.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.UpdateServer;

/** The update screen against the update server's stand-in, reached through the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Formatted once when the class loads, matching the date suffix the source labels carry.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	private File folder;
	private HttpServer server;
	private MainFragmentActivity activity;
	private View view;

	@Before
	public void setUp() throws Exception {
		// A fresh folder for each test keeps files written or deleted by one test out of the next.
		folder = Files.createTempDirectory("hosts").toFile();
		// The "# a" comment line never reaches the written hosts file, because the change results
		// below hold only the address lines.
		Phone.write(new File(folder, "hosts_a"), "# a", "127.0.0.2 a.example");
		Phone.write(new File(folder, "hosts_b"), "127.0.0.3 b.example");
		server = UpdateServer.start(0, folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy port is the one the server actually bound, read back from its address.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
		// Written before start, so this line is the current hosts file that merge keeps and backup
		// copies.
		Phone.hosts("127.0.0.1 localhost");
		activity = Phone.start();
		view = Phone.content(activity);
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting, so the next test can start its own.
		server.stop(0);
	}

	private RadioGroup group() {
		return (RadioGroup) view.findViewById(R.main.hosts_group);
	}

	/**
	 * Collects the label of each checkbox in the group, in child order.
	 */
	private List<String> sources() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < group().getChildCount(); i++) {
			names.add(((CheckBox) group().getChildAt(i)).getText().toString());
		}
		return names;
	}

	/**
	 * Settling after the click lets the server's replies reach the screen before anything is
	 * asserted.
	 */
	private void click(int id) throws Exception {
		view.findViewById(id).performClick();
		Phone.settle();
	}

	private void checkAll() {
		for (int i = 0; i < group().getChildCount(); i++) {
			((CheckBox) group().getChildAt(i)).setChecked(true);
		}
	}

	/**
	 * Resolves a string resource through the application context, so expected toast texts match
	 * the app's own.
	 */
	private String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void checkListsTheSourcesAndTheLogOfANewerVersion() throws Exception {
		// A single check lists both served files as sources, puts their names in the log text and
		// shows the update-info toast.
		click(R.main.update_Button);
		assertEquals(Arrays.asList("hosts_a--" + TODAY, "hosts_b--" + TODAY), sources());
		TextView log = (TextView) view.findViewById(R.log.content_TextView);
		assertEquals("hosts: hosts_a hosts_b", log.getText().toString().trim());
		assertEquals(string(R.string.toast_updateinfo), Phone.toast());
	}

	@Test
	public void checkBranchesSameVersionOtherMirrorAndVersionTooLow() throws Exception {
		click(R.main.update_Button);
		// A second check against the same server finds nothing newer and shows the no-update
		// toast.
		click(R.main.update_Button);
		assertEquals(string(R.string.toast_no_updateinfo), Phone.toast());

		// The new hosts_c file, together with spinner position 1, gives three sources, and index 1
		// is stored as nowUpdateUrl.
		Phone.write(new File(folder, "hosts_c"), "127.0.0.4 c.example");
		((Spinner) view.findViewById(R.main.url_Spinner)).setSelection(1);
		click(R.main.update_Button);
		assertEquals(3, sources().size());
		assertEquals(1, activity.getSharedPreferences("update", 0).getInt("nowUpdateUrl", 0));

		// Writing "flag" with 99 into the served folder makes the next check show the
		// version-too-low toast.
		Phone.write(new File(folder, "flag"), "99");
		click(R.main.update_Button);
		assertEquals(string(R.string.toast_version_low), Phone.toast());
	}

	/** Checks, ticks every source, takes some off the server, presses change or merge and answers the backup question. */
	private void change(int button, int backup, String... missing) throws Exception {
		// Files are deleted only after the check, so the sources are listed and ticked but fail
		// when they are downloaded.
		click(R.main.update_Button);
		checkAll();
		for (String name : missing) {
			new File(folder, name).delete();
		}
		click(button);
		Phone.press(backup);
	}

	@Test
	public void changeWritesTheCheckedSourcesAfterABackup() throws Exception {
		// The positive backup answer copies the old hosts into the backup folder before the two
		// sources replace it. Lines are sorted so the order in which the sources land does not
		// matter.
		change(R.main.change_Button, AlertDialog.BUTTON_POSITIVE);
		assertEquals("127.0.0.2 a.example\n127.0.0.3 b.example\n", sortedLines(Phone.read(Phone.HOSTS)));
		File[] backups = new File(CommonUtils.CACHE_BACKUP_PATH).listFiles();
		assertEquals(1, backups.length);
		assertEquals("127.0.0.1 localhost\n", Phone.read(backups[0]));
		assertEquals(string(R.string.toast_update_ok), Phone.toast());
	}

	@Test
	public void mergeKeepsTheCurrentHosts() throws Exception {
		// Merge keeps localhost and adds both sources. The negative answer leaves the backup
		// folder empty.
		change(R.main.mergeChange_Button, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("127.0.0.1 localhost\n127.0.0.2 a.example\n127.0.0.3 b.example\n", sortedLines(Phone.read(Phone.HOSTS)));
		assertEquals(0, new File(CommonUtils.CACHE_BACKUP_PATH).listFiles().length);
	}

	@Test
	public void mergeWithNothingCheckedAsksForASource() throws Exception {
		// With the sources listed but none ticked, merge only asks for a selection.
		click(R.main.update_Button);
		click(R.main.mergeChange_Button);
		assertEquals(string(R.string.toast_select_hosts), Phone.toast());
	}

	@Test
	public void aFailedSourceIsUncheckedAndTheRestWritten() throws Exception {
		// Once hosts_b is deleted, only hosts_a is written and hosts_b's checkbox is unticked. The
		// toast still reports success.
		change(R.main.change_Button, AlertDialog.BUTTON_NEGATIVE, "hosts_b");
		assertEquals("127.0.0.2 a.example\n", Phone.read(Phone.HOSTS));
		assertFalse(((CheckBox) group().getChildAt(1)).isChecked());
		assertEquals(string(R.string.toast_update_ok), Phone.toast());
	}

	@Test
	public void whenEverySourceFailsNothingIsWritten() throws Exception {
		// When every source fails, the hosts file keeps its old line and an error toast shows.
		change(R.main.change_Button, AlertDialog.BUTTON_NEGATIVE, "hosts_a", "hosts_b");
		assertEquals("127.0.0.1 localhost\n", Phone.read(Phone.HOSTS));
		assertEquals(string(R.string.toast_update_not_true_url_error), Phone.toast());
	}

	@Test
	public void customSourcesAreAddedUsedAndDeleted() throws Exception {
		// Sources are checked first so that added custom sources join an existing list.
		click(R.main.update_Button);
		ShadowActivity shadow = shadowOf(activity);

		// an empty field keeps the dialog open
		shadow.clickMenuItem(R.menuId.menu_add);
		AlertDialog dialog = Phone.dialog();
		// Pressing OK with empty fields shows the check-input toast and keeps the dialog open.
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(string(R.string.toast_check_input), Phone.toast());
		assertTrue(Phone.dialogOpen());
		((EditText) dialog.findViewById(R.dialog.name)).setText("net");
		((EditText) dialog.findViewById(R.dialog.url)).setText("http://synchost.example/hosts_b");
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Phone.dialogOpen());

		// a local file, picked with the file chooser
		File local = Phone.write(new File(folder.getParentFile(), "local_hosts"), "127.0.0.5 local.example");
		shadow.clickMenuItem(R.menuId.menu_add);
		dialog = Phone.dialog();
		((RadioButton) dialog.findViewById(R.dialog.local_radioButton)).setChecked(true);
		((EditText) dialog.findViewById(R.dialog.name)).setText("local");
		// With the local radio button set, tapping the URL field starts the chooser for a result.
		// The stub FileUtils.getPath turns the returned file Uri into its path.
		dialog.findViewById(R.dialog.url).performClick();
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));
		assertEquals(local.getPath(), ((EditText) dialog.findViewById(R.dialog.url)).getText().toString());
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		// Custom sources follow the served ones, in the order they were added.
		assertEquals(Arrays.asList("hosts_a--" + TODAY, "hosts_b--" + TODAY, "net--" + TODAY, "local--" + TODAY), sources());

		((CheckBox) group().getChildAt(2)).setChecked(true);
		((CheckBox) group().getChildAt(3)).setChecked(true);
		// Changing with only "net" and "local" ticked writes hosts_b's line and the local line.
		click(R.main.change_Button);
		Phone.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("127.0.0.3 b.example\n127.0.0.5 local.example\n", sortedLines(Phone.read(Phone.HOSTS)));

		// Deleting "net" removes its checkbox and its stored row. The stored flags are checked as
		// they stand: 0 for the served sources and 2 for "local".
		group().getChildAt(2).performLongClick();
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, group().getChildCount());
		List<String> stored = new ArrayList<String>();
		for (UpdateDomain ud : new CommonDao(activity).getUpdateList()) {
			stored.add(ud.getName() + ":" + ud.getFlag());
		}
		assertEquals(Arrays.asList("hosts_a:0", "hosts_b:0", "local:2"), stored);
	}

	/**
	 * split drops trailing empty strings, so the final newline adds no empty line, and each line
	 * is re-ended with "\n" after sorting.
	 */
	private static String sortedLines(String text) {
		String[] lines = text.split("\n");
		Arrays.sort(lines);
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}
}
