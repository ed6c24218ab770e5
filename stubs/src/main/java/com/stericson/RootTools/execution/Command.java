package com.stericson.RootTools.execution;

/**
 * Stand-in for the root shell library's command: an id, the lines to run, and the callbacks the
 * shell calls for each output line and at the end.
 */
public abstract class Command {

	final int id;
	final String[] command;

	public Command(int id, String... command) {
		this.id = id;
		this.command = command;
	}

	public abstract void commandOutput(int id, String line);

	public abstract void commandTerminated(int id, String reason);

	public abstract void commandCompleted(int id, int exitcode);
}
