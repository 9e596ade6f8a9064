package com.brilevel.token.client;

/**
 * Thrown when the card reader or the card's applet cannot be reached.
 */
public class AppletCommException extends Exception
{
    public AppletCommException(String msg)
    {
        super(msg);
    }
}
