package com.brilevel.crypto;

import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a whole file under a passphrase (the .lkm export).
 * AES-256/CBC/PKCS5Padding; key and IV are the 48 bytes of
 * PBKDF2WithHmacSHA256(passphrase, fixed salt). The salt is fixed because
 * the decrypt side is an output stream and cannot read a salt from the file.
 */

public class PBEUtil
{
	public static final String DEFAULT_PWD = "Brilevel LKM default passphrase";

	private static final byte[] SALT = "com.brilevel.crypto.PBEUtil".getBytes();
	private static final int ITERATIONS = 10000;

	private String thePassphrase;

	public PBEUtil(String pass)
	{
		thePassphrase = pass;
	}

	/**
	 * @return a stream that encrypts what is written to it into os
	 */
	public CipherOutputStream getPBEEncryptCipherStreamInstance(OutputStream os) throws GeneralSecurityException
	{
		return new CipherOutputStream(os, getCipher(Cipher.ENCRYPT_MODE));
	}

	/**
	 * @return a stream that decrypts what is written to it into os
	 */
	public CipherOutputStream getPBEDecryptCipherStreamInstance(OutputStream os) throws GeneralSecurityException
	{
		return new CipherOutputStream(os, getCipher(Cipher.DECRYPT_MODE));
	}

	private Cipher getCipher(int mode) throws GeneralSecurityException
	{
		PBEKeySpec spec = new PBEKeySpec(thePassphrase.toCharArray(), SALT, ITERATIONS, 384);
		byte[] material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(material, 0, 32, "AES"), new IvParameterSpec(material, 32, 16));
		return cipher;
	}
}
