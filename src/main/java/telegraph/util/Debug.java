/*
 * warn and error add a Warning: or Error: prefix. Each call writes to whatever System.out or
 * System.err is at that moment, so redirecting those captures it.
 */
package telegraph.util;

/**
 * Program output: print and println to standard output, warn and error to standard error.
 */
public class Debug {
	public static void print(Object o) {
		System.out.print(o);
	}

	public static void println(Object o) {
		System.out.println(o);
	}

	public static void warn(String message) {
		System.err.println("Warning: " + message);
	}

	public static void error(String message) {
		System.err.println("Error: " + message);
	}
}
