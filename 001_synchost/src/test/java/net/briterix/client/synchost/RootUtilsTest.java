/*
 * Checks RootUtils in two ways. Calling its main directly copies a source file's text over a
 * target file. With the replace preference on, CommonUtils.saveToHosts writes a cached file over
 * the system hosts file and leaves a non-empty file at MyApplication.getJavaLibsPath().
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.io.File;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.activity.MyApplication;
import net.briterix.client.synchost.utils.CommonUtils;
import net.briterix.client.utils.RootUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RootUtils from the command line, and as the app runs it when "replace" is on. */
@RunWith(RobolectricTestRunner.class)
public class RootUtilsTest {

	@Test
	public void mainCopiesTheSourceToTheTarget() throws Exception {
		File source = Phone.write(File.createTempFile("source", ""), "127.0.0.5 five.example");
		File target = File.createTempFile("target", "");
		// main takes the source path as its second argument and the target path as its third; the
		// empty temporary target ends up holding the source's single line.
		RootUtils.main(new String[] { "i", source.getPath(), target.getPath() });
		assertEquals("127.0.0.5 five.example\n", Phone.read(target));
	}

	@Test
	public void theAppRunsItWhenReplaceIsOn() throws Exception {
		Phone.hosts("127.0.0.1 localhost");
		MainFragmentActivity activity = Phone.start();
		// commit writes the preference synchronously, so it is already stored when saveToHosts
		// runs.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(activity.getString(R.string.preference_replace), true).commit();
		File source = Phone.write(new File(CommonUtils.CACHE_PATH, "six"), "127.0.0.6 six.example");
		assertTrue(CommonUtils.saveToHosts(source.getPath()));
		// The file at the Java libs path must exist with content once the save has gone through.
		assertTrue(new File(MyApplication.getJavaLibsPath()).length() > 0);
		assertEquals("127.0.0.6 six.example\n", Phone.read(Phone.HOSTS));
	}
}
