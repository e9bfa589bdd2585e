/*
 * Gathers small string helpers that treat null input as a normal case instead of failing.
 */
package SelroNix;

/**
 * Null-safe text helpers.
 */
class StringUtil {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Gives def where s is null or empty.
	 */
	public static String valueOrDefault(String s, String def) {
		return isNullOrEmpty(s) ? def : s;
	}

	public static boolean contains(String s, String part) {
		// False when either argument is null.
		return s != null && part != null && s.contains(part);
	}

	public static int parseInt(String s, int fallback) {
		try {
			// Leading and trailing spaces are removed, so " 42 " gives 42. Null or non-numeric
			// text gives the fallback, because both NullPointerException and NumberFormatException
			// are RuntimeExceptions.
			return Integer.parseInt(s.trim());
		}
		catch (RuntimeException e) {
			return fallback;
		}
	}

	/**
	 * The exception's class and message, for texts shown to a caller.
	 */
	public static String describe(Throwable e) {
		String message = e.getMessage();
		return e.getClass().getSimpleName() + (isNullOrEmpty(message) ? "" : ": " + message);
	}

	/**
	 * The certificate store type of the given name, for OAuthRequest.setCertificateStoreType.
	 */
	public static OAuthRequest.CertificateStoreType toStoreType(String name) {
		// The name is upper-cased, so "pfxblob" gives PFXBLOB. An unknown name throws
		// IllegalArgumentException, from valueOf.
		return OAuthRequest.CertificateStoreType.valueOf(name.toUpperCase());
	}
}
