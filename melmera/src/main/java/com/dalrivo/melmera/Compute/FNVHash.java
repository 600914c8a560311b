package com.dalrivo.melmera.Compute;

/**
 * 64-bit FNV-1a hash.
 * <p>
 * {@link #nextHash64(long, int)} feeds a value as the 8 little-endian bytes of a long, the way
 * {@link clHash} lays out tag ids for {@link #hash64(byte[])}, so that chaining ids one by one
 * from {@link #init64()} gives the same hash as hashing their bytes at once.
 */
public class FNVHash {

	private static final long OFFSET_BASIS_64 = 0xcbf29ce484222325L;
	private static final long PRIME_64 = 0x100000001b3L;

	private FNVHash() {
	}

	/**
	 * @return the initial value of a 64-bit hash
	 */
	public static long init64() {
		return OFFSET_BASIS_64;
	}

	/**
	 * @param h the hash so far
	 * @param v the value to add, taken as a long
	 * @return the hash of h followed by the 8 bytes of v
	 */
	public static long nextHash64(long h, int v) {
		long x = v;
		for (int i = 0; i < Long.BYTES; i++) {
			// x is the sign-extended int, so a negative value feeds 0xff in the upper four bytes,
			// e.g. -1 feeds eight 0xff bytes.
			h ^= x & 0xff;
			// The multiply wraps modulo 2^64, as FNV requires.
			h *= PRIME_64;
			x >>= Byte.SIZE;
		}
		return h;
	}

	/**
	 * @param data the bytes to hash
	 * @return the 64-bit FNV-1a hash of data
	 */
	public static long hash64(byte[] data) {
		long h = init64();
		for (byte b : data) {
			// The mask stops negative bytes from being sign-extended into the hash.
			h ^= b & 0xff;
			h *= PRIME_64;
		}
		return h;
	}
}
