/*
 * Boots the main activity on a one-line hosts, then measures, lays out and draws its decor view by
 * hand into a bitmap. It then reads the side menu's list from inside menu_frame. The assertions
 * fix the start state: UpdateFragment in the content frame, seven menu entries, and the sliding
 * menu already open.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.FileOutputStream;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.fragment.UpdateFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its manifest (MyApplication, then the launcher activity), writes a picture
 * of the window to target/screen.png and prints the title and the side menu's entries.
 * Alone: mvn test -pl 001_synchost -am -Dtest=LauncherTest -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

	@Test
	public void start() throws Exception {
		Phone.hosts("127.0.0.1 localhost");
		MainFragmentActivity activity = Phone.start();

		View decor = activity.getWindow().getDecorView();
		// 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's factor of 2. Measuring and
		// laying out by hand gives the decor that size before it is drawn.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative, so the picture is written under the working directory's target
		// folder, which must already exist.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		// The menu list is looked up inside menu_frame, so another view with the id list elsewhere
		// can't be picked up.
		ListView menu = (ListView) decor.findViewById(R.id.menu_frame).findViewById(R.id.list);
		System.out.println("title: " + activity.getSupportActionBar().getTitle());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("menu: " + menu.getAdapter().getItem(i));
		}
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof UpdateFragment);
		assertEquals(7, menu.getAdapter().getCount());
		// The SlidingMenu is reached as the grandparent of menu_frame in the view tree.
		assertTrue(((SlidingMenu) decor.findViewById(R.id.menu_frame).getParent().getParent()).isMenuShowing());
	}
}
