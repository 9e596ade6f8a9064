package com.brilevel.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps a key under a passphrase (the keys of .ckf and .mka files).
 * Wrapped key: id || attr || salt(16) || AES key wrap (RFC 3394) of the key,
 * under PBKDF2WithHmacSHA256(passphrase, id || attr || salt); the rest of
 * the output buffer stays zero.
 */

public class PBEKeyUtil
{
	public static final String DEFAULT_PWD = "Brilevel LKM default passphrase";

	private static final int SALT_LEN = 16;
	private static final int ITERATIONS = 10000;

	private String thePassphrase;

	public PBEKeyUtil(String passphrase)
	{
		thePassphrase = passphrase;
	}

	/**
	 * Wraps key[0..keyLen) into out, with id[0..idLen) and attr[0..attrLen) in front.
	 * @return the number of bytes written, -1 on failure
	 */
	public int doKeyWrapWrapper(byte[] key, byte[] id, byte[] attr, int keyLen, int idLen, int attrLen, byte[] out)
	{
		try
		{
			int header = idLen + attrLen + SALT_LEN;
			byte[] salt = new byte[SALT_LEN];
			new SecureRandom().nextBytes(salt);
			System.arraycopy(id, 0, out, 0, idLen);
			System.arraycopy(attr, 0, out, idLen, attrLen);
			System.arraycopy(salt, 0, out, idLen + attrLen, SALT_LEN);
			byte[] wrapped = getCipher(Cipher.ENCRYPT_MODE, out, header).doFinal(key, 0, keyLen);
			System.arraycopy(wrapped, 0, out, header, wrapped.length);
			return header + wrapped.length;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/**
	 * Unwraps a key of outLen bytes from a buffer written by doKeyWrapWrapper.
	 * @return outLen, -1 on failure (a wrong passphrase fails the integrity check)
	 */
	public int doKeyUnwrapWrapper(byte[] wrapped, int idLen, int attrLen, byte[] out, int outLen)
	{
		try
		{
			int header = idLen + attrLen + SALT_LEN;
			byte[] key = getCipher(Cipher.DECRYPT_MODE, wrapped, header).doFinal(wrapped, header, outLen + 8);
			System.arraycopy(key, 0, out, 0, outLen);
			return outLen;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private Cipher getCipher(int mode, byte[] header, int headerLen) throws GeneralSecurityException
	{
		PBEKeySpec spec = new PBEKeySpec(thePassphrase.toCharArray(), Arrays.copyOf(header, headerLen), ITERATIONS, 256);
		byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/KW/NoPadding");
		cipher.init(mode, new SecretKeySpec(kek, "AES"));
		return cipher;
	}
}
