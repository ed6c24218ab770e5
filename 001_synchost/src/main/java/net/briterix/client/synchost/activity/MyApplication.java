/*
 * Holds process-wide state: a static instance and application context, the "update"
 * SharedPreferences, a lazily made LocalBroadcastManager and the broadcast action names. On start
 * it asks RootTools whether root access is given and, if so, queues a remount of /system as
 * read-write on the root shell; a refusal and a thrown exception both show the same toast. Static
 * helpers read user settings from the default preferences and format string resources, and
 * runCommand and changePermissions send commands to the root shell. The static getters depend on
 * onCreate having set context and instance.
 */
package net.briterix.client.synchost.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.briterix.client.synchost.R;
import net.briterix.client.synchost.utils.CommonUtils;

public class MyApplication extends Application {

	private static final String TAG = MyApplication.class.getSimpleName();

	public static final boolean DEBUG = false;

	/**
	 * Action names for local broadcasts; PREF_NAME shares the value "update" with BR_UPDATE but
	 * names a preferences file, not an action.
	 */
	public static final String BR_TOGGLE = "toggle";
	public static final String BR_HABIT = "habit";
	public static final String BR_UPDATE = "update";

	public static final String PREF_NAME = "update";

	/**
	 * Set in onCreate; the main activity keeps its "isfirst" flag here.
	 */
	public static SharedPreferences sharedPreferences;
	
	public static final String SYSTEM_DIR = "/system/app";
	
	public List<PackageInfo> list = new ArrayList<PackageInfo>();
	private static MyApplication instance;
	private static Context context;
	private LocalBroadcastManager localBroadcastManager;
	
	
	/**
	 * The main activity sets this back to 0 when it exits through back.
	 */
	public int currentMenu = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		instance = this;
		sharedPreferences = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		
		if (RootTools.isAccessGiven()){
			try {
				// runCommand only queues the command, so this catch sees failures to reach the
				// root shell, not a failed mount.
				runCommand("mount -o remount,rw /system");
			} catch (Exception e) {
				Toast.makeText(this, R.string.toast_get_root_Failure, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, R.string.toast_get_root_Failure, Toast.LENGTH_SHORT).show();
		}
	}

	public List<PackageInfo> getList() {
		return list;
	}

	public void setList(List<PackageInfo> list) {
		this.list = list;
	}

	
	public static MyApplication getInstance() {
		return MyApplication.instance;
	}

	public static Context getContext() {
		return MyApplication.context;
	}

	
	/**
	 * Skips chmod when the path is already writable by this process; otherwise runs "chmod <mode>
	 * <path>" as root, joining the arguments with single spaces as given.
	 */
	public void changePermissions(String path, String mode) throws InterruptedException, IOException, TimeoutException, RootDeniedException {
		
		
		File filePath = new File(path);
		if (filePath.canWrite()){
			return;
		}
		runCommand("chmod " + mode + " " + path);
	}
	
	/**
	 * All given commands go into one Command with id 0; add queues it on the root shell and
	 * returns without waiting, and the empty callbacks ignore output and exit code.
	 */
	public  void runCommand(String... cmds) throws InterruptedException, IOException, TimeoutException, RootDeniedException {
		Command fuidCmd = new Command(0, cmds) {

			@Override
			public void commandOutput(int id, String line) {

			}

			@Override
			public void commandTerminated(int id, String reason) {

			}

			@Override
			public void commandCompleted(int id, int exitcode) {
			}
		};

		Shell rootShell = RootTools.getShell(true);
		rootShell.add(fuidCmd);
	}

	/**
	 * String.format fills the resource text before Html.fromHtml parses it, so inserted args are
	 * read as markup too.
	 */
	public static Spanned getStringFormatHtml(int format, Object... args) {
		return Html.fromHtml(String.format(MyApplication.context.getText(format)
				.toString(), args));
	}

	public static String getStringFormat(int format, Object... args) {
		return String.format(
				MyApplication.context.getText(format).toString(), args);
	}

	/**
	 * Made on first use from the application context and reused after.
	 */
	public LocalBroadcastManager getLocalBroadcastManager() {
		if (localBroadcastManager == null) {
			localBroadcastManager = LocalBroadcastManager
					.getInstance(MyApplication.context);
		}
		return localBroadcastManager;
	}
	
	/**
	 * Defaults: habit false (menu on the right), exit style true, retest true, test count "1".
	 */
	public static boolean isShowMenuHabit() {
		SharedPreferences pfes = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pfes.getBoolean(context.getString(R.string.preference_habit), false);
	}
	
	public static boolean isExitStyle(){
		SharedPreferences pfes = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pfes.getBoolean(context.getString(R.string.preference_exit_style), true);
	}
	
	public static boolean isTestErrorList(){
		SharedPreferences pfes = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pfes.getBoolean(context.getString(R.string.preference_again_test), true);
	}
	
	public static int getTestNum(){
		SharedPreferences pfes = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The count is stored as a string, so Integer.valueOf throws NumberFormatException if it
		// holds no number.
		return Integer.valueOf(pfes.getString(context.getString(R.string.preference_test_num), "1"));
	}
	
	public static final String LIB_NAME = "/wszf.jar";
	/**
	 * Returns the replace preference unchanged; when it is true it also copies the raw resource
	 * jar to the cache path first. Copy errors are printed and ignored, so true can come back
	 * without the file in place.
	 */
	public static boolean isJavaAsRoot(){
		SharedPreferences pfes = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		boolean isCreate = pfes.getBoolean(context.getString(R.string.preference_replace), false);
		
		String libName = CommonUtils.CACHE_PATH + LIB_NAME;
		try {
			if (isCreate) {
				// 如果文件存在 就检查源和目的文件 大小是否一致
				File file = new File(libName);
				InputStream is = context.getResources().openRawResource(R.raw.wszf);
				if (file.exists()){
					if (file.length() != is.available()) {
						CommonUtils.saveFile(is, libName);
					}
				}else{
					CommonUtils.saveFile(is, libName);
				}
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCreate;
	}
	
	/**
	 * The same path isJavaAsRoot writes the jar to.
	 */
	public static String getJavaLibsPath(){
		return CommonUtils.CACHE_PATH + LIB_NAME;
	}
}
