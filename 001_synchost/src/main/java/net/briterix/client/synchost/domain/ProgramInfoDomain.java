/*
 * Carries one programInfo row. CommonDao fills the public fields when reading and uses the getters
 * when writing.
 */
package net.briterix.client.synchost.domain;

/**
 * 应用信息
 */
public class ProgramInfoDomain {
	
	
	public String programName;
	public String fileName;
	public String localPath;
	public String hashCode;
	
	public String getProgramName() {
		return programName;
	}
    
	public String getLocalPath() {
		return localPath;
	}
	
	public String getFileName() {
		return fileName;
	}
	public String getHashCode() {
		return hashCode;
	}
	

}
