package arc.utils;

import java.security.SecureRandom;

/**
 * Random identifiers.
 */
public class RandomId {

	private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String DIGITS = "0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns between minLen and maxLen (inclusive) random letters, and digits too when digits is
	 * set.
	 */
	public static char[] generateCharacters(int minLen, int maxLen, boolean digits) {
		String chars = digits ? LETTERS + DIGITS : LETTERS;
		char[] cs = new char[minLen + RANDOM.nextInt(maxLen - minLen + 1)];
		for (int i = 0; i < cs.length; i++) {
			cs[i] = chars.charAt(RANDOM.nextInt(chars.length()));
		}
		return cs;
	}

}
