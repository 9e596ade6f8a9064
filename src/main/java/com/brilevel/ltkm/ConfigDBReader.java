package com.brilevel.ltkm;

import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.unitobjects.SecretShareInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a DataFort configuration database, and holds the DataFort's key
 * functions.
 */

public class ConfigDBReader
{
	/* ================================================================
	 * Key functions (static). Their formats are fixed by the vectors of
	 * KeyTranslationWizard.testCrypto.
	 *
	 * keyHex is the MK/DK in hex: bytes [0..32) are the AES-256 key EK,
	 * bytes [32..64) the signing key SK.
	 * Crypto-1/2.0 key blob (64 bytes): C1 wrap of the key's first 32
	 * bytes under EK, then 16 zero bytes.
	 * Crypto-2S/3.0 DCC key blob (128 bytes): CKID(20) || 0^12 ||
	 * AES-256-ECB(EK, key(64)) || HMAC-SHA512(SK, the 96 bytes before)[0..32).
	 * ================================================================ */

	/**
	 * Decrypts a Crypto-1/2.0 key blob: out[0..32) = the key, out[32..64) = 0.
	 * @return false if the blob does not unwrap under keyHex
	 */
	public static boolean getDecryptedKey(String keyHex, byte[] in, byte[] out)
	{
		byte[] key = c1Unwrap(KeyCatalog.stringToByteArray(keyHex), in, 0);
		if (key == null)
			return false;
		System.arraycopy(key, 0, out, 0, 32);
		Arrays.fill(out, 32, out.length, (byte) 0);
		return true;
	}

	/**
	 * Encrypts the first 32 bytes of a key into a Crypto-1/2.0 key blob.
	 */
	public static boolean getEncryptedKey(String keyHex, byte[] in, byte[] out)
	{
		byte[] blob = c1Wrap(KeyCatalog.stringToByteArray(keyHex), in);
		if (blob == null)
			return false;
		System.arraycopy(blob, 0, out, 0, 48);
		Arrays.fill(out, 48, out.length, (byte) 0);
		return true;
	}

