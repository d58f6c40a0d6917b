/*
 * Obscures strings by XOR-ing each char with a repeating key and wrapping the result in Base64.
 * decrypt undoes encrypt because XOR-ing with the same key twice restores each char.
 */
package checkout.app;

import android.util.Base64;

import javax.annotation.Nonnull;

public final class Encryption {

	@Nonnull
	public static String decrypt(@Nonnull String s, @Nonnull String key) {
		return xor(new String(Base64.decode(s, Base64.DEFAULT)), key);
	}
	
	@Nonnull
	static String encrypt(@Nonnull String s, @Nonnull String key) {
		return new String(Base64.encode(xor(s, key).getBytes(), Base64.DEFAULT));
	}

	@Nonnull
	private static String xor(@Nonnull String s, @Nonnull String key) {
		final char[] chars = s.toCharArray();
		final int charsLength = chars.length;
		final char[] keys = key.toCharArray();
		final int keysLength = keys.length;

		final char[] result = new char[charsLength];

		int keyCharIndex = 0;
		for (int i = 0; i < charsLength; i++) {
			final char aChar = chars[i];
			final char keyChar = keys[keyCharIndex];
			result[i] = (char) (aChar ^ keyChar);

			// The key index wraps to 0 after the last key char, so with a 3-char key, chars 0 to 4
			// use key positions 0, 1, 2, 0, 1.
			keyCharIndex++;
			if (keyCharIndex >= keysLength) {
				keyCharIndex = 0;
			}
		}

		return new String(result);
	}
}
