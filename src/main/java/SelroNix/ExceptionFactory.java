package SelroNix;

/**
 * Builds the project's checked exceptions.
 */
class ExceptionFactory {
	public static OAuthCheckedException create(String code, String message) {
		return new OAuthCheckedException(code, message, null);
	}

	public static OAuthCheckedException create(String code, String message, Throwable inner) {
		return new OAuthCheckedException(code, message, inner);
	}
}
