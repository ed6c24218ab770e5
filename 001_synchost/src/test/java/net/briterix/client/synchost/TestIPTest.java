package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.briterix.client.synchost.activity.MainFragmentActivity;
import net.briterix.client.synchost.db.dao.IpResultDataHelper;
import net.briterix.client.synchost.domain.IpResultDomain;
import net.briterix.client.synchost.provider.IpResultProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Test IP: the scan service, the result list, a retest and the write of the answering IPs. */
@RunWith(RobolectricTestRunner.class)
public class TestIPTest {

	/**
	 * Ascending _id gives the order in which rows were inserted, which for a scan follows the
	 * hosts lines.
	 */
	private static List<String> rows(MainFragmentActivity activity) {
		Cursor cursor = new IpResultDataHelper(activity).query(IpResultProvider.IP_RESULT_CONTENT_URI, null, null, null, "_id asc");
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(cursor.getColumnIndex("ip")) + ":" + cursor.getInt(cursor.getColumnIndex("flag")));
		}
		cursor.close();
		return rows;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void theScanStoresAndShowsEveryIp() throws Exception {
		Phone.hosts("127.0.0.1 localhost", "127.0.0.2 a.example", "255.255.255.255 bad.example", "127.0.0.3 a.example");
		MainFragmentActivity activity = Phone.start();
		View view = Phone.scan(activity, 3000);

		// Every IP gets a row, the failing one included, in the order of the hosts lines.
		assertEquals(Arrays.asList("127.0.0.1:0", "127.0.0.2:0", "255.255.255.255:1", "127.0.0.3:0"), rows(activity));
		assertEquals("域名数：3", text(view, R.testip.hosts_num_TextView));
		assertEquals("IP数：4", text(view, R.testip.hosts_ip_num_TextView));
		assertEquals("可用IP数：3", text(view, R.testip.ip_valid_num_TextView));
		assertEquals(View.VISIBLE, view.findViewById(R.testip.result_time_TextView).getVisibility());
		ListView list = (ListView) view.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		// An answering row shows its response time ending in "ms".
		assertTrue(text(list.getChildAt(0), R.item.time_out_TextView).endsWith("ms"));
		// Row 2 holds the failing address. It is shown struck through and in red, with its retest
		// button visible.
		TextView failed = (TextView) list.getChildAt(2).findViewById(R.item.ip_TextView);
		assertTrue((failed.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(activity.getResources().getColor(R.color.red), failed.getCurrentTextColor());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.item.again_test_Button).getVisibility());
	}

	@Test
	public void aFailedIpIsRetestedAndTheAnsweringIpsWritten() throws Exception {
		Phone.hosts("127.0.0.2 a.example", "127.0.0.4 a.example", "255.255.255.255 bad.example");
		MainFragmentActivity activity = Phone.start();
		Phone.menu(activity, 2);
		View view = Phone.content(activity);
		// as an earlier scan left them: 127.0.0.4 did not answer then
		IpResultDataHelper helper = new IpResultDataHelper(activity);
		helper.insert(new IpResultDomain("127.0.0.2", 0, "0.05"));
		helper.insert(new IpResultDomain("127.0.0.4", 1, ""));
		helper.insert(new IpResultDomain("255.255.255.255", 1, ""));
		// Settling lets the list pick up the rows that were inserted directly into the table.
		Phone.settle();

		ListView list = (ListView) view.findViewById(R.id.list);
		list.getChildAt(1).findViewById(R.item.again_test_Button).performClick();
		Phone.settle();
		assertEquals(Arrays.asList("127.0.0.2:0", "127.0.0.4:0", "255.255.255.255:1"), rows(activity));

		// Confirming the change writes only the flag-0 rows back with their names. The failing
		// bad.example line is dropped, which leaves exactly two lines.
		view.findViewById(R.testip.change_Button).performClick();
		Phone.press(AlertDialog.BUTTON_POSITIVE);
		String hosts = Phone.read(Phone.HOSTS);
		assertTrue(hosts.contains("127.0.0.2 a.example\n") && hosts.contains("127.0.0.4 a.example\n"));
		assertEquals(2, hosts.split("\n").length);
	}
}
