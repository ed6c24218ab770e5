/*
 * Reads and writes the updateInfo and programInfo tables through DbManager. Every method opens the
 * database, runs its statements and closes it before returning, keeping the handle in the shared
 * sqLiteDatabase field. The add methods are upserts: they select by key, update if a row is found
 * and insert otherwise. The list methods copy each row into a new domain object.
 */
package net.briterix.client.synchost.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.briterix.client.synchost.db.DbManager;
import net.briterix.client.synchost.domain.ProgramInfoDomain;
import net.briterix.client.synchost.domain.UpdateDomain;

/**
 * DAO层上的操作
 */
public class CommonDao {
	
	//数据库管理
    private DbManager dbManager;
	/**
	 * Every method overwrites this field and closes the database before returning, so it holds no
	 * usable handle between calls.
	 */
	private SQLiteDatabase sqLiteDatabase;
    
	public CommonDao(Context context){
		
		this.dbManager = new DbManager(context);
		
	}

	/**
	 * 添加或更新更新信息
	 */
	public void addUpdateInfo(UpdateDomain ud){
		
		//获取可写数据库
		sqLiteDatabase = dbManager.getWritableDatabase();
		
	    // The updateInfo key is name plus flag, so the same name with a different flag is a
	    // separate row.
	    Cursor cursor = sqLiteDatabase.rawQuery("select name from updateInfo where name=? and flag=?", new String[]{ ud.getName(),ud.getFlag() });
		
		//存在即更新
		if(cursor.moveToNext()){
			// This sets url and version on every row matching both name and flag.
			sqLiteDatabase.execSQL("update updateInfo set url=?, version=? where name=? and flag=?", new String[]{ud.getUrl(),ud.getVersion(),ud.getName(),ud.getFlag()});
		//不存在即插入
		}else{
			sqLiteDatabase.execSQL("insert into updateInfo (name,url,version,flag) values (?,?,?,?)", new String[]{ ud.getName(),ud.getUrl(),ud.getVersion(),ud.getFlag() });
		}
        
		// The cursor is closed before the database, because it reads through that connection.
		cursor.close();
		
		//关闭数据库连接
		sqLiteDatabase.close();
		
	}
	
	
	/**
	 * 添加或更新应用信息
	 */
	public void addProgramInfo(ProgramInfoDomain pid){
		
		//获取可写数据库
		sqLiteDatabase = dbManager.getWritableDatabase();
		
	    // The programInfo key is programname alone, so a second add with the same name replaces
	    // the path, file and hash.
	    Cursor cursor = sqLiteDatabase.rawQuery("select programname from programInfo where programname=?", new String[]{ pid.getProgramName() });
		
		//存在即更新
		if(cursor.moveToNext()){
			sqLiteDatabase.execSQL("update programInfo set localpath=?, filename=?, hashcode=? where programname=?", new String[]{pid.getLocalPath(),pid.getFileName(),pid.getHashCode(),pid.getProgramName()});
		//不存在即插入
		}else{
			sqLiteDatabase.execSQL("insert into programInfo (programname,localpath,filename,hashcode) values (?,?,?,?)", new String[]{ pid.getProgramName(),pid.getLocalPath(),pid.getFileName(),pid.getHashCode() });
		}
        
		cursor.close();
		
		//关闭数据库连接
		sqLiteDatabase.close();
		
	}
	
	
	/**
	 * 删除应用信息
	 */
	public void delProgramInfo(ProgramInfoDomain pid){
		
		//获取可写数据库
		sqLiteDatabase = dbManager.getWritableDatabase();
		
	    // This delete must match both localpath and programname, so passing an object whose
	    // localPath differs from the stored value deletes nothing.
	    sqLiteDatabase.execSQL("delete from programInfo where localpath=? and programname=?", new String[]{ pid.getLocalPath(),pid.getProgramName() });
        
		
		//关闭数据库连接
		sqLiteDatabase.close();
		
	}
	
	
	/**
	 * 删除Hosts更新信息
	 */
	public void delHosts(UpdateDomain ud){
		
		//获取可写数据库
		sqLiteDatabase = dbManager.getWritableDatabase();
		
	    sqLiteDatabase.execSQL("delete from updateInfo where name=? and flag=?", new String[]{ ud.getName(),ud.getFlag() });
        
		
		//关闭数据库连接
		sqLiteDatabase.close();
		
	}
	
	public void delUPdateInfo(){
		
		//获取可写数据库
		sqLiteDatabase = dbManager.getWritableDatabase();
		
	    // The flag column has TEXT affinity, so SQLite compares the literal 0 as the text '0'.
	    // Rows with flag '0' are removed, and rows with a NULL flag are kept.
	    sqLiteDatabase.execSQL("delete from updateInfo where flag=0");
        
		
		//关闭数据库连接
		sqLiteDatabase.close();
		
	}
	
	
	/**
	 * Returns an empty list when the table has no rows. Because the query has no ORDER BY, the row
	 * order is not fixed.
	 */
	public  List<UpdateDomain>  getUpdateList(){
		
		//初始化集合
		List<UpdateDomain> list = new ArrayList<UpdateDomain>();
		
		//读取数据库
		sqLiteDatabase = dbManager.getWritableDatabase();
		
		Cursor cursor = sqLiteDatabase.rawQuery("select name,url,version,flag from updateInfo ",null);
		
		while(cursor.moveToNext()){
		
		// The column indexes 0 to 3 follow the select order name, url, version, flag, so
		// reordering the select means changing these reads too.
		UpdateDomain ud = new UpdateDomain();
			ud.name = cursor.getString(0);
			ud.url = cursor.getString(1);
			ud.version = cursor.getString(2);
			ud.flag = cursor.getString(3);
			list.add(ud);
		}
		
		//数据库关闭
		cursor.close();
		sqLiteDatabase.close();
		
		
		return list;
	}


    /**
     * 返回应用列表数据
     */
	public  List<ProgramInfoDomain>  getProgramList(){
		
		//初始化集合
		List<ProgramInfoDomain> list = new ArrayList<ProgramInfoDomain>();
		
		//读取数据库
		sqLiteDatabase = dbManager.getReadableDatabase();
		
		Cursor cursor = sqLiteDatabase.rawQuery("select programname,localpath,filename,hashcode from programInfo",null);
		
		while(cursor.moveToNext()){
		
			// Indexes follow the select order programname, localpath, filename, hashcode.
			ProgramInfoDomain pid = new ProgramInfoDomain();
			pid.programName = cursor.getString(0);
			pid.localPath = cursor.getString(1);
			pid.fileName = cursor.getString(2);
			pid.hashCode = cursor.getString(3);
			list.add(pid);
		}
		
		//数据库关闭
		cursor.close();
		sqLiteDatabase.close();
		
		
		return list;
	}
}
