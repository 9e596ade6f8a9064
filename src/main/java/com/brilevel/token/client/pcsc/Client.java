package com.brilevel.token.client.pcsc;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class Client
{
    public static String stringify(byte[] b) { return null; }
    public static byte[] stringToByteArray(String s) { return null; }
}
