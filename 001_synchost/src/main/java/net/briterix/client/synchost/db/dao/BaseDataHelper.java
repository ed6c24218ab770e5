/*
 * Base for helpers that reach one table through the ContentResolver. A subclass supplies the
 * content URI, and insert and update always target that URI through the stored context.
 */
package net.briterix.client.synchost.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * 通过ContentResolver访问数据
 */
public abstract class BaseDataHelper {

	private Context mContext;

	public BaseDataHelper(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	protected abstract Uri getContentUri();

	public Uri insert(ContentValues values) {
		return mContext.getContentResolver().insert(getContentUri(), values);
	}

	public int update(ContentValues values, String where, String[] whereArgs) {
		return mContext.getContentResolver().update(getContentUri(), values, where, whereArgs);
	}

	/**
	 * Unlike insert and update, query takes its URI from the caller rather than from
	 * getContentUri.
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
