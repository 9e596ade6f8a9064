package opencard.core.terminal;

// Stands in for the OpenCard Framework's CardTerminalException: the card reader or the card cannot be reached.
public class CardTerminalException extends Exception
{
    public CardTerminalException(String msg) { super(msg); }
}
