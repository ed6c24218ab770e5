/*
 * Holds one backup file's name, path and last-modified time in milliseconds, as filled in by
 * CommonUtils.getBackupfiles.
 */
package net.briterix.client.synchost.domain;

/**
 * 备份文件
 */
public class BackupFileDomain {

	public String fileName;
	public String filePath;
	public long time;// 最后修改时间

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getTime() {
		return time;
	}
}
