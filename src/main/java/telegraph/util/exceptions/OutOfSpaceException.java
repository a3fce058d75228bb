/*
 * Checked; MemRegion throws it when asked for Integer.MAX_VALUE bytes.
 */
package telegraph.util.exceptions;

/**
 * Memory for a region could not be allocated.
 */
public class OutOfSpaceException extends Exception {
	public OutOfSpaceException(String message) {
		super(message);
	}
}
