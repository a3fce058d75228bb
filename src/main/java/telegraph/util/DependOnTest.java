/*
 * Reads results TestHarness already stored, so the named test must be registered to run first; a
 * test not yet run counts as failed.
 */
package telegraph.util;

/**
 * Passes exactly when test testNumber of index has run and passed.
 */
public class DependOnTest implements TestIF {

	public boolean runTest() {
		return( TestHarness.passed(mIndex, mTestNumber) );
	}

	public DependOnTest(int index, int testNumber) {
		mIndex = index;
		mTestNumber = testNumber;
	}

	protected int mIndex;
	protected int mTestNumber;
}
