/*
 * Reads the first 512 bytes of a file into a little-endian buffer and pulls header fields out of
 * it at fixed offsets chosen by the format version stored at offset 4. Every field getter calls
 * getFormatVersion and branches on the three known values 0, 3 and 0x0B; for any other value the
 * array and string getters that branch on version return null, and getFlags returns 0. The
 * byte-array getters move the shared buffer's position before each bulk get, while the int getters
 * use absolute reads, so once theBuffer is set no call order is required. The flag tests build on
 * getFlags, and isKeyInMetadata decides whether getKeyIfPresent reads anything.
 */
package com.brilevel.util;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.KeyCatalog;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class that parses the metadata in the first block of a file created by an encrypted filesystem.
 **/
public class BrilevelFileMetadataParser
{
	/**
	 * Backing array of theBuffer; it is freshly allocated, so bytes beyond what the file supplies
	 * remain zero.
	 */
	private byte[] theFirstBlock; //where we store the blocks
	protected static final int BLOCKSIZE = 512; // we are only reading in the first block

	/**
	 * Shared by all getters; relative bulk reads change its position, which each getter sets again
	 * before reading.
	 */
	protected ByteBuffer theBuffer;
	protected static final int KEY_ID_SIZE = 20;
	protected static final int KEY_SIZE = 64;
	protected static final int KEY_SIZE_3_0 = 128;

	/**************************************************************************
	 * 3.0 section
	 */
	protected static final int COOKIE_OFFSET = 0x0000;
	/**
	 * Read as a little-endian int, so the bytes 0B 00 00 00 here give 11, matching
	 * FORMATVERSION_3_0.
	 */
	protected static final int FORMAT_VER_OFFSET = 0x0004;
	public static final int FORMATVERSION_3_0 = 0x000B;
	protected static final int CKID_OFFSET_3_0 = 0x0010;
	protected static final int FLAGS_OFFSET_3_0 = 0x0030;
	/**
	 * In the 3.0 layout R1R2 runs from 0x80 to 0xFF and the key from 0x100 to 0x17F, 128 bytes
	 * each, both inside the 512-byte block.
	 */
	protected static final int CKEY_OFFSET_3_0 = 0x0100;
	protected static final int R1R2_OFFSET_3_0 = 0x0080;

	/**************************************************************************
	 * 1.5 section
	 */
	protected static final int FLAGS_OFFSET_1_5 = 0x0008;
	/**
	 * The 1.5 fields sit back to back: MKID at 0x0C plus 20 ends at CKID 0x20, CKID plus 20 ends
	 * at the key at 0x34, and the key plus 64 ends at R1R2 0x74.
	 */
	protected static final int MKID_OFFSET_1_5 = 0x000C;
	protected static final int CKID_OFFSET_1_5 = 0x0020;
	protected static final int CKEY_OFFSET_1_5 = 0x0034;
	protected static final int R1R2_OFFSET_1_5 = 0x0074;
	public static final int FORMATVERSION_1_5 = 3;

	/**************************************************************************
	 * 1.0 section
	 */
	protected static final int CKID_OFFSET_1_0 = 0x0008;
	/**
	 * A value of -1 marks a field the 1.0 layout lacks; the getters return early for 1.0 instead
	 * of reading at these offsets.
	 */
	protected static final int CKEY_OFFSET_1_0 = -1;
	/**
	 * The 1.0 CKID is only 8 bytes, so R1R2 starts at 0x08 + 8 = 0x10.
	 */
	protected static final int R1R2_OFFSET_1_0 = 0x0010;
	protected static final int FLAGS_OFFSET_1_0 = -1;
	protected static final int MKID_OFFSET_1_0 = -1;
	protected static final int FORMATVERSION_1_0 = 0;

	/**
	 * Default constructor. The interface calls are only as good as the buffer set.
	 */
	public BrilevelFileMetadataParser()
	{
		// Leaves theBuffer null, so every getter needs it assigned through the protected field
		// before use.
		return;
	}

	/**
	 * Reads the first block of the given file.
	 * 
	 * @param filename
	 * @throws BrilevelException
	 *             : usually means the filename does not exist or is empty.
	 */
	public BrilevelFileMetadataParser(String filename) throws BrilevelException
	{
		// Allocated before the read, so a file shorter than 512 bytes leaves the remaining bytes
		// zero.
		theFirstBlock = new byte[BLOCKSIZE];
		try {
			FileInputStream fis = new FileInputStream(filename);
			// read the first block, prepare to parse it for the key.
			fis.read(theFirstBlock, 0, BLOCKSIZE);
			theBuffer = ByteBuffer.wrap(theFirstBlock);
			fis.close();
			// Little-endian order must be set before any getInt, since it governs every multi-byte
			// read.
			theBuffer.order(ByteOrder.LITTLE_ENDIAN); // pc byte order
			return;

		} catch (Exception e) {
			// Any failure, such as a missing file or an I/O error, is wrapped with this short tag.
			throw new BrilevelException("dfmp", e);
		}

	}

	public int getCookie()
	{
		return theBuffer.getInt(COOKIE_OFFSET);
	}

	public int getFormatVersion()
	{
		return theBuffer.getInt(FORMAT_VER_OFFSET);
	}

	public int getFlags()
	{
		int result = 0;
		// Each branch reads the version again; an unknown version matches no branch and yields 0,
		// while 1.0 reports 1 without reading.
		if (getFormatVersion() == FORMATVERSION_1_5) {
			result = theBuffer.getInt(FLAGS_OFFSET_1_5);
		} else if (getFormatVersion() == FORMATVERSION_3_0) {
			result = theBuffer.getInt(FLAGS_OFFSET_3_0);
		} else if (getFormatVersion() == FORMATVERSION_1_0) {
			// this format has no flags field
			return 1;
		}
		return result;
	}

