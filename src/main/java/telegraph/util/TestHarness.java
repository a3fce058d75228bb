/*
 * mResults keeps one Boolean per test already run, beside mTests, so the size of an index's result
 * list marks how far that index has run. runTests resumes there, and passed reads the same list.
 * DependOnTest calls passed from inside runTests on the same thread, which the reentrant class
 * lock allows.
 */
package telegraph.util;

import java.util.Vector;

/**
 * Self-test harness. Each class registers its tests under an index of its own; run as a program,
 * the harness registers the classes named on the command line and runs all their tests in order.
 */
public class TestHarness {

	/**
	 * main raises i after each class registers, so if registerTests leaves i alone, classes get 0,
	 * 1, 2 in command-line order.
	 */
	public static class MutableInt {
		public int i;
	}

	/**
	 * Adds test at the end of index's list.
	 */
	public static synchronized void appendTest(int index, TestIF test) {
		// Both lists grow together, so appending to index 2 first leaves empty lists at 0 and 1.
		while (mTests.size() <= index) {
			mTests.addElement(new Vector<TestIF>());
			mResults.addElement(new Vector<Boolean>());
		}
		mTests.elementAt(index).addElement(test);
	}

	/**
	 * True when test testNumber of index has run and passed.
	 */
	public static synchronized boolean passed(int index, int testNumber) {
		return( index < mResults.size() && testNumber < mResults.elementAt(index).size()
				&& mResults.elementAt(index).elementAt(testNumber) );
	}

	/**
	 * Runs each registered test not yet run, prints a line for each and a closing count, and
	 * returns the number that failed. A test that throws has failed.
	 */
	public static synchronized int runTests() {
		int passedCount = 0, failedCount = 0;
		for (int index = 0; index < mTests.size(); index++) {
			Vector<TestIF> tests = mTests.elementAt(index);
			Vector<Boolean> results = mResults.elementAt(index);
			// Starts after the last stored result, so a second call runs only the tests appended
			// since the first.
			for (int number = results.size(); number < tests.size(); number++) {
				TestIF test = tests.elementAt(number);
				boolean ok;
				try {
					ok = test.runTest();
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}
				results.addElement(ok);
				if (ok) {
					passedCount++;
				} else {
					failedCount++;
				}
				System.out.println(index + "." + number + " " + test.getClass().getName()
						+ ": " + (ok ? "passed" : "failed"));
			}
		}
		System.out.println(passedCount + " passed, " + failedCount + " failed");
		return(failedCount);
	}

	/**
	 * Hands each named class the next index and calls its static registerTests(MutableInt), then
	 * runs the tests; exits 1 when any failed.
	 */
	public static void main(String[] classNames) throws Exception {
		MutableInt index = new MutableInt();
		for (String name : classNames) {
			// registerTests must be public and static, since it is invoked with no instance; a
			// missing class or method throws out of main.
			Class.forName(name).getMethod("registerTests", MutableInt.class).invoke(null, index);
			index.i++;
		}
		if (runTests() > 0) {
			System.exit(1);
		}
	}

	private static Vector<Vector<TestIF>> mTests = new Vector<Vector<TestIF>>();
	private static Vector<Vector<Boolean>> mResults = new Vector<Vector<Boolean>>();
}
