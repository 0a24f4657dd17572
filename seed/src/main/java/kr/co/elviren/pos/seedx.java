/*
 * Builds the S-boxes S1 and S2 once at class load from GF(2^8) arithmetic, and G turns them into
 * the 32-bit round function. A caller first fills a 32-int array with SeedEncRoundKey, then passes
 * it to encrypt or decrypt. Both share one Feistel routine; decryption only runs the round keys
 * backwards.
 */
package kr.co.elviren.pos;

//---------------------------------------------------------------------
// SEED 블록 암호 (RFC 4269) : 16바이트 키, 16바이트 블록, 16 라운드
// 블록마다 따로 암복호화 (ECB), 16바이트가 안 되는 끝부분은 그대로 둔다
//---------------------------------------------------------------------
public class seedx {
	/**
	 * Filled by the static block before any method can use them; each entry is one byte, 0..255.
	 */
	private static final int[] S1 = new int[256];
	private static final int[] S2 = new int[256];

	// S1(x) = A1 * x^247 ^ 169, S2(x) = A2 * x^251 ^ 56, GF(2^8) 다항식 x^8+x^6+x^5+x+1
	// A1, A2 는 행렬의 열 A * (1 << j), j = 0..7
	static {
		int[] a1 = { 0x2c, 0xd0, 0x69, 0xc2, 0x41, 0x44, 0x58, 0xe2 };
		int[] a2 = { 0xd0, 0x2a, 0xe1, 0x2c, 0x21, 0x30, 0xa2, 0x6c };
		for (int x = 0; x < 256; x++) {
			S1[x] = affine(a1, power(x, 247)) ^ 169;
			S2[x] = affine(a2, power(x, 251)) ^ 56;
		}
	}

	/**
	 * Carry-less multiplication: for each set bit of b it XORs in a, and it doubles a, reducing by
	 * 0x163 once bit 8 is set. Example: mul(0x80, 2) shifts a to 0x100, reduces it to 0x63 and
	 * returns 0x63.
	 */
	private static int mul(int a, int b) {
		int p = 0;
		for (; b != 0; b >>= 1) {
			if ((b & 1) != 0)
				p ^= a;
			a <<= 1;
			if ((a & 0x100) != 0)
				a ^= 0x163;
		}
		return p;
	}

	private static int power(int x, int e) {
		// Repeated multiplication, e steps from 1, so power(0, e) is 0 for e > 0: S1[0] is
		// therefore 169 and S2[0] is 56.
		int r = 1;
		for (int i = 0; i < e; i++)
			r = mul(r, x);
		return r;
	}

	private static int affine(int[] cols, int v) {
		// XORs together the columns picked by the set bits of v, a matrix-vector product over
		// GF(2).
		int r = 0;
		for (int j = 0; j < 8; j++)
			if ((v >> j & 1) != 0)
				r ^= cols[j];
		return r;
	}

	private static int G(int y) {
		// Byte 0 is the least significant; bytes 0 and 2 go through S1, bytes 1 and 3 through S2.
		int y0 = S1[y & 0xff], y1 = S2[(y >>> 8) & 0xff], y2 = S1[(y >>> 16) & 0xff], y3 = S2[y >>> 24];
		// Each mask clears one 2-bit field, and each row uses all four masks, so every 2-bit field
		// of an output byte comes from exactly three of the four S-box outputs.
		int z0 = (y0 & 0xfc) ^ (y1 & 0xf3) ^ (y2 & 0xcf) ^ (y3 & 0x3f);
		int z1 = (y0 & 0xf3) ^ (y1 & 0xcf) ^ (y2 & 0x3f) ^ (y3 & 0xfc);
		int z2 = (y0 & 0xcf) ^ (y1 & 0x3f) ^ (y2 & 0xfc) ^ (y3 & 0xf3);
		int z3 = (y0 & 0x3f) ^ (y1 & 0xfc) ^ (y2 & 0xf3) ^ (y3 & 0xcf);
		return (z3 << 24) | (z2 << 16) | (z1 << 8) | z0;
	}

	private static int word(byte[] b, int off) {
		// Big-endian: b[off] becomes the top byte, and put writes the same order back.
		return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
	}

	private static void put(byte[] b, int off, int w) {
		b[off] = (byte) (w >>> 24);
		b[off + 1] = (byte) (w >>> 16);
		b[off + 2] = (byte) (w >>> 8);
		b[off + 3] = (byte) w;
	}

	//---------------------------------------------------------------------
	// 라운드키 생성 : pdwRoundKey[32] <- 16바이트 사용자 키
	//---------------------------------------------------------------------
	public static void SeedEncRoundKey(int[] pdwRoundKey, byte[] pbUserKey) {
		int k0 = word(pbUserKey, 0), k1 = word(pbUserKey, 4), k2 = word(pbUserKey, 8), k3 = word(pbUserKey, 12);
		for (int i = 0; i < 16; i++) {
			// Rotated left by i, so each round gets its own constant.
			int kc = Integer.rotateLeft(0x9e3779b9, i);
			// Sums wrap modulo 2^32. The halves rotate only after both words of round i are taken,
			// so round 0 uses the key as given.
			pdwRoundKey[2 * i] = G(k0 + k2 - kc);
			pdwRoundKey[2 * i + 1] = G(k1 - k3 + kc);
			int t;
			if (i % 2 == 0) { // Key0||Key1 을 오른쪽으로 8비트 회전
				t = k0;
				k0 = k0 >>> 8 | k1 << 24;
				k1 = k1 >>> 8 | t << 24;
			} else { // Key2||Key3 을 왼쪽으로 8비트 회전
				t = k2;
				k2 = k2 << 8 | k3 >>> 24;
				k3 = k3 << 8 | t >>> 24;
			}
		}
	}

	public static void encrypt(byte[] in, byte[] out, int len, int[] pdwRoundKey) {
		// Only whole blocks up to len are touched: with len 45, two blocks change and bytes 32..44
		// stay as they are. If out is another array, its tail is not written.
		for (int off = 0; off + 16 <= len; off += 16)
			block(in, out, off, pdwRoundKey, false);
	}

	public static void decrypt(byte[] in, byte[] out, int len, int[] pdwRoundKey) {
		for (int off = 0; off + 16 <= len; off += 16)
			block(in, out, off, pdwRoundKey, true);
	}

	/**
	 * in and out may be the same array, because all four words are read before any is written.
	 */
	private static void block(byte[] in, byte[] out, int off, int[] rk, boolean decrypt) {
		int l0 = word(in, off), l1 = word(in, off + 4), r0 = word(in, off + 8), r1 = word(in, off + 12);
		for (int i = 0; i < 16; i++) {
			// Decryption runs the same rounds with the round keys from 15 down to 0.
			int k = decrypt ? 15 - i : i;
			int c = r0 ^ rk[2 * k], d = r1 ^ rk[2 * k + 1];
			// F's result is only XORed into the left half, so reversing the key order undoes a
			// round without inverting G or the wrapping additions.
			int t1 = G(c ^ d);
			int t2 = G(t1 + c);
			int f1 = G(t2 + t1);
			int f0 = f1 + t2;
			c = l0 ^ f0;
			d = l1 ^ f1;
			l0 = r0;
			l1 = r1;
			r0 = c;
			r1 = d;
		}
		// 마지막 라운드는 좌우를 바꾸지 않는다
		put(out, off, r0);
		put(out, off + 4, r1);
		put(out, off + 8, l0);
		put(out, off + 12, l1);
	}
}
