/*
 * Carries one ipresult row: the ip, an integer status flag and the response time as text.
 */
package net.briterix.client.synchost.domain;

import android.database.Cursor;

import net.briterix.client.synchost.db.DbManager.IpResultDB;

/**
 * ip扫描结果
 * 
 */
public class IpResultDomain {
	public String ip;// ip地址
	public int flag;//状态
	public String timeOut;// ip响应时间
	
	public IpResultDomain(){
		
	}

	public IpResultDomain(String ip, int flag, String timeOut) {
		this.ip=ip;
		this.flag=flag;
		this.timeOut=timeOut;
	}
	
	public String getIp() {
		return ip;
	}

	public int getFlag() {
		return flag;
	}
	
	public String getTimeOut() {
		return timeOut;
	}
	
	/**
	 * 从游标当前行构造IpResultDomain
	 */
	public static IpResultDomain formatCursor(Cursor cursor){
		IpResultDomain ipResultDomain = null;
		if(cursor != null){
			ipResultDomain = new IpResultDomain();
			// Columns are looked up by name, so the cursor must include ip, flag and timeout and
			// must already be positioned on a row. A null cursor returns null.
			ipResultDomain.ip = cursor.getString(cursor.getColumnIndex(IpResultDB.COLUMN_IP));
			ipResultDomain.flag = cursor.getInt(cursor.getColumnIndex(IpResultDB.COLUMN_FLAG));
			ipResultDomain.timeOut = cursor.getString(cursor.getColumnIndex(IpResultDB.COLUMN_TIMEOUT));
		}
		return ipResultDomain;
	}
}
