/*
 * A checked exception that pairs a failure-kind code with the message and an optional cause;
 * getCode returns the code exactly as given, null included.
 */
package SelroNix;

/**
 * The project's checked exception: a code naming the kind of failure, a message, and the cause
 * when there is one.
 */
public class OAuthCheckedException extends Exception {
	private final String code;

	public OAuthCheckedException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() { return code; }
}
