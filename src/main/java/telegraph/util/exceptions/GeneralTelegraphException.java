/*
 * Checked and message-only; where an IOException causes it, that exception's text goes into the
 * message.
 */
package telegraph.util.exceptions;

/**
 * A failure the caller is told of and may recover from: a bad config, a page that can't be read.
 */
public class GeneralTelegraphException extends Exception {
	public GeneralTelegraphException(String message) {
		super(message);
	}
}
