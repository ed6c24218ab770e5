package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

/**
 * Stand-in for the phone's root shell library (not served by any registry): root is given when
 * this process runs as root, and the shell runs commands with sh on this machine.
 */
public class RootTools {

	public static boolean isAccessGiven() {
		return "root".equals(System.getProperty("user.name"));
	}

	public static Shell getShell(boolean root) {
		return new Shell();
	}
}
