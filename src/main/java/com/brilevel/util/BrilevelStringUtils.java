package com.brilevel.util;

import com.brilevel.error.BrilevelException;

import java.io.DataInputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;

/**
 * Functions of this class do various generic String funky stuff.
 */

public class BrilevelStringUtils
{

    public static String padHexStringInFrontToLen(String input, int len)
    {
        StringBuffer out = new StringBuffer();

        // Only pads, never truncates, e.g. ("1F", 4) gives "001F" and ("12345", 4) returns
        // "12345".
        for (int i = 0; i < len - input.length(); i++)
        {
            out.append("0");
        }

        out.append(input);

        return out.substring(0);
    }
    
    /**
     * Splits a hex string into colon separated pairs, taken from the end of
     * the string towards the front.
     */
    public static String convertToEthernetFormat( String input )
    {
        int i;
        StringBuffer out = new StringBuffer ();
        try 
        {
		    // Pairs come out in reverse order, e.g. "A1B2C3" gives "C3:B2:A1" and odd-length "ABC"
		    // gives "BC:A". Input shorter than two characters ends here and returns an empty
		    // string.
		    out.append ( input.substring(input.length ()-2, input.length ()) );
		    for (i=input.length ()-2; (i-1)>0; i-=2)
		    {
		        out.append ( ":" );
		        out.append ( new String (input.substring (i-2, i)) );
		    }
		    
		    if (i > 0) {
		        out.append (":");
		        out.append ( input.substring (0, i) );
		    }
		} catch ( Exception e ) 
		{
		    new BrilevelException ( new StringBuffer ().append (  "Could not convert ").append (input).append (" into an ip address.").toString () , e );
		}
		
		return out.substring (0);
    }

    /**
     * Strips param char out of given String and returns the result as a new String
     */
    public static String stripCharacter(String str, char c) {
        StringBuffer returnString = new StringBuffer();
        for (int i=0; i<str.length(); i++) {
            if (str.charAt(i) != c) {
                returnString.append(str.charAt(i));
            }
        }
        return returnString.substring(0);
    }

    /**
     * If the incoming object is a String, returns it with every single quote (')
     * escaped by a backslash. Otherwise returns an empty String.
     */
    public static String cleanStringPreferred(Object o) {
        String result = new String("");
        if ((o != null) && (o instanceof String)) {
            String s = (String) o;
            // In the regex replacement "\\\\'" is a literal backslash and quote, so ' becomes \'.
            result = s.replaceAll("'", "\\\\'");
        }
        return result;
    }
    /**
     * Doubles quotes and backslashes and puts a backslash before '='.
     */
    public static String cleanString(String str) {
		char[] illegalChars = {'\'', '\\', '"', '='};

        StringBuffer buffer = new StringBuffer(str);
        // After each insert, i++ skips the copy just written so it is not escaped again, e.g.
        // "a'b" gives "a''b" and "x=y" gives "x\=y".
        for (int i=0; i<buffer.length(); i++) {
			if (buffer.charAt(i) == illegalChars[0]) {
				buffer.insert(i, '\'');
                i++;
			} else if (buffer.charAt(i) == illegalChars[1]) {
				buffer.insert(i, '\\');
                i++;
			} else if (buffer.charAt(i) == illegalChars[2]) {
				buffer.insert(i, '"');
                i++;
			} else if (buffer.charAt(i) == illegalChars[3]) {
				buffer.insert(i, '\\');
                i++;
			}
        }

        return buffer.toString();
    }

    /**
     * Doubles single quotes and backslashes.
     */
    public static String escapeString(String str) {
		char[] illegalChars = {'\'', '\\'};

        StringBuffer buffer = new StringBuffer(str);
        for (int i=0; i<buffer.length(); i++) {
			if (buffer.charAt(i) == illegalChars[0]) {
				buffer.insert(i, '\'');
                i++;
			} else if (buffer.charAt(i) == illegalChars[1]) {
				buffer.insert(i, '\\');
                i++;
			}
        }

        return buffer.toString();
    }

    /**
     * Convert s to a byte array.
     */
	public static byte[] convertToBytes(String s) {
		ArrayList byteList = new ArrayList();
		// StringBufferInputStream keeps only the low 8 bits of each char; the loop ends when
		// readByte throws at end of input.
		DataInputStream datastream = new DataInputStream( new StringBufferInputStream(s) );
		byte t;
		int index = 0;
		try {
			while (true) {
				t = datastream.readByte();
				byteList.add(index,new Byte(t));
				index++;
			}
		} catch (Exception e) {
			// end of stream
		}
		
		byte[] b = new byte[byteList.size()];
		for (int j=0; j<byteList.size(); j++) {
			b[j] = ((Byte)byteList.get(j)).byteValue();
		}

		return b;
	}
    
    /**
     * Trim string to len chars then add "..."
     */
	public static String trimAndAddDots(String s, int len) {
        // A string longer than len needs len >= 3, e.g. ("abcdefgh", 5) gives "ab..."; a smaller
        // len makes substring throw.
        if (s.length() > len) {
    		s = new String(	new StringBuffer().append(s.substring(0,len-3))
    		        .append(new String("...")).toString());
        }
        return s;
	}
}
