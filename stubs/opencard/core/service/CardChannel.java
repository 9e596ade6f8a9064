package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import standin.RecoveryCardApplet;

// Stands in for the OpenCard Framework's CardChannel: sends command APDUs to the card that SmartCard found in the
// slot file; the card's side is the recovery card stand-in (standin.RecoveryCardApplet) made from that file.
public class CardChannel
{
    private final RecoveryCardApplet theApplet;

    CardChannel(RecoveryCardApplet applet) { theApplet = applet; }

    public ResponseAPDU sendCommandAPDU(CommandAPDU cmd) throws CardTerminalException
    {
        return new ResponseAPDU(theApplet.process(cmd.getBytes()));
    }
}
