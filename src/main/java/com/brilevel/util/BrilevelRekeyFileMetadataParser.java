package com.brilevel.util;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.KeyCatalog;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class that parses the rekey metadata file of an encrypted filesystem. The file holds two records; the one with a
 * complete and later generation is used.
 */
public class BrilevelRekeyFileMetadataParser
{
	// max record is : FINAL_GENERATION_2 + 4
	private byte[] theFirstBlock = new byte[READSIZE];
	/**
	 * 145 blocks of 512. Record 1 spans 0x200 to 0x9200 and record 2 the next 0x9000 bytes. The
	 * last field read, at 0x121F8 + 4 = 74236, fits.
	 */
	protected static final int READSIZE = 74240; // we are reading in 145 blocks.

	protected static final int BLOCKSIZE = 512;

	protected static final int FILEMETADATA_OFFSET = 0x810;
	protected static final int FILEMETADATA_VERSION_OFFSET = 0x814;

	protected static final int KEY_ID_SIZE = 20;
	protected static final int KEY_SIZE = 64;
	protected static final int KEY_SIZE_3_0 = 128;
	protected static final int METADATA_CKID_OFFSET = 0x830;
	protected static final int METADATA_R1R2_OFFSET = 0x884;
	protected static final int WRITE_DATA_OFFSET = 0x10;
	protected static final int WRITE_DATA_LEN = 0x18;
	protected static final int WRITE_DATA = 0xa10;

	/**
	 * location of the file name
	 */
	protected static final int FILENAME_OFFSET = 0x200;


	/**
	 * length of the initial encryption data, 16 + 512
	 */
	protected static final int INITIALENCRYPT_LEN = 528;

	/**
	 * offset of the initial encryption
	 */
	protected static final int INITIALENCRYPT_OFFSET = 0x600;

	protected static final int DATA_FROM_1 = 0x200;

	protected static final int DATA_FROM_2 = 0x9200;
	/**
	 * offset of the generation value on the first record
	 */
	protected static final int FINAL_GENERATION_1 = 0x91F8;

	/**
	 * offset of the generation value on the second record
	 */
	protected static final int FINAL_GENERATION_2 = 0x121F8;

	protected ByteBuffer theBuffer;

	/**
	 * Every getter adds this base to its in-record offset.
	 */
	private int recordChoice; // DATA_FROM_1 for first, DATA_FROM_2 for second

	/**
	 * Default constructor that will parse the binary in the given file.
	 * 
	 * @param filename
	 * @throws BrilevelException
	 */
	public BrilevelRekeyFileMetadataParser(String filename) throws BrilevelException
	{
		try {
			try (FileInputStream fis = new FileInputStream(filename)) {
				// read the first block, prepare to parse it for the key.
				fis.read(theFirstBlock, 0, READSIZE);
			}
			// Bytes past the end of a short file stay zero. An empty file therefore has both
			// records complete with equal generation 0 and is rejected.
			theBuffer = ByteBuffer.wrap(theFirstBlock);
			theBuffer.order(ByteOrder.LITTLE_ENDIAN); // pc byte order

			// ok, lets read the one in front.
			long gen1 = theBuffer.getInt(DATA_FROM_1);
			// A record counts as complete when the generation at its start equals the copy at its
			// end.
			long fin1 = theBuffer.getInt(FINAL_GENERATION_1);

			long gen2 = theBuffer.getInt(DATA_FROM_2);
			long fin2 = theBuffer.getInt(FINAL_GENERATION_2);

			// If exactly one record is complete, it wins. If both are, the higher generation wins;
			// equal generations, or neither complete, are rejected. Values are signed ints.
			if ((gen1 == fin1) && (gen2 != fin2)) {
				recordChoice = DATA_FROM_1;
			} else if ((gen1 != fin1) && (gen2 == fin2)) {
				recordChoice = DATA_FROM_2;
			} else if ((gen1 == fin1) && (gen2 == fin2)) {
				// they are both set, use the later one.
				if (gen1 > gen2)
					recordChoice = DATA_FROM_1;
				else if (gen1 < gen2)
					recordChoice = DATA_FROM_2;
				else
					throw new BrilevelException("bad records");
			} else {
				throw new BrilevelException("bad records");
			}

			return;

		} catch (BrilevelException e) {
			// Rethrown as is, so "bad records" is not rewrapped as "dfmp".
			throw e;
		} catch (Exception e) {
			throw new BrilevelException("dfmp ", e);
		}

	}

