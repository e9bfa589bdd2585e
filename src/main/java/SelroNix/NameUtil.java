/*
 * Case-insensitive name equality: two nulls match, but null never matches a string.
 */
package SelroNix;

/**
 * Names of tables, columns and functions compare ignoring case.
 */
class NameUtil {
	public static boolean namesEqual(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
