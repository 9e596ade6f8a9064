package com.brilevel.crypto;
// PLACEHOLDER (issue 2), replaced by the crypto branch
public class PBEKeyUtil
{
    public static String DEFAULT_PWD = "";
    public PBEKeyUtil(String passphrase) { }
    public int doKeyUnwrapWrapper(byte[] wrapped, int idLen, int attrLen, byte[] out, int outLen) { return -1; }
    public int doKeyWrapWrapper(byte[] key, byte[] id, byte[] attr, int keyLen, int idLen, int attrLen, byte[] out) { return -1; }
}
