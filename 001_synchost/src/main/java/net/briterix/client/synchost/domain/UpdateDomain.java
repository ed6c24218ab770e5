package net.briterix.client.synchost.domain;

/**
 * Hosts更新源
 */
public class UpdateDomain {

	public String name;
	public String url;
	public String version;
	/**
	 * "0" for a source from the server, "1" for a custom network source, "2" for a local file.
	 */
	public String flag = "0";

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion() {
		return version;
	}

	public String getFlag() {
		return flag;
	}
}
