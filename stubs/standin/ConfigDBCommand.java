// Stands in for the DataFort appliance's configuration database: writes the
// .df file a DataFort would produce (gzip around uuencoded java.util.Properties
// text), with cryptainers of the DataFort's kind, their keys wrapped under the
// DataFort's master key with the project's key functions, the recovery-card
// shares, and the card files of its recovery cards (the card stand-in reads
// them). Beside the .df it writes <name>.mk: the master key (mk, mk.id) and the
// DataFort's state, from which -update writes a newer database of the same
// DataFort.
package standin;

import com.brilevel.ltkm.ConfigDBReader;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.KeyTranslationWizard;
import com.brilevel.ltkm.unitobjects.BrilevelKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ConfigDBCommand
{
	static final String USAGE =
		"usage: configdb <out.df|out.xdf> [-type 1-12] [-quorum 2/3|3/5|k/n] [-name NAME] [-host HOST]\n" +
		"                [-crypts N] [-cards DIR] [-cluster DFID,...] [-update OLD.df]";

	static SecureRandom rnd = new SecureRandom();

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1 || args.length % 2 == 0)
		{
			System.err.println(USAGE);
			System.exit(2);
		}
		Properties opt = new Properties();
		for (int i = 1; i < args.length; i += 2)
			opt.setProperty(args[i].substring(1), args[i + 1]);
		File out = new File(args[0]);
		Properties db = write(out, opt);
		System.out.println("DataFort " + db.getProperty("df.id") + " (type " + db.getProperty("df.type") + ", "
			+ db.getProperty("tokens.min") + " of " + db.getProperty("tokens.max") + ") config DB "
			+ db.getProperty("cdb.id") + " -> " + out);
		System.out.println("master key " + db.getProperty("mk.id") + " = " + db.getProperty("mk") + " -> " + mkFile(out));
		for (int i = 1; i <= Integer.parseInt(db.getProperty("tokens.max")); i++)
			System.out.println("card " + i + " " + db.getProperty("rc." + i + ".id") + " -> " + db.getProperty("rc." + i + ".file"));
	}

	/** the state file beside the .df */
	public static File mkFile(File df)
	{
		return new File(df.getPath().replaceFirst("\\.x?df$", "") + ".mk");
	}

	/**
	 * Writes the config DB, the .mk file and the card files.
	 * @return the state: the config DB properties plus mk, rc.i.key/password/file
	 */
	public static Properties write(File out, Properties opt) throws Exception
	{
		Properties st = new Properties();
		int added = Integer.parseInt(opt.getProperty("crypts", "3"));
		if (opt.getProperty("update") != null)
		{
			try (FileReader r = new FileReader(mkFile(new File(opt.getProperty("update")))))
			{
				st.load(r);
			}
		}
		else
			newDataFort(st, out, opt);
		int type = Integer.parseInt(st.getProperty("df.type"));
		String kind = (type == 3 || type == 6) ? "san" : type == 8 ? "iscsi" : type == 9 ? "pool" : "nas";
		int n = Integer.parseInt(st.getProperty("crypt.count", "0"));
		for (int i = n + 1; i <= n + added; i++)
			addCryptainer(st, i, kind, type);
		st.setProperty("crypt.count", "" + (n + added));
		st.setProperty("ck.count", "" + (n + added));

		Properties db = (Properties) st.clone();
		db.keySet().removeIf(k -> k.equals("mk") || k.equals("rp.key") || k.equals("signing.clear") || ((String) k).matches("rc\\.\\d+\\.(key|password|file)"));
		StringWriter text = new StringWriter();
		db.store(text, "DataFort configuration database");
		byte[] uu = uuencode(text.toString().getBytes(StandardCharsets.UTF_8));
		try (OutputStream os = out.getName().endsWith(".xdf") ? new FileOutputStream(out)
			: new GZIPOutputStream(new FileOutputStream(out)))
		{
			os.write(uu);
		}
		try (FileWriter w = new FileWriter(mkFile(out)))
		{
			st.store(w, "DataFort stand-in: master key (mk, mk.id) and state of " + out.getName());
		}
		return st;
	}

	static String hex(int bytes)
	{
		byte[] b = new byte[bytes];
		rnd.nextBytes(b);
		return KeyCatalog.stringify(b).toUpperCase();
	}

	static void newDataFort(Properties st, File out, Properties opt) throws Exception
	{
		int type = Integer.parseInt(opt.getProperty("type", "2"));
		String[] q = opt.getProperty("quorum", "2/3").split("/");
		int min = Integer.parseInt(q[0]), max = Integer.parseInt(q[1]);
		String dfid = hex(10);
		st.setProperty("df.id", dfid);
		st.setProperty("df.type", "" + type);
		st.setProperty("df.name", opt.getProperty("name", "DataFort " + dfid.substring(0, 6)));
		st.setProperty("df.hostname", opt.getProperty("host", "datafort-" + dfid.substring(0, 6).toLowerCase()));
		st.setProperty("df.description", "DataFort stand-in, type " + type);
		st.setProperty("df.product", "DataFort");
		st.setProperty("df.cluster", opt.getProperty("cluster", ""));
		String cdbid = hex(16);
		st.setProperty("cdb.id", cdbid);
		st.setProperty("cdb.primaryid", cdbid);
		st.setProperty("tokens.min", "" + min);
		st.setProperty("tokens.max", "" + max);

		// master key: EK = [0..32), 01 00 00 00 at [32..36), the rest random
		byte[] mk = new byte[64];
		rnd.nextBytes(mk);
		mk[32] = 1;
		mk[33] = mk[34] = mk[35] = 0;
		String mkHex = KeyCatalog.stringify(mk).toUpperCase();
		st.setProperty("mk", mkHex);
		st.setProperty("mk.id", KeyTranslationWizard.MASTERKEY_KEYID_START + hex(16));
		if (type == 5)
		{
			// the domain key (the master key here) wrapped under the recovery policy key
			String rpKey = hex(64);
			byte[] dk = new byte[64];
			ConfigDBReader.getEncryptedKey2S(rpKey, mk, dk);
			st.setProperty("rp.key", rpKey);
			st.setProperty("rp.id", hex(20));
			st.setProperty("dk.encrypted", KeyCatalog.stringify(dk));
		}
		else
		{
			// Crypto-1 vault key under the master key, signing key under the vault key
			byte[] vk = new byte[64];
			rnd.nextBytes(vk);
			Arrays.fill(vk, 32, 64, (byte) 0);
			String vkHex = KeyCatalog.stringify(vk);
			byte[] sk = new byte[64];
			rnd.nextBytes(sk);
			byte[] encSK = new byte[128];
			byte[] half = new byte[64];
			ConfigDBReader.getEncryptedKey(vkHex, sk, half);
			System.arraycopy(half, 0, encSK, 0, 64);
			ConfigDBReader.getEncryptedKey(vkHex, Arrays.copyOfRange(sk, 32, 64), half);
			System.arraycopy(half, 0, encSK, 64, 64);
			byte[] encVK = new byte[64];
			ConfigDBReader.getEncryptedKey(mkHex, vk, encVK);
			st.setProperty("vault.key", KeyCatalog.stringify(encVK));
			st.setProperty("vault.r1r2", hex(64));
			st.setProperty("signing.key", KeyCatalog.stringify(encSK));
			st.setProperty("signing.clear", KeyCatalog.stringify(sk));
		}

		// recovery cards
		File dir = new File(opt.getProperty("cards", out.getPath().replaceFirst("\\.x?df$", "") + "-cards"));
		dir.mkdirs();
		byte[][] cardKeys = new byte[max + 1][];
		for (int i = 1; i <= max; i++)
		{
			String p = "rc." + i + ".";
			Properties card = new Properties();
			card.setProperty("id", hex(17));
			card.setProperty("user", "user" + i);
			card.setProperty("label", st.getProperty("df.name") + " Card " + i);
			card.setProperty("comment", "Domain " + dfid.substring(0, 6));
			card.setProperty("password", "password" + i);
			card.setProperty("version", type == 5 ? "200" : "100");
			card.setProperty("key", hex(32));
			cardKeys[i] = KeyCatalog.stringToByteArray(card.getProperty("key"));
			File f = new File(dir, "card" + i + ".card");
			try (FileWriter w = new FileWriter(f))
			{
				card.store(w, "Recovery card " + i + " of DataFort " + dfid);
			}
			st.setProperty(p + "id", card.getProperty("id"));
			st.setProperty(p + "label", card.getProperty("label"));
			st.setProperty(p + "user", card.getProperty("user"));
			st.setProperty(p + "comment", card.getProperty("comment"));
			st.setProperty(p + "key", card.getProperty("key"));
			st.setProperty(p + "password", card.getProperty("password"));
			st.setProperty(p + "file", f.getPath());
			st.setProperty("crypto.16" + card.getProperty("id"), "" + i);
		}

		// shares: each combination of min cards is an independent XOR split of
		// the master key, each part encrypted under its card's key
		int s = 0;
		for (int[] c : combinations(max, min))
		{
			byte[][] parts = new byte[min][64];
			byte[] last = mk.clone();
			for (int j = 0; j < min - 1; j++)
			{
				rnd.nextBytes(parts[j]);
				for (int b = 0; b < 64; b++)
					last[b] ^= parts[j][b];
			}
			parts[min - 1] = last;
			String combo = hex(20);
			for (int j = 0; j < min; j++)
			{
				Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
				aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cardKeys[c[j]], "AES"));
				String share = KeyCatalog.stringify(aes.doFinal(parts[j]));
				if (type == 5)
				{
					s++;
					st.setProperty("share2." + s + ".rcid", st.getProperty("rc." + c[j] + ".id"));
					st.setProperty("share2." + s + ".combo", combo);
					st.setProperty("share2." + s + ".share", share);
				}
				else
				{
					StringBuffer name = new StringBuffer("crypto.").append(st.getProperty("rc." + c[j] + ".id"));
					for (int o = 0; o < min; o++)
					{
						if (o != j)
							name.append(st.getProperty("rc." + c[o] + ".id"));
					}
					st.setProperty(name.toString(), share);
				}
			}
		}
		if (type == 5)
			st.setProperty("share2.count", "" + s);
	}

	/** the k-subsets of 1..n, each in ascending order */
	static java.util.List<int[]> combinations(int n, int k)
	{
		java.util.List<int[]> ret = new java.util.ArrayList<int[]>();
		for (int m = 0; m < (1 << n); m++)
		{
			if (Integer.bitCount(m) != k)
				continue;
			int[] c = new int[k];
			for (int i = 0, j = 0; i < n; i++)
			{
				if ((m & (1 << i)) != 0)
					c[j++] = i + 1;
			}
			ret.add(c);
		}
		return ret;
	}

	/** adds cryptainer i of the kind with its key, wrapped under the master key */
	static void addCryptainer(Properties st, int i, String kind, int type)
	{
		String mkHex = st.getProperty("mk");
		String mkid = st.getProperty("mk.id");
		String ckid = (type == 5 ? "01000200" : "01000100") + hex(16);
		byte[] ck = new byte[64];
		rnd.nextBytes(ck);
		byte[] blob = new byte[64];
		ConfigDBReader.getEncryptedKey(mkHex, ck, blob);
		byte[] r1r2 = new byte[64];
		rnd.nextBytes(r1r2);
		long ts = System.currentTimeMillis() / 1000;
		String meta = "0000000000000000";
		int alg = 1, flags = BrilevelKey.FLAG_HAS_SIGN;
		byte[] sig = new byte[32];
		if (type == 5)
			KeyTranslationWizard.calculateSignatureFromKeyAttributes_2_0(
				Arrays.copyOfRange(KeyCatalog.stringToByteArray(mkHex), 32, 64), ckid, blob, sig);
		else
			KeyTranslationWizard.calculateSignatureFromKeyAttributes(KeyCatalog.stringToByteArray(st.getProperty("signing.clear")),
				ckid, mkid, alg, flags, blob, r1r2, ts, meta, sig);
		String p = "ck." + i + ".";
		st.setProperty(p + "id", ckid);
		st.setProperty(p + "mkid", mkid);
		st.setProperty(p + "alg", "" + alg);
		st.setProperty(p + "flags", "" + flags);
		st.setProperty(p + "key", KeyCatalog.stringify(blob));
		st.setProperty(p + "sig", KeyCatalog.stringify(sig));
		st.setProperty(p + "r1r2", KeyCatalog.stringify(r1r2));
		st.setProperty(p + "ts", "" + ts);
		st.setProperty(p + "meta", meta);

		p = "crypt." + i + ".";
		st.setProperty(p + "kind", kind);
		st.setProperty(p + "id", hex(16));
		st.setProperty(p + "ckid", ckid);
		st.setProperty(p + "status", "0");
		st.setProperty(p + "flags", "0");
		st.setProperty(p + "info", "");
		if (kind.equals("nas"))
		{
			st.setProperty(p + "name", "Cryptainer " + i);
			st.setProperty(p + "realshare", "share" + i);
			st.setProperty(p + "realserver", "fileserver");
			st.setProperty(p + "virtualshare", "crypt" + i);
			st.setProperty(p + "virtualserver", st.getProperty("df.hostname"));
			st.setProperty(p + "shareinfo", "");
		}
		else if (kind.equals("san"))
		{
			st.setProperty(p + "hostportwwn", String.format("21:00:00:e0:8b:00:00:%02x", i));
			st.setProperty(p + "portwwn", String.format("50:06:01:60:00:00:00:%02x", i));
			st.setProperty(p + "lun", "" + (i - 1));
			st.setProperty(p + "type", "10001");
			st.setProperty(p + "startlba", "0");
			st.setProperty(p + "endlba", "2097151");
			st.setProperty(p + "startclrtxtlba", "0");
			st.setProperty(p + "endclrtxtlba", "0");
		}
		else if (kind.equals("iscsi"))
		{
			st.setProperty(p + "targetname", "iqn.2001-04.com.example:target" + i);
			st.setProperty(p + "lun", "" + (i - 1));
			st.setProperty(p + "name", "Volume " + i);
			st.setProperty(p + "type", "20001");
			st.setProperty(p + "startclrtxtlba", "0");
			st.setProperty(p + "endclrtxtlba", "0");
		}
		else
		{
			st.setProperty(p + "poollabel", "POOL" + i);
			st.setProperty(p + "medialabel", "MEDIA" + i);
			st.setProperty(p + "name", "Pool " + i);
			st.setProperty(p + "type", "40001");
			st.setProperty(p + "exptimestamp", "0");
			st.setProperty(p + "purgetimestamp", "0");
		}
	}

	/** uuencode: "begin 600 configdb", lines of 45 bytes, "`", "end" */
	static byte[] uuencode(byte[] in)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("begin 600 configdb\n".getBytes(StandardCharsets.US_ASCII));
		for (int off = 0; off < in.length; off += 45)
		{
			int n = Math.min(45, in.length - off);
			out.write(enc(n));
			for (int j = 0; j < n; j += 3)
			{
				int b = ((in[off + j] & 0xff) << 16) | (j + 1 < n ? (in[off + j + 1] & 0xff) << 8 : 0)
					| (j + 2 < n ? in[off + j + 2] & 0xff : 0);
				for (int k = 18; k >= 0; k -= 6)
					out.write(enc((b >> k) & 0x3f));
			}
			out.write('\n');
		}
		out.writeBytes("`\nend\n".getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	static int enc(int v)
	{
		return v == 0 ? '`' : v + ' ';
	}
}
