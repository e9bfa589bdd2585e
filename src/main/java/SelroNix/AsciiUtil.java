package SelroNix;

/**
 * Text helpers that fold case for the ASCII letters A to Z alone.
 */
class AsciiUtil {
	public static boolean equalsIgnoreCase(String a, String b) {
		if (a == null || b == null) return a == b;
		if (a.length() != b.length()) return false;
		for (int i = 0; i < a.length(); i++) {
			if (toLower(a.charAt(i)) != toLower(b.charAt(i))) return false;
		}
		return true;
	}

	private static char toLower(char c) {
		return (c >= 'A' && c <= 'Z') ? (char)(c + ('a' - 'A')) : c;
	}
}