	public byte[] getR1R2()
	{
		if (getFormatVersion() == FORMATVERSION_1_5) {
			byte[] dst = new byte[KEY_SIZE];
			// The position is set right before the relative get, so earlier reads that moved it do
			// not matter.
			theBuffer.position(R1R2_OFFSET_1_5);
			theBuffer.get(dst, 0, KEY_SIZE);
			return dst;
		} else if (getFormatVersion() == FORMATVERSION_3_0) {
			byte[] dst = new byte[KEY_SIZE_3_0];
			theBuffer.position(R1R2_OFFSET_3_0);
			theBuffer.get(dst, 0, KEY_SIZE_3_0);
			return dst;
		} else if (getFormatVersion() == FORMATVERSION_1_0) {
			byte[] dst = new byte[KEY_SIZE];
			theBuffer.position(R1R2_OFFSET_1_0);
			theBuffer.get(dst, 0, KEY_SIZE);
			return dst;
		}
		return null;
	}

	public String getCKID()
	{
		if (getFormatVersion() == FORMATVERSION_1_5) {
			byte[] dst = new byte[KEY_ID_SIZE];
			theBuffer.position(CKID_OFFSET_1_5);
			theBuffer.get(dst, 0, KEY_ID_SIZE);
			// The 20 raw ID bytes go through KeyCatalog.stringify and are then upper-cased, so
			// comparisons against the result should use upper case.
			return KeyCatalog.stringify(dst).toUpperCase();
		} else if (getFormatVersion() == FORMATVERSION_3_0) {
			byte[] dst = new byte[KEY_ID_SIZE];
			theBuffer.position(CKID_OFFSET_3_0);
			theBuffer.get(dst, 0, KEY_ID_SIZE);
			return KeyCatalog.stringify(dst).toUpperCase();
		} else if (getFormatVersion() == FORMATVERSION_1_0) {
			// 1.0 stores an 8-byte ID, so its string comes from fewer bytes than the 1.5 and 3.0
			// ones.
			byte[] dst = new byte[8];
			theBuffer.position(CKID_OFFSET_1_0);
			theBuffer.get(dst, 0, 8);
			return KeyCatalog.stringify(dst).toUpperCase();
		}
		return null;
	}
	
	public boolean isInitialEncryption() {
		String t = getCKID();
		// Relies on getCKID returning a string, which it does only for the three known versions.
		if (t.startsWith("0000000"))
			return true;
		return false;
	}

	public String getMKID()
	{
		// only in pre-3.0
		byte[] dst = new byte[KEY_ID_SIZE];
		if (getFormatVersion() == FORMATVERSION_1_5) {
			theBuffer.position(MKID_OFFSET_1_5);
			theBuffer.get(dst, 0, KEY_ID_SIZE);
		} else if (getFormatVersion() == FORMATVERSION_3_0) {
			return null; //not in 3.0.
		} else if (getFormatVersion() == FORMATVERSION_1_0) {
			return null; // not in 1.0
		}
		String s = KeyCatalog.stringify(dst).toUpperCase();
		return s;
	}

	public boolean areFileNamesEncrypted()
	{
		int test = 0x00000001;
		// Bit 0 set means names are not encrypted; 1.0 files get flags 1 from getFlags and so
		// report false, and an unknown version (flags 0) reports true.
		if ((test & getFlags()) == 1)
			return false;
		return true;
	}

	public boolean isFileVolatile()
	{
		// 0x80000000 is the sign bit, so the test compares against the full mask rather than
		// checking for a positive result.
		int test = 0x80000000;
		if ((test & getFlags()) == test)
			return true;
		return false;
	}

	public boolean isKeyInMetadata()
	{
		// 1.0 format version.
		if(getFormatVersion() == FORMATVERSION_1_0)
			return false;// no place to put the key.
		int test = 0x00000002;
		// Bit 1, value 2, marks a key stored in the block.
		if ((test & getFlags()) != 0) {
			return true;
		}
		return false;
	}

	public byte[] getKeyIfPresent()
	{
		// Only 1.5 and 3.0 have a key offset, giving 64 and 128 bytes respectively; every other
		// case yields null.
		if (isKeyInMetadata()) {
			if (getFormatVersion() == FORMATVERSION_1_5) {
				byte[] dst = new byte[KEY_SIZE];
				theBuffer.position(CKEY_OFFSET_1_5);
				theBuffer.get(dst, 0, KEY_SIZE);
				return dst;
			} else if (getFormatVersion() == FORMATVERSION_3_0) {
				byte[] dst = new byte[KEY_SIZE_3_0];
				theBuffer.position(CKEY_OFFSET_3_0);
				theBuffer.get(dst, 0, KEY_SIZE_3_0);
				return dst;
			} else {
				return null;
			}
		}
		return null;
	}

	public static void main(String[] args)
	{
		try {
			// Prints the parsed header of a fixed local file; any failure is printed as a stack
			// trace.
			BrilevelFileMetadataParser test = new BrilevelFileMetadataParser("C:\\datastore1\\common\\include\\Crypto.h");
			System.out.println("CKID = " + test.getCKID() + "  cookie" + test.getCookie() + "     " + test.getFormatVersion()
			                   + "  " + test.getFlags() + " MKID = " + test.getMKID() + " r1r2="
			                   + KeyCatalog.stringify(test.getR1R2()));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
