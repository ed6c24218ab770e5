package net.briterix.client.synchost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.services.TestIPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the phone has and the tests need: the system hosts file, the user's taps, and a main
 * looper that runs until the app's background work has come back.
 */
public class Phone {

	public static final File HOSTS = new File("/system/etc/hosts");

	/** Writes a file, one line each. */
	public static File write(File file, String... lines) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		for (String line : lines) {
			writer.write(line + "\n");
		}
		writer.close();
		return file;
	}

	/** Writes the phone's /system/etc/hosts. */
	public static void hosts(String... lines) throws Exception {
		write(HOSTS, lines);
	}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Runs the main looper for a while, so tasks, loaders and requests on other threads deliver. */
	public static void settle() throws InterruptedException {
		settle(1500);
	}

	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Starts the app at its launcher activity. */
	public static MainFragmentActivity start() throws Exception {
		MainFragmentActivity activity = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Taps an entry of the side menu and lets the switch it starts run. */
	public static void menu(MainFragmentActivity activity, int position) throws Exception {
		pick(activity, position);
		settle();
	}

	/** Taps an entry of the side menu; the switch it starts is still pending. */
	public static void pick(MainFragmentActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.menu_frame).findViewById(R.id.list);
		list.performItemClick(null, position, 0);
	}

	/** The view of the fragment the content frame shows. */
	public static View content(MainFragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
	}

	/** Opens Test IP from the side menu, presses start and lets the system run the service it asks for. */
	public static View scan(MainFragmentActivity activity, long millis) throws Exception {
		menu(activity, 2);
		View view = content(activity);
		view.findViewById(R.testip.start_Button).performClick();
		Robolectric.buildService(TestIPService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		settle(millis);
		return view;
	}

	/** Taps a row of a list; returns the popup it opens. */
	public static View tap(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Taps a row of a list, then a button of the popup it opens. */
	public static void popup(ListView list, int position, int button) throws Exception {
		tap(list, position).findViewById(button).performClick();
		settle();
	}

	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the latest dialog. */
	public static void press(int which) throws Exception {
		dialog().getButton(which).performClick();
		settle();
	}

	public static boolean dialogOpen() {
		return dialog().getWindow().getDecorView().isAttachedToWindow();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