	public int getCookie()
	{
		return theBuffer.getInt(recordChoice + FILEMETADATA_OFFSET);
	}

	/**
	 * get File offset of the write buffer when re-keying.
	 * 
	 * @return the offset of the write buffer.
	 */
	public long getWriteBufferOffset()
	{
		return theBuffer.getLong(recordChoice + WRITE_DATA_OFFSET);
	}

	/**
	 * get current file we are working on
	 * 
	 * @return Name of the file we are re-keying.
	 */

	public String getCurrentFile()
	{
		// The 1024 bytes are decoded with the platform default charset; trim drops trailing NUL
		// padding.
		byte[] data = new byte[1024];
		theBuffer.position(recordChoice + FILENAME_OFFSET);
		theBuffer.get(data, 0, 1024);
		return (new String(data)).trim();
	}

	public int getWriteBufferLen()
	{
		return theBuffer.getInt(recordChoice + WRITE_DATA_LEN);

	}

	public byte[] getWriteBuffer()
	{
		// The length comes from the file. A negative one throws NegativeArraySizeException; one
		// reaching past the 74240-byte buffer throws BufferUnderflowException.
		int datalen = theBuffer.getInt(recordChoice + WRITE_DATA_LEN);
		byte[] data = new byte[datalen];

		theBuffer.position(recordChoice + WRITE_DATA);
		theBuffer.get(data, 0, datalen);
		return data;
	}

	public byte[] getInitialEncryptBuffer()
	{
		byte[] data = new byte[INITIALENCRYPT_LEN];
		theBuffer.position(recordChoice + INITIALENCRYPT_OFFSET);
		theBuffer.get(data, 0, INITIALENCRYPT_LEN);
		return data;
	}

	public byte[] getR1R2()
	{
		byte[] r1r2 = null;
		// Version values are shared with the first-block parser.
		if (getFileVersion() == BrilevelFileMetadataParser.FORMATVERSION_1_5) { // 1.5
			r1r2 = new byte[KEY_SIZE];
			theBuffer.position(recordChoice + METADATA_R1R2_OFFSET);
			theBuffer.get(r1r2, 0, KEY_SIZE);
		} else if (getFileVersion() == BrilevelFileMetadataParser.FORMATVERSION_3_0) { // 3.0
			r1r2 = new byte[KEY_SIZE_3_0];
			// The 3.0 R1R2 starts 64 bytes after the 1.5 one, at record + 0x8C4.
			theBuffer.position(recordChoice + METADATA_R1R2_OFFSET + KEY_SIZE);
			theBuffer.get(r1r2, 0, KEY_SIZE_3_0);
		} else {
			// Other versions are printed and give null.
			System.out.println("Uh ..oh" + getFileVersion());
		}
		return r1r2;
	}

	public int getFileVersion()
	{
		return theBuffer.getInt(recordChoice + FILEMETADATA_VERSION_OFFSET);
	}

	/**
	 * Get the key that we are re-keying to.
	 * 
	 * @throws BrilevelException
	 */
	public String getTargetCKID() throws BrilevelException
	{

		try {
			byte[] dst = new byte[KEY_ID_SIZE];
			theBuffer.position(recordChoice + METADATA_CKID_OFFSET);
			theBuffer.get(dst, 0, KEY_ID_SIZE);
			return KeyCatalog.stringify(dst).toUpperCase();
		} catch (Exception e) {
			throw new BrilevelException("tckid", e);
		}
	}

	public static void main(String[] args)
	{
		try {
			BrilevelRekeyFileMetadataParser test =
			        new BrilevelRekeyFileMetadataParser("c:\\tempstage\\.brilevel.rekey");

			System.out.println("CKID = " + test.getTargetCKID() + "     " + test.getWriteBufferLen()
			                   + "        " + test.getWriteBufferOffset() + "         FIle: "
			                   + test.getCurrentFile() + "R1R2:"
			                   + KeyCatalog.stringify(test.getR1R2()));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
