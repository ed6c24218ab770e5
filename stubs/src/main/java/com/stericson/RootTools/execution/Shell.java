package com.stericson.RootTools.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the phone's root shell: runs each line of a command with "sh -c" on this machine,
 * in order, before add returns.
 */
public class Shell {

	public Command add(Command command) throws IOException {
		int exitcode = 0;
		for (String line : command.command) {
			Process process = new ProcessBuilder("sh", "-c", line).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String out; (out = reader.readLine()) != null;) {
				command.commandOutput(command.id, out);
			}
			try {
				exitcode = process.waitFor();
			} catch (InterruptedException e) {
				command.commandTerminated(command.id, e.toString());
				return command;
			}
		}
		command.commandCompleted(command.id, exitcode);
		return command;
	}
}
