package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.unitobjects.SecretShareInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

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

	/* ================ the configuration database ================ */

	/**
	 * Names of the intermediate files in the work directory. The database is
	 * decoded in memory, so there are none.
	 */
	public static String[] CLEANUP_FILES = {};
	public static int DB_READER_LIB_1_0 = 10;
	public static int DB_READER_LIB_1_5 = 15;
	public static int READER_VER = DB_READER_LIB_1_5;
	/** expected size of an encoded NAS configuration database (progress bar) */
	public static int NAS_ENCODEDCONFIGDBSIZE = 4000000;

	/** progress is reported once per this many bytes */
	private static final int PROGRESS_STEP = 400000;

	/** The DataFort type is not one this reader knows. */
	public static class UnknownTypeException extends Exception
	{
		public UnknownTypeException(String msg) { super(msg); }
	}

	/** The file is not gzip'ed uuencoded text, or its uuencoding is broken. */
	public static class UUDecodeException extends Exception
	{
		public UUDecodeException(String msg) { super(msg); }
	}

	/** The decoded database cannot be read. */
	public static class LoadException extends Exception
	{
		public LoadException(String msg) { super(msg); }
	}

	/**
	 * Reads a configuration database: a .df file, gzip( uuencode( properties
	 * text ) ), or the uuencoded text alone (.xdf). Everything is decoded here;
	 * the getters only answer from the properties.
	 * @param l progress listener, may be null
	 * @param logger log, may be null
	 * @param cfgdb the file
	 * @param workDir work directory (nothing is written there)
	 * @param slog session log, may be null
	 */
	public ConfigDBReader(ConfigDBProgressListener l, Logger logger, File cfgdb, File workDir, SessionLog slog)
		throws IOException, UnknownTypeException, UUDecodeException, LoadException
	{
		theListener = l;
		byte[] data = Files.readAllBytes(cfgdb.toPath());
		if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b)
			data = unzip(data);
		data = uudecode(data);
		try
		{
			theProps.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			throw new LoadException("Not a configuration database: " + e.getMessage());
		}
		String type = theProps.getProperty("df.type", "");
		if (!type.matches("[1-68-9]"))
			throw new UnknownTypeException(BrilevelException.UNKNOWN_DB_ERROR + ": " + type);
		String[] required = { "df.id", "cdb.id", "mk.id", "tokens.min", "tokens.max" };
		for (int i = 0; i < required.length; i++)
		{
			if (getProperty(required[i]).equals(""))
				throw new LoadException("Configuration database without " + required[i]);
		}
		if (logger != null)
			logger.info("Read configuration database " + getConfigDBID() + " of DataFort " + getDataFortID() + ".");
	}

	/**
	 * gunzip, reporting progress per PROGRESS_STEP bytes.
	 */
	private byte[] unzip(byte[] data) throws LoadException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
			byte[] buf = new byte[8192];
			int n, step = 0;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
				for (; out.size() >= (step + 1) * PROGRESS_STEP; step++)
				{
					if (theListener != null)
						theListener.unZipProgressUpdate(step + 1);
				}
			}
		}
		catch (IOException e)
		{
			throw new LoadException("Cannot unzip the configuration database: " + e);
		}
		return out.toByteArray();
	}

	/**
	 * Decodes uuencoded text ("begin ..." up to "end"), reporting progress per
	 * PROGRESS_STEP encoded bytes.
	 */
	private byte[] uudecode(byte[] data) throws UUDecodeException
	{
		String[] lines = new String(data, StandardCharsets.ISO_8859_1).split("\r?\n");
		int i = 0;
		while (i < lines.length && lines[i].trim().length() == 0)
			i++;
		if (i == lines.length || !lines[i].startsWith("begin "))
			throw new UUDecodeException("Not a uuencoded configuration database");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long done = 0;
		int step = 0;
		for (i++; i < lines.length; i++)
		{
			String line = lines[i];
			if (line.equals("end"))
				return out.toByteArray();
			if (line.length() == 0)
				throw new UUDecodeException("Empty line in the uuencoded data");
			int n = (line.charAt(0) - ' ') & 0x3f;
			if (line.length() < 1 + (n + 2) / 3 * 4)
				throw new UUDecodeException("Short line in the uuencoded data");
			for (int j = 0; j < n; j += 3)
			{
				int b = 0;
				for (int k = 0; k < 4; k++)
					b = (b << 6) | ((line.charAt(1 + j / 3 * 4 + k) - ' ') & 0x3f);
				for (int k = 0; k < 3 && j + k < n; k++)
					out.write(b >> (16 - 8 * k));
			}
			done += line.length() + 1;
			for (; done >= (step + 1) * (long) PROGRESS_STEP; step++)
			{
				if (theListener != null)
					theListener.uudecodeProgressUpdate(step + 1);
			}
		}
		throw new UUDecodeException("The uuencoded data has no end");
	}

	void addProgressListener(ConfigDBProgressListener l)
	{
		theListener = l;
	}

	/**
	 * Deletes the intermediate files (CLEANUP_FILES) in workDir.
	 */
	void cleanUp(String workDir)
	{
		for (int i = 0; i < CLEANUP_FILES.length; i++)
			new File(workDir, CLEANUP_FILES[i]).delete();
	}

	/**
	 * Copies in to out, then closes both.
	 */
	void copyInputStream(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			in.transferTo(out);
			out.flush();
		}
		finally
		{
			in.close();
			out.close();
		}
	}

	/** @return the property, "" when absent */
	private String getProperty(String name)
	{
		return theProps.getProperty(name, "").trim();
	}

	private int getInt(String name)
	{
		String v = getProperty(name);
		return v.equals("") ? 0 : Integer.parseInt(v);
	}

	private long getLong(String name)
	{
		String v = getProperty(name);
		return v.equals("") ? 0 : Long.parseLong(v);
	}

	/** @return the hex property decoded, null when absent */
	private byte[] getBytes(String name)
	{
		String v = getProperty(name);
		return v.equals("") ? null : KeyCatalog.stringToByteArray(v);
	}

	/** @return the indexes 1..count.n of entries prefix.n.* of the given kind ("" = any) */
	private int[] getEntries(String prefix, String kind)
	{
		int count = getInt(prefix + ".count");
		int[] all = new int[count];
		int n = 0;
		for (int i = 1; i <= count; i++)
		{
			if (kind.equals("") || getProperty(prefix + "." + i + ".kind").equals(kind))
				all[n++] = i;
		}
		return Arrays.copyOf(all, n);
	}

	Cryptainer[] getAllCryptainersFromDB()
	{
		int[] e = getEntries("crypt", "nas");
		Cryptainer[] ret = new Cryptainer[e.length];
		for (int i = 0; i < e.length; i++)
		{
			String p = "crypt." + e[i] + ".";
			ret[i] = new Cryptainer(getProperty(p + "id"), getProperty(p + "name"), getProperty(p + "realshare"),
				getProperty(p + "realserver"), getProperty(p + "virtualshare"), getProperty(p + "virtualserver"),
				getProperty(p + "info"), getProperty(p + "shareinfo"), getInt(p + "flags"), getProperty(p + "ckid"),
				getInt(p + "status"));
		}
		return ret;
	}

	SANCryptainer[] getAllSANCryptainersFromDB()
	{
		int[] e = getEntries("crypt", "san");
		SANCryptainer[] ret = new SANCryptainer[e.length];
		for (int i = 0; i < e.length; i++)
		{
			String p = "crypt." + e[i] + ".";
			ret[i] = new SANCryptainer(getProperty(p + "id"), getProperty(p + "hostportwwn"), getProperty(p + "portwwn"),
				getProperty(p + "lun"), getProperty(p + "info"), getInt(p + "flags"), getProperty(p + "ckid"),
				getInt(p + "status"), getInt(p + "type"), getLong(p + "startlba"), getLong(p + "endlba"),
				getLong(p + "startclrtxtlba"), getLong(p + "endclrtxtlba"));
		}
		return ret;
	}

	PoolCryptainer[] getAllPoolCryptainersFromDB()
	{
		int[] e = getEntries("crypt", "pool");
		PoolCryptainer[] ret = new PoolCryptainer[e.length];
		for (int i = 0; i < e.length; i++)
		{
			String p = "crypt." + e[i] + ".";
			ret[i] = new PoolCryptainer(getProperty(p + "id"), getProperty(p + "poollabel"), getProperty(p + "medialabel"),
				getProperty(p + "name"), getProperty(p + "ckid"), getInt(p + "status"), getInt(p + "type"),
				getLong(p + "exptimestamp"), getLong(p + "purgetimestamp"));
		}
		return ret;
	}

	ISCSICryptainer[] getAllISCSICryptainersFromDB()
	{
		int[] e = getEntries("crypt", "iscsi");
		ISCSICryptainer[] ret = new ISCSICryptainer[e.length];
		for (int i = 0; i < e.length; i++)
		{
			String p = "crypt." + e[i] + ".";
			ret[i] = new ISCSICryptainer(getProperty(p + "id"), getProperty(p + "targetname"), getProperty(p + "lun"),
				getProperty(p + "name"), getProperty(p + "ckid"), getInt(p + "status"), getInt(p + "type"),
				getLong(p + "startclrtxtlba"), getLong(p + "endclrtxtlba"));
		}
		return ret;
	}

	CryptainerKey[] getAllCryptainerKeysFromDB()
	{
		int[] e = getEntries("ck", "");
		CryptainerKey[] ret = new CryptainerKey[e.length];
		for (int i = 0; i < e.length; i++)
		{
			String p = "ck." + e[i] + ".";
			ret[i] = new CryptainerKey(getProperty(p + "id"), getProperty(p + "mkid"),
				new BrilevelKey(0, getInt(p + "alg"), getInt(p + "flags"), getBytes(p + "key"), getBytes(p + "sig"),
					getBytes(p + "r1r2"), getLong(p + "ts"), getProperty(p + "meta")));
		}
		return ret;
	}

	public int getNumberOfCryptainerKeys()
	{
		return getInt("ck.count");
	}

	RecoveryCard[] getAllRecoveryCards_2_0()
	{
		int max = getMaxTokenNumFromDB();
		int[] idx = new int[max];
		for (int i = 0; i < max; i++)
			idx[i] = i + 1;
		return getRecoveryCardInfoGivenIDAndIndexes(getRecoveryCardIDsGivenCardIndexes(idx), idx);
	}

	SecretShareInfo[] getAllSecretShares_2_0()
	{
		int[] e = getEntries("share2", "");
		SecretShareInfo[] ret = new SecretShareInfo[e.length];
		for (int i = 0; i < e.length; i++)
		{
			String p = "share2." + e[i] + ".";
			ret[i] = new SecretShareInfo(getProperty(p + "rcid"), getProperty(p + "combo"), getBytes(p + "share"),
				SecretShareInfo.CRYPTO_GEN_2);
		}
		return ret;
	}

	/** @return the property, "" when absent */
	String getCDBPropertyGivenName(String name)
	{
		return getProperty(name);
	}

	/** @return the DFIDs of the cluster members, never null */
	String[] getClusterMembers()
	{
		String v = getProperty("df.cluster");
		return v.equals("") ? new String[0] : v.split("\\s*,\\s*");
	}

	String getConfigDBID() { return getProperty("cdb.id"); }
	String getPrimaryDBID() { return getProperty("cdb.primaryid"); }
	String getDataFortID() { return getProperty("df.id"); }
	public String getDataFortName() { return getProperty("df.name"); }
	String getDataFortHostName() { return getProperty("df.hostname"); }
	String getDataFortDescription() { return getProperty("df.description"); }
	String getDataFortProductName() { return getProperty("df.product"); }
	int getDataFortType() { return getInt("df.type"); }
	byte[] getEncryptedDomainKey() { return getBytes("dk.encrypted"); }
	String getRecoveryPolicyKeyID() { return getProperty("rp.id"); }

	/**
	 * @return the master key ID in upper case, as CryptainerKey has the
	 * encrypting master key ID
	 */
	String getMasterKeyID() { return getProperty("mk.id").toUpperCase(); }
	int getMaxTokenNumFromDB() { return getInt("tokens.max"); }
	int getMinTokenNumFromDB() { return getInt("tokens.min"); }

	/** @param index card index, 1-based */
	String getRCIDGivenIndex(int index)
	{
		return getProperty("rc." + index + ".id");
	}

	String[] getRecoveryCardIDsGivenCardIndexes(int[] indexes)
	{
		String[] ret = new String[indexes.length];
		for (int i = 0; i < indexes.length; i++)
			ret[i] = getRCIDGivenIndex(indexes[i]);
		return ret;
	}

	RecoveryCard[] getRecoveryCardInfoGivenIDAndIndexes(String[] rcids, int[] indexes)
	{
		RecoveryCard[] ret = new RecoveryCard[rcids.length];
		for (int i = 0; i < rcids.length; i++)
		{
			String p = "rc." + indexes[i] + ".";
			ret[i] = new RecoveryCard(rcids[i], getProperty(p + "label"), getProperty(p + "user"), getProperty(p + "comment"));
		}
		return ret;
	}

	/**
	 * @return the hex share of each card of the combination, in the order of
	 * indexes: property crypto.&lt;own RCID&gt;&lt;other RCIDs by card index&gt;
	 */
	String[] getSecretSharesForCombination(int[] indexes)
	{
		int[] sorted = indexes.clone();
		Arrays.sort(sorted);
		String[] ret = new String[indexes.length];
		for (int i = 0; i < indexes.length; i++)
		{
			StringBuffer name = new StringBuffer("crypto.").append(getRCIDGivenIndex(indexes[i]));
			for (int j = 0; j < sorted.length; j++)
			{
				if (sorted[j] != indexes[i])
					name.append(getRCIDGivenIndex(sorted[j]));
			}
			ret[i] = getProperty(name.toString());
		}
		return ret;
	}

	byte[] getVaultKey() { return getBytes("vault.key"); }
	byte[] getVaultR1R2() { return getBytes("vault.r1r2"); }
	byte[] getSigningKey() { return getBytes("signing.key"); }

	private ConfigDBProgressListener theListener;
	private Properties theProps = new Properties();
}
