/*
 * Regex first-match search and a null-or-empty test.
 */
package com.mellania.androidPlus.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtil {

	/**
	 * The first match of the pattern in the input, or null when there is none.
	 */
	public static String findString(String regex, String input) {
		// Compiled on every call; an empty match, such as a* against b, returns an empty string.
		Matcher matcher = Pattern.compile(regex).matcher(input);
		return matcher.find() ? matcher.group() : null;
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
