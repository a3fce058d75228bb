/*
 * Carries only a message, with no cause; methods throw it without declaring it.
 */
package telegraph.util.exceptions;

/**
 * An error the caller is not expected to recover from; unchecked.
 */
public class FatalTelegraphException extends RuntimeException {
	public FatalTelegraphException(String message) {
		super(message);
	}
}
