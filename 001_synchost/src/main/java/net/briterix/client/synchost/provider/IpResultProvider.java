/*
 * Exposes the IP result table of DbManager through a content provider. Every query, insert, update
 * and delete goes to IpResultDB.TABLE, whatever path the URI carries. Each write notifies
 * observers of the URI it was given. Cursors returned by query watch their URI, so they learn of
 * later writes made to that same URI.
 */
package net.briterix.client.synchost.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import net.briterix.client.synchost.db.DbManager;
import net.briterix.client.synchost.db.DbManager.IpResultDB;

/**
 * ip扫描结果的ContentProvider
 */
public class IpResultProvider extends ContentProvider {

	public static final String AUTHORITY = "net.briterix.client.synchost.provider";
	public static final Uri IP_RESULT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + IpResultDB.TABLE);
	public static final Object lock = new Object();

	/**
	 * Set in onCreate and shared statically through getDbManager, so it stays null until the
	 * platform has created this provider.
	 */
	private static DbManager dbManager;

	public static DbManager getDbManager() {
		return dbManager;
	}

	@Override
	public boolean onCreate() {
		dbManager = new DbManager(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI sets only the notification target. Projection, selection and order come from the
		// caller, with no grouping or having clause.
		Cursor cursor = dbManager.getReadableDatabase().query(IpResultDB.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbManager.getWritableDatabase().insert(IpResultDB.TABLE, null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row id from SQLite is appended to the caller's URI.
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbManager.getWritableDatabase().update(IpResultDB.TABLE, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbManager.getWritableDatabase().delete(IpResultDB.TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The type is a directory type for every URI, since only the one table is served.
		return "vnd.android.cursor.dir/" + IpResultDB.TABLE;
	}
}
