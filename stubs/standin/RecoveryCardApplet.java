package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the applet of a recovery smart card. The card is a java.util.Properties text (the card file that
 * the DataFort stand-in writes): id (34 hex chars), user, label, comment (security domain), password, version
 * (applet version, hex) and key (the card key, 64 hex chars). One instance is one card session (one insertion):
 * it answers command APDUs [CLA][INS][P1][P2][Lc][data] with [data][SW1][SW2].
 */
public class RecoveryCardApplet
{
    public static final byte INS_SELECT = (byte)0xA4;
    public static final byte INS_GET_ID = 0x10;
    public static final byte INS_GET_LABEL = 0x12;
    public static final byte INS_GET_COMMENT = 0x14;
    public static final byte INS_GET_VERSION = 0x16;
    public static final byte INS_VERIFY = 0x20;
    public static final byte INS_RECOVER = 0x30;
    public static final int SW_OK = 0x9000;
    public static final int SW_SECURITY = 0x6982;
    public static final int SW_WRONG_DATA = 0x6A80;
    public static final int SW_NOT_FOUND = 0x6A82;
    public static final int SW_INS = 0x6D00;

    private static final int SHARE_LENGTH = 64;

    private final Properties theCard = new Properties();
    private boolean authenticated = false;

    public RecoveryCardApplet(byte[] cardFile)
    {
        try
        {
            theCard.load(new ByteArrayInputStream(cardFile));
        }
        catch (IOException | IllegalArgumentException e)
        {
            theCard.clear();
        }
    }

    public byte[] process(byte[] apdu)
    {
        if (apdu.length < 4) return sw(null, SW_WRONG_DATA);
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, Math.min(apdu.length, 5 + (apdu[4] & 0xff))) : new byte[0];
        if (theCard.getProperty("id") == null || theCard.getProperty("key") == null) return sw(null, SW_NOT_FOUND);
        switch (apdu[1])
        {
        case INS_SELECT:
            return sw(null, SW_OK);
        case INS_GET_ID:
            byte[] id = HexFormat.of().parseHex(theCard.getProperty("id"));
            byte[] out = new byte[id.length + 1];
            out[0] = (byte)id.length;
            System.arraycopy(id, 0, out, 1, id.length);
            return sw(out, SW_OK);
        case INS_GET_LABEL:
            return sw(theCard.getProperty("label", theCard.getProperty("user", "")).getBytes(StandardCharsets.UTF_8), SW_OK);
        case INS_GET_COMMENT:
            return sw(theCard.getProperty("comment", "").getBytes(StandardCharsets.UTF_8), SW_OK);
        case INS_GET_VERSION:
            int v = Integer.parseInt(theCard.getProperty("version", "0"), 16);
            return sw(new byte[] { (byte)(v >> 8), (byte)v }, SW_OK);
        case INS_VERIFY:
            return sw(null, verify(data) ? SW_OK : SW_SECURITY);
        case INS_RECOVER:
            if (!authenticated) return sw(null, SW_SECURITY);
            if (data.length != SHARE_LENGTH) return sw(null, SW_WRONG_DATA);
            try
            {
                Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(theCard.getProperty("key")), "AES"));
                byte[] part = c.doFinal(data);
                byte[] res = new byte[part.length + 1];
                res[0] = (byte)part.length;
                System.arraycopy(part, 0, res, 1, part.length);
                return sw(res, SW_OK);
            }
            catch (Exception e)
            {
                return sw(null, SW_WRONG_DATA);
            }
        default:
            return sw(null, SW_INS);
        }
    }

    /** data = [user length][user][password], UTF-8; a wrong user or password ends the session's authentication */
    private boolean verify(byte[] data)
    {
        authenticated = false;
        if (data.length < 1 || data.length < 1 + (data[0] & 0xff)) return false;
        byte[] user = Arrays.copyOfRange(data, 1, 1 + (data[0] & 0xff));
        byte[] pass = Arrays.copyOfRange(data, 1 + (data[0] & 0xff), data.length);
        authenticated = MessageDigest.isEqual(user, theCard.getProperty("user", "").getBytes(StandardCharsets.UTF_8))
            & MessageDigest.isEqual(pass, theCard.getProperty("password", "").getBytes(StandardCharsets.UTF_8));
        return authenticated;
    }

    private static byte[] sw(byte[] data, int sw)
    {
        byte[] d = data == null ? new byte[0] : data;
        byte[] out = Arrays.copyOf(d, d.length + 2);
        out[d.length] = (byte)(sw >> 8);
        out[d.length + 1] = (byte)sw;
        return out;
    }
}
