// Stands in for the key formats of the DataFort generations past Crypto-1/2.0 and for a cleartext cryptainer,
// as the configdb command (ConfigDBCommand) writes them: the Crypto-2S keys of types 7, 10, 12 and the
// Crypto 3.0 DCC keys of type 11 (CKID(20) || 0^12 || AES-256-ECB(EK, key(64)) || signature(32), signed with
// the master key's second half), and with "-clearkey yes" the last cryptainer made cleartext (CKID
// "00000000...", an all-zero key, signed as its generation signs it). Built with the project's own key
// functions, so that KeyTranslationWizard can translate between two DataForts the stand-in wrote.
package standin;

import com.brilevel.ltkm.ConfigDBReader;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.KeyTranslationWizard;
import com.brilevel.ltkm.unitobjects.BrilevelKey;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

public class KeyGenerations
{
	/**
	 * Completes the state st of the configdb command after it added the cryptainers first..crypt.count,
	 * whose keys it wrapped as Crypto-1/2.0 blobs under the master key st.mk.
	 */
	public static void complete(Properties st, int type, int first, Properties opt)
	{
		String mkHex = st.getProperty("mk");
		byte[] sk = Arrays.copyOfRange(KeyCatalog.stringToByteArray(mkHex), 32, 64);
		int last = Integer.parseInt(st.getProperty("crypt.count"));
		boolean dual = type == 7 || type >= 10;
		for (int i = first; i <= last; i++)
		{
			String p = "ck." + i + ".";
			String ckid = st.getProperty(p + "id");
			byte[] sig = new byte[32];
			if (i == last && "yes".equals(opt.getProperty("clearkey")))
			{
				ckid = "00000000" + ckid.substring(8);
				st.setProperty("crypt." + i + ".ckid", ckid);
				st.setProperty(p + "flags", "" + (BrilevelKey.FLAG_IS_CLEAR_TEXT | BrilevelKey.FLAG_HAS_SIGN));
				byte[] blob = new byte[dual ? 128 : 64];
				if (type != 5 && !dual)
				{
					KeyTranslationWizard.calculateSignatureFromKeyAttributes(
						KeyCatalog.stringToByteArray(st.getProperty("signing.clear")), ckid, st.getProperty(p + "mkid"),
						Integer.parseInt(st.getProperty(p + "alg")), BrilevelKey.FLAG_IS_CLEAR_TEXT | BrilevelKey.FLAG_HAS_SIGN,
						blob, KeyCatalog.stringToByteArray(st.getProperty(p + "r1r2")), Long.parseLong(st.getProperty(p + "ts")),
						st.getProperty(p + "meta"), sig);
				}
				st.setProperty(p + "id", ckid);
				st.setProperty(p + "key", KeyCatalog.stringify(blob));
				st.setProperty(p + "sig", KeyCatalog.stringify(sig));
			}
			else if (dual)
			{
				// the CKID's third byte says 2.0S/3.0, its fourth the format: 1 = 2S, 2 = DCC
				ckid = ckid.substring(0, 4) + "02" + (type == 11 ? "02" : "01") + ckid.substring(8);
				st.setProperty("crypt." + i + ".ckid", ckid);
				st.setProperty(p + "id", ckid);
				// the clear key: the Crypto-1 key's 32 bytes and 32 more
				byte[] ck = new byte[64];
				ConfigDBReader.getDecryptedKey(mkHex, KeyCatalog.stringToByteArray(st.getProperty(p + "key")), ck);
				new SecureRandom().nextBytes(sig);
				System.arraycopy(sig, 0, ck, 32, 32);
				byte[] enc = new byte[64];
				ConfigDBReader.getEncryptedKey2S(mkHex, ck, enc);
				if (type == 11)
					KeyTranslationWizard.calculateSignatureFromKeyAttributes_3_0DCC(sk, ckid, enc, sig);
				else
					KeyTranslationWizard.calculateSignatureFromKeyAttributes_2_0S(sk, ckid, enc, sig);
				byte[] blob = new byte[128];
				System.arraycopy(KeyCatalog.stringToByteArray(ckid), 0, blob, 0, 20);
				System.arraycopy(enc, 0, blob, 32, 64);
				System.arraycopy(sig, 0, blob, 96, 32);
				st.setProperty(p + "key", KeyCatalog.stringify(blob));
				st.setProperty(p + "sig", KeyCatalog.stringify(sig));
			}
		}
	}
}
