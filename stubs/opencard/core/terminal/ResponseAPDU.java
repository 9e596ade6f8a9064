package opencard.core.terminal;

import java.util.Arrays;

// Stands in for the OpenCard Framework's ResponseAPDU: the card's answer, data then status word SW1 SW2.
public class ResponseAPDU
{
    private final byte[] theBytes;

    public ResponseAPDU(byte[] buffer) { theBytes = buffer.clone(); }

    /** the answer's data without the status word */
    public byte[] data() { return Arrays.copyOf(theBytes, theBytes.length - 2); }

    /** the status word, 0x9000 = success */
    public int sw() { return ((theBytes[theBytes.length - 2] & 0xff) << 8) | (theBytes[theBytes.length - 1] & 0xff); }
}