	/**
	 * Decrypts the 64-byte key of a Crypto-2S key blob (128 bytes).
	 * @return false if the blob's HMAC does not verify under keyHex
	 */
	public static boolean getDecryptedKey2S(String keyHex, byte[] in, byte[] out)
	{
		try
		{
			byte[] k = KeyCatalog.stringToByteArray(keyHex);
			byte[] sig = hmac("HmacSHA512", Arrays.copyOfRange(k, 32, 64), Arrays.copyOf(in, 96));
			if (!MessageDigest.isEqual(Arrays.copyOf(sig, 32), Arrays.copyOfRange(in, 96, 128)))
				return false;
			System.arraycopy(aes(Cipher.DECRYPT_MODE, k, in, 32, 64), 0, out, 0, 64);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Encrypts a 64-byte key for a Crypto-2S key blob: out = AES-256-ECB(EK, in).
	 * The caller adds the CKID and the signature.
	 */
	public static boolean getEncryptedKey2S(String keyHex, byte[] in, byte[] out)
	{
		try
		{
			System.arraycopy(aes(Cipher.ENCRYPT_MODE, KeyCatalog.stringToByteArray(keyHex), in, 0, 64), 0, out, 0, 64);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Crypto 3.0 DCC keys have the format of Crypto-2S keys.
	 */
	public static boolean getDecryptedKey3DCC(String keyHex, byte[] in, byte[] out)
	{
		return getDecryptedKey2S(keyHex, in, out);
	}

	public static boolean getEncryptedKey3DCC(String keyHex, byte[] in, byte[] out)
	{
		return getEncryptedKey2S(keyHex, in, out);
	}

	/**
	 * Restored the process working directory after the native decrypt engine.
	 * The Java decrypt engine never changes it, so there is nothing to do.
	 */
	public static void nativeChDir(String dir)
	{
	}

	/**
	 * C1 wrap: key[0..32) = A||B||C||D (8 bytes each) becomes
	 * AES-256-ECB(kek[0..32), A||D||C||B||(A^C)||(B^D)), 48 bytes.
	 * @return null on failure
	 */
	static byte[] c1Wrap(byte[] kek, byte[] key)
	{
		byte[] p = new byte[48];
		for (int i = 0; i < 8; i++) {
			p[i] = key[i];
			p[8 + i] = key[24 + i];
			p[16 + i] = key[16 + i];
			p[24 + i] = key[8 + i];
			p[32 + i] = (byte) (key[i] ^ key[16 + i]);
			p[40 + i] = (byte) (key[8 + i] ^ key[24 + i]);
		}
		try
		{
			return aes(Cipher.ENCRYPT_MODE, kek, p, 0, 48);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * C1 unwrap of blob[off..off+48) under kek[0..32).
	 * @return the 32-byte key, null if the check bytes do not match
	 */
	static byte[] c1Unwrap(byte[] kek, byte[] blob, int off)
	{
		try
		{
			byte[] p = aes(Cipher.DECRYPT_MODE, kek, blob, off, 48);
			byte[] key = new byte[32];
			for (int i = 0; i < 8; i++) {
				if (p[32 + i] != (byte) (p[i] ^ p[16 + i]) || p[40 + i] != (byte) (p[24 + i] ^ p[8 + i]))
					return null;
				key[i] = p[i];
				key[8 + i] = p[24 + i];
				key[16 + i] = p[16 + i];
				key[24 + i] = p[8 + i];
			}
			return key;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * AES-256-ECB of in[off..off+len) under key[0..32).
	 */
	static byte[] aes(int mode, byte[] key, byte[] in, int off, int len) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, 0, 32, "AES"));
		return cipher.doFinal(in, off, len);
	}

	/**
	 * HMAC of data under key; alg is a JCE name such as "HmacSHA256".
	 */
	static byte[] hmac(String alg, byte[] key, byte[] data)
	{
		try
		{
			Mac mac = Mac.getInstance(alg);
			mac.init(new SecretKeySpec(key, alg));
			return mac.doFinal(data);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/* ================ end of the key functions ================ */

    // PLACEHOLDER (issue 2): compiles; the file reading is written by the config DB issue
    public static String[] CLEANUP_FILES = {};
    public static int DB_READER_LIB_1_0 = 10;
    public static int DB_READER_LIB_1_5 = 15;
    public static int READER_VER = DB_READER_LIB_1_5;
    public static int NAS_ENCODEDCONFIGDBSIZE = 4000000;

    public static class UnknownTypeException extends Exception
    {
        public UnknownTypeException(String msg) { super(msg); }
    }

    public static class UUDecodeException extends Exception
    {
        public UUDecodeException(String msg) { super(msg); }
    }

    public static class LoadException extends Exception
    {
        public LoadException(String msg) { super(msg); }
    }

    public ConfigDBReader(ConfigDBProgressListener l, Logger logger, File cfgdb, File workDir, SessionLog slog)
        throws IOException, UnknownTypeException, UUDecodeException, LoadException
    {
        throw new LoadException("not yet");
    }

    void addProgressListener(ConfigDBProgressListener l) { }
    void cleanUp(String workDir) { }
    void copyInputStream(InputStream in, OutputStream out) throws IOException { }
    Cryptainer[] getAllCryptainersFromDB() { return null; }
    SANCryptainer[] getAllSANCryptainersFromDB() { return null; }
    PoolCryptainer[] getAllPoolCryptainersFromDB() { return null; }
    ISCSICryptainer[] getAllISCSICryptainersFromDB() { return null; }
    CryptainerKey[] getAllCryptainerKeysFromDB() { return null; }
    RecoveryCard[] getAllRecoveryCards_2_0() { return null; }
    SecretShareInfo[] getAllSecretShares_2_0() { return null; }
    String getCDBPropertyGivenName(String name) { return ""; }
    String[] getClusterMembers() { return null; }
    String getConfigDBID() { return null; }
    String getPrimaryDBID() { return null; }
    String getDataFortID() { return null; }
    public String getDataFortName() { return null; }
    String getDataFortHostName() { return null; }
    String getDataFortDescription() { return null; }
    String getDataFortProductName() { return null; }
    int getDataFortType() { return 0; }
    byte[] getEncryptedDomainKey() { return null; }
    String getRecoveryPolicyKeyID() { return null; }
    String getMasterKeyID() { return null; }
    int getMaxTokenNumFromDB() { return 0; }
    int getMinTokenNumFromDB() { return 0; }
    String getRCIDGivenIndex(int index) { return null; }
    String[] getRecoveryCardIDsGivenCardIndexes(int[] indexes) { return null; }
    RecoveryCard[] getRecoveryCardInfoGivenIDAndIndexes(String[] rcids, int[] indexes) { return null; }
    String[] getSecretSharesForCombination(int[] indexes) { return null; }
    byte[] getVaultKey() { return null; }
    byte[] getVaultR1R2() { return null; }
    byte[] getSigningKey() { return null; }
    public int getNumberOfCryptainerKeys() { return 0; }
}
