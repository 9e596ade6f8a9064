package opencard.core.terminal;

// Stands in for the OpenCard Framework's CardTerminal: only the type of CardRequest's terminal argument
// (TokenAgent passes null = any terminal; the one terminal here is the slot file, see SmartCard).
public abstract class CardTerminal
{
}
