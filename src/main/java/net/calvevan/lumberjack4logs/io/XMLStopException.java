/*
 * Unchecked exception whose four constructors only forward an optional message and cause to
 * RuntimeException.
 */
package net.calvevan.lumberjack4logs.io;

public class XMLStopException extends RuntimeException {

	private static final long serialVersionUID = 5083313471756772853L;

	public XMLStopException() {
	}

	public XMLStopException(String message) {
		super(message);
	}

	public XMLStopException(Throwable cause) {
		super(cause);
	}

	public XMLStopException(String message, Throwable cause) {
		super(message, cause);
	}
}
