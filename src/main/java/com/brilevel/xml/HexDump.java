/*
 * Turns bytes into lower-case hex, two digits per byte, for log output.
 */
package com.brilevel.xml;

/**
 * Hex dump helper for log and debug output.
 */

public class HexDump
{
    public static String toHexString(byte[] b)
    {
        if (b == null)
        {
            return "null";
        }
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++)
        {
            // Masking after the shift drops sign extension: byte -89 (0xA7) shifts to -6, and
            // masking gives 10, so 'a'.
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
