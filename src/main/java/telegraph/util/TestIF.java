package telegraph.util;

/**
 * One test that TestHarness runs.
 */
public interface TestIF {
	/**
	 * Returns true when the test passed.
	 */
	public boolean runTest();
}
