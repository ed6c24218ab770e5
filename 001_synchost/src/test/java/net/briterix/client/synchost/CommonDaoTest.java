/*
 * Checks how CommonDao stores update sources, against a real SQLite database under Robolectric.
 * Saving a source replaces an existing one only when both name and flag match. delUPdateInfo
 * clears only the rows flagged "0". A database left at version 1, whose table has no flag column,
 * opens with its old rows flagged "0" and the program and IP result tables usable.
 */
package net.briterix.client.synchost;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.briterix.client.synchost.db.dao.CommonDao;
import net.briterix.client.synchost.db.dao.IpResultDataHelper;
import net.briterix.client.synchost.domain.IpResultDomain;
import net.briterix.client.synchost.domain.UpdateDomain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored sources: update or insert by name and flag, clearing the server's, and the upgrade from version 1. */
@RunWith(RobolectricTestRunner.class)
public class CommonDaoTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static UpdateDomain source(String name, String url, String flag) {
		UpdateDomain ud = new UpdateDomain();
		ud.name = name;
		ud.url = url;
		ud.version = "1";
		ud.flag = flag;
		return ud;
	}

	/**
	 * Each row is rendered as name:url:flag, so order and content can be compared as one string.
	 */
	private static List<String> rows(CommonDao dao) {
		List<String> rows = new ArrayList<String>();
		for (UpdateDomain ud : dao.getUpdateList()) {
			rows.add(ud.getName() + ":" + ud.getUrl() + ":" + ud.getFlag());
		}
		return rows;
	}

	@Test
	public void sourcesAreUpdatedByNameAndFlagAndOnlyTheServersAreCleared() {
		CommonDao dao = new CommonDao(app);
		dao.addUpdateInfo(source("a", "u1", "0"));
		// Same name and flag as the first call, so u2 replaces u1 instead of adding a row. The
		// next call differs only in flag and so adds one.
		dao.addUpdateInfo(source("a", "u2", "0"));
		dao.addUpdateInfo(source("a", "u3", "1"));
		assertEquals("[a:u2:0, a:u3:1]", rows(dao).toString());
		dao.delUPdateInfo();
		assertEquals("[a:u3:1]", rows(dao).toString());
	}

	@Test
	public void aVersion1DatabaseIsUpgraded() {
		// Built by hand with the schema and version that CommonDao upgrades from; the file name
		// must match the one CommonDao opens.
		File path = app.getDatabasePath("synchosts.ws");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE updateInfo(fileid integer primary key autoincrement,name text,url text,version text)");
		old.execSQL("insert into updateInfo (name,url,version) values ('old','u','1')");
		old.setVersion(1);
		old.close();

		CommonDao dao = new CommonDao(app);
		assertEquals("[old:u:0]", rows(dao).toString());
		assertEquals(0, dao.getProgramList().size());
		// The IP result table works after the upgrade: one inserted row makes getQueryFlag(0)
		// return 1.
		new IpResultDataHelper(app).insert(new IpResultDomain("127.0.0.1", 0, "1"));
		assertEquals(1, new IpResultDataHelper(app).getQueryFlag(0));
		// The migrated row carries flag "0", so it is cleared along with the server sources.
		dao.delUPdateInfo();
		assertEquals(0, rows(dao).size());
	}
}
