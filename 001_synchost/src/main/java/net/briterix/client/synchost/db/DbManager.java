/*
 * Defines the SQLite schema through SQLiteOpenHelper for three tables: updateInfo, programInfo and
 * ipresult. A fresh install runs onCreate, which builds all three at once. An existing database at
 * a lower version runs onUpgrade, where each step runs if the old version is below its gate.
 * IpResultDB supplies the ipresult table and column names to other classes.
 */
package net.briterix.client.synchost.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager extends SQLiteOpenHelper {
    
	//常量
	private static final String DB_NAME = "synchosts.ws";//数据库名称
	/**
	 * Raising this number makes existing databases run onUpgrade, so each schema change needs both
	 * an onCreate statement and a matching upgrade step, or new and upgraded installs end up with
	 * different schemas.
	 */
	private static final int DB_VERSION = 4;//数据库版本号
	
	//ip扫描结果表
	public class IpResultDB{
		public static final String TABLE = "ipresult";
		public static final String COLUMN_ID ="_id";
		public static final String COLUMN_IP = "ip";
		public static final String COLUMN_FLAG = "flag";
		public static final String COLUMN_TIMEOUT="timeout";
	}
	
	//定义构造方法
	public DbManager(Context context) {
		//父类构造方法
		
		super(context, DB_NAME, null, DB_VERSION);
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建表
		db.execSQL("CREATE TABLE IF NOT EXISTS updateInfo(fileid integer primary key autoincrement,name text,url text,version text,flag text)");
		//创建应用信息表
		db.execSQL("CREATE TABLE IF NOT EXISTS programInfo(fileid integer primary key autoincrement,programname text,localpath text,filename text,hashcode text )");
		// This statement must stay identical to the version-4 upgrade step so that new and
		// upgraded databases get the same ipresult table.
		db.execSQL("CREATE TABLE IF NOT EXISTS ipresult(_id integer primary key autoincrement,ip text,flag int,timeout text )");
	}

	//在升级版本时,DBHelper会通过version来判断是否需要升级
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		//逐级进行更新
		if(oldVersion < 2){
			db.execSQL("CREATE TABLE IF NOT EXISTS programInfo(fileid integer primary key autoincrement,programname text,localpath text,filename text,hashcode text )");
		}
		//新加flag操作
		if (oldVersion < 3){
			// The default fills the flag column of rows that already exist, so updateInfo rows
			// from before version 3 read "0".
			String sql = "ALTER TABLE updateInfo ADD COLUMN flag VARCHAR default '0'";   
			db.execSQL(sql);
		}
		// The gates are separate ifs rather than else-ifs, so they cascade: a version-2 database
		// runs both the <3 and the <4 steps, in that order.
		if (oldVersion < 4){
			db.execSQL("CREATE TABLE IF NOT EXISTS ipresult(_id integer primary key autoincrement,ip text,flag int,timeout text )");
		}
	}
}
