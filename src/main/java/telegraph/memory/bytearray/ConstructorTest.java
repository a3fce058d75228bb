/*
 * Passes when three things hold. MemRegion(16) allocates 16 bytes at offset 0, MemRegion(0)
 * allocates no array, and MemRegion(array, 8, 4) takes size then offset and keeps the very array
 * passed in.
 */
package telegraph.memory.bytearray;

import telegraph.util.TestIF;
import telegraph.util.exceptions.OutOfSpaceException;

/**
 * Checks MemRegion's public constructors on regions it makes.
 */
class ConstructorTest implements TestIF {

	public boolean runTest() {
		try {
			MemRegion sized = new MemRegion(16);
			MemRegion empty = new MemRegion(0);
			byte[] array = new byte[32];
			MemRegion given = new MemRegion(array, 8, 4);
			return( sized.getSize() == 16 && sized.getOffset() == 0 && sized.getRegion().length == 16
					&& empty.getSize() == 0 && empty.getRegion() == null
					&& given.getRegion() == array && given.getSize() == 8 && given.getOffset() == 4 );
		} catch (OutOfSpaceException e) {
			// An allocation failure fails the test instead of reaching the harness.
			e.printStackTrace();
			return(false);
		}
	}
}
