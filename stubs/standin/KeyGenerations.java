/*
 * Stands in for the key material a DataFort of each crypto generation keeps in its configuration database,
 * beyond the key blobs that the configdb command wraps under the master key: the Crypto-1 vault and signing keys
 * and the key signatures (also of cleartext keys), the Crypto-2.0 signatures, and the Crypto-2S / 3.0 DCC key
 * blobs (types 7, 10, 11, 12). Built with the project's own key functions (ConfigDBReader, KeyTranslationWizard),
 * so that KeyTranslationWizard can translate between two DataForts the stand-in wrote.
 */
package standin;

import com.brilevel.ltkm.ConfigDBReader;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.KeyTranslationWizard;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.DataFort;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

public class KeyGenerations
{
    static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Completes the config DB properties p of a DataFort of the given type whose ck.&lt;n&gt;.key entries hold
     * Crypto-1 blobs (ConfigDBReader.getEncryptedKey) under mkHex, the hex of its 64-byte master/domain key.
     * clearKey adds a cleartext key (CKID "00000000...", all-zero blob) as a cleartext cryptainer has.
     */
    public static void complete(Properties p, int type, String mkHex, boolean clearKey)
    {
        if (clearKey)
            addClearKey(p, type);
        int recType = KeyTranslationWizard.decodeRecoveryType(new DataFort(null, type, null, null, null, 0, null));
        byte[] mk = KeyCatalog.stringToByteArray(mkHex);
        byte[] sk = null;
        if (recType == 1501)
            sk = vaultAndSigningKeys(p, mkHex);
        for (String n : indexes(p))
        {
            String ckid = p.getProperty("ck." + n + ".id");
            byte[] blob = KeyCatalog.stringToByteArray(p.getProperty("ck." + n + ".key"));
            boolean zero = isZero(blob);
            byte[] sig = new byte[32];
            if (recType == 1501)
            {
                KeyTranslationWizard.calculateSignatureFromKeyAttributes(sk, ckid, p.getProperty("ck." + n + ".mkid"),
                    Integer.parseInt(p.getProperty("ck." + n + ".alg")), Integer.parseInt(p.getProperty("ck." + n + ".flags")),
                    blob, KeyCatalog.stringToByteArray(p.getProperty("ck." + n + ".r1r2")),
                    Long.parseLong(p.getProperty("ck." + n + ".ts")), p.getProperty("ck." + n + ".meta"), sig);
            }
            else if (recType == 1502 && !zero)
            {
                KeyTranslationWizard.calculateSignatureFromKeyAttributes_2_0(Arrays.copyOfRange(mk, 32, 64), ckid, blob, sig);
            }
            else if (recType >= 1503)
            {
                // CKID(20) || 0^12 || AES-256-ECB(EK, key(64)) || signature(32)
                blob = new byte[128];
                if (!zero)
                {
                    byte[] clear = new byte[64];
                    ConfigDBReader.getDecryptedKey(mkHex, KeyCatalog.stringToByteArray(p.getProperty("ck." + n + ".key")), clear);
                    System.arraycopy(random(32), 0, clear, 32, 32);
                    byte[] enc = new byte[64];
                    ConfigDBReader.getEncryptedKey2S(mkHex, clear, enc);
                    if (recType == 1503)
                        KeyTranslationWizard.calculateSignatureFromKeyAttributes_2_0S(Arrays.copyOfRange(mk, 32, 64), ckid, enc, sig);
                    else
                        KeyTranslationWizard.calculateSignatureFromKeyAttributes_3_0DCC(Arrays.copyOfRange(mk, 32, 64), ckid, enc, sig);
                    System.arraycopy(KeyCatalog.stringToByteArray(ckid), 0, blob, 0, 20);
                    System.arraycopy(enc, 0, blob, 32, 64);
                    System.arraycopy(sig, 0, blob, 96, 32);
                }
                p.setProperty("ck." + n + ".key", KeyCatalog.stringify(blob));
            }
            p.setProperty("ck." + n + ".sig", KeyCatalog.stringify(sig));
        }
    }

    /**
     * Writes vault.key (the vault key wrapped under the master key), vault.r1r2 and signing.key
     * (the two halves of the signing key, each wrapped under the vault key: what
     * KeyTranslationWizard.recoverSigningKey reads). Returns the 64-byte signing key.
     */
    static byte[] vaultAndSigningKeys(Properties p, String mkHex)
    {
        byte[] vk = new byte[64];
        System.arraycopy(random(32), 0, vk, 0, 32);
        byte[] sk = random(64);
        byte[] encVault = new byte[64];
        ConfigDBReader.getEncryptedKey(mkHex, vk, encVault);
        byte[] encSigning = new byte[128];
        byte[] half = new byte[64];
        for (int i = 0; i < 2; i++)
        {
            byte[] out = new byte[64];
            System.arraycopy(sk, 32 * i, half, 0, 32);
            ConfigDBReader.getEncryptedKey(KeyCatalog.stringify(vk), half, out);
            System.arraycopy(out, 0, encSigning, 64 * i, 64);
        }
        p.setProperty("vault.key", KeyCatalog.stringify(encVault));
        p.setProperty("vault.r1r2", KeyCatalog.stringify(random(64)));
        p.setProperty("signing.key", KeyCatalog.stringify(encSigning));
        return sk;
    }

    /** Adds a cleartext cryptainer key under the DataFort's master key as the next ck.&lt;n&gt; entry. */
    static void addClearKey(Properties p, int type)
    {
        TreeSet<Integer> ns = new TreeSet<Integer>();
        for (String n : indexes(p))
            ns.add(Integer.valueOf(n));
        String n = String.valueOf(ns.isEmpty() ? 1 : ns.last() + 1);
        p.setProperty("ck." + n + ".id", "00000000" + KeyCatalog.stringify(random(16)).toUpperCase());
        p.setProperty("ck." + n + ".mkid", p.getProperty("mk.id"));
        p.setProperty("ck." + n + ".alg", "1");
        p.setProperty("ck." + n + ".flags", String.valueOf(BrilevelKey.FLAG_IS_CLEAR_TEXT));
        p.setProperty("ck." + n + ".key", KeyCatalog.stringify(new byte[type == 7 || type >= 10 ? 128 : 64]));
        p.setProperty("ck." + n + ".r1r2", KeyCatalog.stringify(random(64)));
        p.setProperty("ck." + n + ".ts", String.valueOf(System.currentTimeMillis() / 1000));
        p.setProperty("ck." + n + ".meta", "");
        p.setProperty("ck.count", String.valueOf(Integer.parseInt(p.getProperty("ck.count", "0")) + 1));
    }

    static TreeSet<String> indexes(Properties p)
    {
        TreeSet<String> ns = new TreeSet<String>();
        for (String name : p.stringPropertyNames())
            if (name.matches("ck\\.\\d+\\.id"))
                ns.add(name.substring(3, name.length() - 3));
        return ns;
    }

    static boolean isZero(byte[] b)
    {
        for (int i = 0; i < b.length; i++)
            if (b[i] != 0)
                return false;
        return true;
    }

    static byte[] random(int n)
    {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }
}
