package com.brilevel.token.client.pcsc;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class InternalClient
{
    public static byte[] xorArray(byte[] a, byte[] b) { return null; }
}
