/*
 * Checks seedx against known key, plaintext and ciphertext blocks. Also checks that decrypt undoes
 * encrypt in place and leaves a partial tail block alone.
 */
package kr.co.elviren.pos;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class seedxTest {
	private static byte[] hex(String s) {
		// The leading "1" keeps leading zero bytes. For example, 32 zero digits give 17 bytes,
		// 0x01 then 16 zeros, and the copy drops the 0x01. Only a 32-digit input yields exactly
		// its 16 bytes.
		return Arrays.copyOfRange(new BigInteger("1" + s.replace(" ", ""), 16).toByteArray(), 1, 17);
	}

	private static byte[] encrypt(String key, String plain) {
		int[] rk = new int[32];
		seedx.SeedEncRoundKey(rk, hex(key));
		byte[] b = hex(plain);
		// Encrypts the one block in place, with in and out the same array.
		seedx.encrypt(b, b, 16, rk);
		return b;
	}

	// RFC 4269 Appendix B
	@Test
	void knownAnswers() {
		assertArrayEquals(hex("5EBAC6E0054E166819AFF1CC6D346CDB"),
				encrypt("00000000000000000000000000000000", "00CF3BA3E3CC6CC2887CA4115725F521"));
		assertArrayEquals(hex("C11F22F20140505084483597E4370F43"),
				encrypt("00CF3BA3E3CC6CC2887CA4115725F521", "00000000000000000000000000000000"));
	}

	@Test
	void decryptUndoesEncryptInPlaceAndLeavesTail() {
		int[] rk = new int[32];
		seedx.SeedEncRoundKey(rk, "0123456789abcdef".getBytes());
		// 45 bytes: two whole blocks and a 13-byte tail.
		byte[] plain = new byte[45];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) i;
		byte[] b = plain.clone();
		seedx.encrypt(b, b, b.length, rk);
		assertFalse(Arrays.equals(Arrays.copyOf(plain, 32), Arrays.copyOf(b, 32)));
		assertArrayEquals(Arrays.copyOfRange(plain, 32, 45), Arrays.copyOfRange(b, 32, 45));
		seedx.decrypt(b, b, b.length, rk);
		assertArrayEquals(plain, b);
	}
}
