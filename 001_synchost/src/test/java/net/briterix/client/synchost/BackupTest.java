/*
 * Runs the backup screen end to end. It copies a seeded hosts into the backup folder, changes the
 * hosts, then opens menu entry 3. It checks that the single backup is listed, that restore brings
 * back the saved content with a toast, and that delete removes both the row and the file.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backup manager: a backup is listed, restored into the system hosts and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Test
	public void aBackupIsListedRestoredAndDeleted() throws Exception {
		Phone.hosts("127.0.0.1 localhost");
		MainFragmentActivity activity = Phone.start();
		// The name starts with / because hostsToBackup joins dir and name without a separator.
		CommonUtils.hostsToBackup(CommonUtils.CACHE_BACKUP_PATH, "/hosts1");
		// Changing the hosts after the backup lets the restore show a visible effect.
		Phone.hosts("127.0.0.9 changed.example");
		Phone.menu(activity, 3);
		View view = Phone.content(activity);
		ListView list = (ListView) view.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("hosts1", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

		// Restore writes the backup over the system hosts, undoing the later change.
		Phone.popup(list, 0, R.id.restore);
		assertEquals("127.0.0.1 localhost\n", Phone.read(Phone.HOSTS));
		assertEquals(activity.getString(R.string.toast_restore_ok), Phone.toast());

		// Delete removes the list row and the file in the backup folder.
		Phone.popup(list, 0, R.id.delete);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(new File(CommonUtils.CACHE_BACKUP_PATH, "hosts1").exists());
	}
}
