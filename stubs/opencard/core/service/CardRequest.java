package opencard.core.service;

import opencard.core.terminal.CardTerminal;

// Stands in for the OpenCard Framework's CardRequest (only the members the project uses).
public class CardRequest
{
    /** any card, also one already in the reader */
    public static final int ANYCARD = 1;
    /** a card inserted after the last one handed out */
    public static final int NEWCARD = 2;

    private final int theWaitBehavior;
    private final Class theCardServiceClass;

    public CardRequest(int waitBehavior, CardTerminal terminal, Class cardServiceClass)
    {
        theWaitBehavior = waitBehavior;
        theCardServiceClass = cardServiceClass;
    }

    public int getWaitBehavior() { return theWaitBehavior; }

    public Class getCardServiceClass() { return theCardServiceClass; }
}
