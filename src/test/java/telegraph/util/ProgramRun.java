/*
 * Builds the command from this JVM's java binary, its class path and the program's class name. The
 * constructor blocks until the program ends and keeps its exit status and output.
 */
package telegraph.util;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Runs a program's main in a JVM of its own, on the tests' class path, as its users start it.
 */
public class ProgramRun {
	public final int status;
	public final String output;

	public ProgramRun(Class<?> program, String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = program.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reading to the end before waitFor keeps a program that prints a lot from stalling on a
		// full pipe.
		output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		status = process.waitFor();
	}
}
