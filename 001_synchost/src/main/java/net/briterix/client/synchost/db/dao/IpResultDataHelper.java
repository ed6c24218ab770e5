/*
 * Reads and writes the ipresult table through IpResultProvider's content URI, using BaseDataHelper
 * for insert, update and query. Each method here that touches the table, except getCursorLoader,
 * holds IpResultProvider.lock so it cannot interleave with other code holding that lock. deleteAll
 * writes straight through the provider's DbManager rather than the URI, so it sends the change
 * notification itself. getCursorLoader hands observers the rows in _id order.
 */
package net.briterix.client.synchost.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import net.briterix.client.synchost.db.DbManager.IpResultDB;
import net.briterix.client.synchost.domain.IpResultDomain;
import net.briterix.client.synchost.provider.IpResultProvider;

/**
 * ip扫描结果DataHelper
 *
 */
public class IpResultDataHelper extends BaseDataHelper {
	public IpResultDataHelper(Context context) {
		super(context);
	}

	@Override
	protected Uri getContentUri() {
		return IpResultProvider.IP_RESULT_CONTENT_URI;
	}
	
	/**
	 * _id is left out, so the database assigns it on insert.
	 */
	private ContentValues getContentValues(IpResultDomain ipDomain){
		ContentValues cv = new ContentValues();
		cv.put(IpResultDB.COLUMN_IP, ipDomain.getIp());
		cv.put(IpResultDB.COLUMN_FLAG, ipDomain.getFlag());
		cv.put(IpResultDB.COLUMN_TIMEOUT, ipDomain.getTimeOut());
		return cv;
	}
	
	/**
	 * 清除ip扫描结果表数据
	 */
	public int deleteAll(){
		synchronized (IpResultProvider.lock) {
	    	int result = IpResultProvider.getDbManager().getWritableDatabase().delete(IpResultDB.TABLE, null, null);
	    	// The delete bypasses the content URI, so this call is what makes loaders watching
	    	// that URI reload.
	    	getContext().getContentResolver().notifyChange(getContentUri(), null);
	    	return result;
		}
	}
	
	/**
	 * 插入数据到数据库
	 */
	public void insert(IpResultDomain ipResultDomain){
		synchronized (IpResultProvider.lock) {
			super.insert(getContentValues(ipResultDomain));
		}
	}
	
	/**
	 * 按ip更新扫描结果状态
	 */
	public void update(IpResultDomain ipResultDomain){
		synchronized (IpResultProvider.lock) {
			System.out.println("执行更新:"+ipResultDomain.getFlag());
			// Rows are matched by ip, so every row with that ip gets all three columns
			// overwritten. The call returns 0 when no row has that ip, and then nothing is
			// inserted.
			int row=super.update(getContentValues(ipResultDomain), IpResultDB.COLUMN_IP+"=?", new String[]{ipResultDomain.getIp()});
			System.out.println("row:"+row);
		}
	}
	
	/**
	 * 返回ip扫描结果
	 */
	public CursorLoader getCursorLoader() {
		// Sorting by the autoincrement _id returns rows in insertion order.
		return new CursorLoader(getContext(), getContentUri(), null, null, null, IpResultDB.COLUMN_ID + " asc");
	}
	
	/**
	 * 获取指定flag的记录条数
	 */
	public int getQueryFlag(int flag){
		synchronized (IpResultProvider.lock) {
			// The flag is passed as a string argument. The cursor is closed before returning, so
			// only the count leaves this method.
			Cursor cursor = query(getContentUri(), null, IpResultDB.COLUMN_FLAG+"=?", new String[]{String.valueOf(flag)}, null);
			int count = cursor.getCount();
			cursor.close();
			return count;
		}
	}
	
}
