package opencard.core.service;

import opencard.core.terminal.CardTerminal;

// STAND-IN PLACEHOLDER (issue 2) for outside code; its issue finishes it
public class CardRequest
{
    public CardRequest(int waitBehavior, CardTerminal terminal, Class cardServiceClass) { }
}
