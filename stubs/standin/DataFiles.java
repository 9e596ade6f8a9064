package standin;

import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.brilevel.ltkm.ConfigDBReader;
import com.brilevel.ltkm.KeyCatalog;

/**
 * Stands in for the data a DataFort appliance writes into its cryptainers, for
 * Recover Data (FileDiagnosisTool, SWRecoveryWizard). Each file is the 512-byte
 * header that BrilevelFileMetadataParser reads (format 3: cookie, version, flags
 * with bit 0 = names not encrypted and bit 31 = volatile, MKID at 0x0C, CKID at
 * 0x20, R1R2 at 0x74), then the data in AES-256-CTR keyed by the cryptainer
 * key's first 32 bytes with IV = the first 16 bytes of R1R2. A partial re-key
 * also writes .brilevel.rekey as BrilevelRekeyFileMetadataParser reads it.
 */
public class DataFiles
{
	static final int COOKIE = 0x4c564c42;
	static final int VERSION = 3;
	static final int NAMES_CLEAR = 1;
	static final int VOLATILE = 0x80000000;

	/**
	 * datafiles &lt;config.df&gt; &lt;outdir&gt;: the data files of the DataFort whose
	 * config DB the configdb command wrote, under its first cryptainer key,
	 * the partial re-key going to its second one. The keys come from the
	 * DataFort's state (&lt;config&gt;.mk), unwrapped with its master key.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length != 2) {
			System.err.println("usage: datafiles <config.df> <outdir>");
			System.exit(2);
		}
		Properties st = new Properties();
		try (FileReader r = new FileReader(ConfigDBCommand.mkFile(new File(args[0])))) {
			st.load(r);
		}
		byte[][] ck = new byte[3][64];
		for (int i = 1; i <= 2; i++) {
			if (!ConfigDBReader.getDecryptedKey(st.getProperty("mk"), KeyCatalog.stringToByteArray(st.getProperty("ck." + i + ".key")), ck[i])) {
				throw new Exception("cannot unwrap cryptainer key " + st.getProperty("ck." + i + ".id"));
			}
		}
		File out = new File(args[1]);
		write(out, st.getProperty("mk.id"), st.getProperty("ck.1.id"), ck[1], KeyCatalog.stringToByteArray(st.getProperty("ck.1.r1r2")),
			st.getProperty("ck.2.id"), ck[2], KeyCatalog.stringToByteArray(st.getProperty("ck.2.r1r2")));
		System.out.println("key " + st.getProperty("ck.1.id") + ": " + new File(out, "file.dat") + ", " + new File(out, "dir"));
		System.out.println("re-keyed to " + st.getProperty("ck.2.id") + ": " + new File(out, "rekey/part.dat") + " with its .brilevel.rekey");
		System.out.println("originals under " + new File(out, "clear"));
	}

	/**
	 * Writes under outDir: file.dat and dir/ (three files) under the key ckid,
	 * rekey/part.dat re-keyed from ckid to ckid2 up to the chunk at 32768 with
	 * its rekey/.brilevel.rekey, and the clear originals under clear/ with the
	 * same relative names.
	 */
	public static void write(File outDir, String mkid, String ckid, byte[] ck, byte[] r1r2,
			String ckid2, byte[] ck2, byte[] r1r22) throws Exception
	{
		Random random = new Random();
		String[] names = { "file.dat", "dir/a.dat", "dir/b.dat", "dir/sub/c.dat" };
		int[] sizes = { 100000, 17, 5000, 65537 };
		for (int i = 0; i < names.length; i++) {
			byte[] clear = new byte[sizes[i]];
			random.nextBytes(clear);
			write(new File(outDir, "clear/" + names[i]), clear);
			write(new File(outDir, names[i]), concat(header(NAMES_CLEAR, mkid, ckid, r1r2), ctr(ck, r1r2, clear)));
		}

		// part.dat: [0,offset) re-encrypted under ck2, the chunk [offset,offset+len)
		// torn in the file and kept (under ck) in the write buffer, the rest under ck.
		int offset = 32768, len = 4096;
		byte[] clear = new byte[70001];
		random.nextBytes(clear);
		byte[] oldData = ctr(ck, r1r2, clear), newData = ctr(ck2, r1r22, clear);
		byte[] data = oldData.clone();
		System.arraycopy(newData, 0, data, 0, offset);
		java.util.Arrays.fill(data, offset, offset + len, (byte) 0);
		write(new File(outDir, "clear/rekey/part.dat"), clear);
		write(new File(outDir, "rekey/part.dat"), concat(header(NAMES_CLEAR | VOLATILE, mkid, ckid, r1r2), data));

		// .brilevel.rekey: record 1 at 0x200 (generation 1 at +0 and +0x8FF8), record 2 at 0x9200 left empty
		ByteBuffer rekey = ByteBuffer.allocate(74240).order(ByteOrder.LITTLE_ENDIAN);
		int rec = 0x200;
		rekey.putInt(rec, 1).putLong(rec + 0x10, offset).putInt(rec + 0x18, len).putInt(rec + 0x8ff8, 1);
		rekey.position(rec + 0x200);
		rekey.put("part.dat".getBytes());
		rekey.position(rec + 0x810);
		rekey.put(header(NAMES_CLEAR, mkid, ckid2, r1r22));
		rekey.put(oldData, offset, len);
		write(new File(outDir, "rekey/.brilevel.rekey"), rekey.array());
	}

	/** The 512-byte format-3 header. */
	static byte[] header(int flags, String mkid, String ckid, byte[] r1r2)
	{
		ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, COOKIE).putInt(4, VERSION).putInt(8, flags);
		b.position(0x0c);
		b.put(KeyCatalog.stringToByteArray(mkid), 0, 20);
		b.position(0x20);
		b.put(KeyCatalog.stringToByteArray(ckid), 0, 20);
		b.position(0x74);
		b.put(r1r2, 0, 64);
		return b.array();
	}

	static byte[] ctr(byte[] ck, byte[] r1r2, byte[] clear) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ck, 0, 32, "AES"), new IvParameterSpec(r1r2, 0, 16));
		return cipher.doFinal(clear);
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static void write(File f, byte[] content) throws IOException
	{
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
	}
}
