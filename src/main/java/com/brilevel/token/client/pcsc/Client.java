package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.xml.HexDump;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Base of the card clients: sends commands to the card's applet over the card channel, and the hex helpers.
 */
public class Client {

    protected static final byte CLA = (byte) 0x80;
    protected static final int SW_OK = 0x9000;

    protected CardChannel theChannel;

    protected Client(CardChannel channel) {
        theChannel = channel;
    }

    /**
     * Sends one command to the applet.
     * @return the answer (data and status word)
     */
    protected ResponseAPDU send(byte ins, byte[] data) throws AppletCommException {
        byte[] d = (data == null) ? new byte[0] : data;
        byte[] apdu = new byte[5 + d.length];
        apdu[0] = CLA;
        apdu[1] = ins;
        apdu[4] = (byte) d.length;
        System.arraycopy(d, 0, apdu, 5, d.length);
        try {
            return theChannel.sendCommandAPDU(new CommandAPDU(apdu));
        } catch (Exception e) {
            throw new AppletCommException("Card communication failed: " + e.getMessage());
        }
    }

    /**
     * Sends one command and returns the answer's data; any status but success throws.
     */
    protected byte[] sendForData(byte ins, byte[] data) throws AppletCommException {
        ResponseAPDU r = send(ins, data);
        if (r.sw() != SW_OK) {
            throw new AppletCommException("Card answered " + Integer.toHexString(r.sw()));
        }
        return r.data();
    }

    /**
     * Upper-case hex of the bytes, two characters a byte, "" for null.
     */
    public static String stringify(byte[] b) {
        return (b == null) ? "" : HexDump.toHexString(b).toUpperCase();
    }

    /**
     * Bytes of a hex string (either case); null for null.
     */
    public static byte[] stringToByteArray(String s) {
        if (s == null) {
            return null;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
