package opencard.core.terminal;

// Stands in for the OpenCard Framework's CommandAPDU: the bytes sent to the card.
public class CommandAPDU
{
    private final byte[] theBytes;

    public CommandAPDU(byte[] buffer) { theBytes = buffer.clone(); }

    public byte[] getBytes() { return theBytes.clone(); }
}
