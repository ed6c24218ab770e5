/*
 * Shared constants for intent flags, mount modes, shell command prefixes, broadcast action
 * strings, preference keys, update URLs and file paths. The class has no methods and every field
 * is static final. TEMP_VALID_HOSTS_PATH is built from CommonUtils.CACHE_PATH when this class is
 * initialised, so it takes whatever value that field holds at that moment.
 */
package net.briterix.client.synchost.common;

import net.briterix.client.synchost.utils.CommonUtils;

/**
 * 定义的全局变量
 */
public class FiledMark {
	
	// 跳转标记
	public static final int INTENT_FLAG_EDITHOSTS = 4096; // 进入编辑Hosts界面
	/**
	 * The two flags are separate powers of two (4096 is 1<<12, 8192 is 1<<13), so their bits never
	 * overlap and each can be tested on its own.
	 */
	public static final int INTENT_FLAG_EDITOTHER = 8192; // 进入编辑其他Hosts界面

	// 挂载标记,磁盘上读写或者只读
	public static final String MOUNT_RO = "ro"; // 只读
	public static final String MOUNT_RW = "rw"; // 读写
	
	// shell命令
	public static final String SHELL_RM = "rm -f"; // 删除文件命令
	/**
	 * These command strings hold only the command and its options, with no trailing space and no
	 * target, so a caller must append a space and the path before running one.
	 */
	public static final String SHELL_CHMMOD_777 = "chmod 777"; // 777权限命令
	public static final String SHELL_CHMMOD_664 = "chmod 664"; // 664权限命令
	public static final String SHELL_CHOWN = "chown 0:0"; // 改变所有者为root


	//广播公共接收
	public static final String BR_TESTIP_UPDATE_UI = "0x00002";
	/**
	 * Receivers match these values as exact strings, so no two of these constants may share a
	 * value or their broadcasts could not be told apart.
	 */
	public static final String BR_RESTORE = "0x00001";
	public static final String BR_RESET = "0x00004";
	public static final String BR_TESTIP_RESULT = "0x00003";
	public static final String BR_APPLY_PROGRAM = "0x00005";
	public static final String SMARTHOST_MOBILE = "";
	
	
	/**首选项*/
	public static final String PREF_NET_VERSION = "netVersion";//网络上版本(最新)
	/**
	 * These values are stored preference keys, so changing one leaves any value saved under the
	 * old key unread.
	 */
	public static final String PREF_NOW_VERSION = "nowVersion";//版本(重启不消失,记录应用版本)
	public static final String PREF_NOW_UPDATE_URL = "nowUpdateUrl";//记录最新的URL地址
	public static final String PREF_NOW_HOSTS_POSITION = "nowHostsPosition";//当前HOSTS选择的位置
	public static final String PREF_NOW_HOSTS_NAME = "nowHostsName";//当前HOSTS选择的名称
	public static final String PREF_NOW_HOSTS_VERSION= "nowHostsVersion";//当前HOSTS版本
	public static final String PREF_NOW_PROGRAM_NAME = "nowProgramName";//当前应用名称
	
	
	
	/**URLS */
	public static final String[] UPDATE_URLS = new String[]{						
										"http://synchost.example/app/synchost",
										"http://mirror.example/synchost"
									};

	
	
	//其他常量
	public static final String SYSTEM_HOSTS_PATH = "/system/etc/hosts";//系统HOSTS地址
	/**
	 * 临时有效HOSTS文件存放位置
	 */
	public static final String TEMP_VALID_HOSTS_PATH = CommonUtils.CACHE_PATH+"/validhosts";
	

}
