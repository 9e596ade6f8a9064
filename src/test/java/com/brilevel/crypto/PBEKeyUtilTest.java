/*
 * Checks that PBEKeyUtil wraps a 64-byte key under a passphrase, that unwrapping with the same
 * passphrase returns 64 and the same bytes, and that unwrapping with a passphrase that differs in
 * its last character returns -1.
 */
package com.brilevel.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class PBEKeyUtilTest
{
	private static final byte[] ID = "0100060100000000000000000000000000000001".getBytes();

	@Test
	void wrapThenUnwrapGivesTheKeyBackAndAWrongPassphraseFails()
	{
		// Bytes 0 to 63 make any shifted or changed byte show in the array comparison.
		byte[] key = new byte[64];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) i;
		byte[] wrapped = new byte[140];
		assertNotEquals(-1, new PBEKeyUtil("passphrase").doKeyWrapWrapper(key, ID, new byte[4], 64, ID.length, 4, wrapped));

		byte[] out = new byte[64];
		assertEquals(64, new PBEKeyUtil("passphrase").doKeyUnwrapWrapper(wrapped, ID.length, 4, out, 64));
		assertArrayEquals(key, out);
		assertEquals(-1, new PBEKeyUtil("passphrasf").doKeyUnwrapWrapper(wrapped, ID.length, 4, new byte[64], 64));
	}
}
