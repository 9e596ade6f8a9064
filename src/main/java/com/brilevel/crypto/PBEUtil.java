package com.brilevel.crypto;
// PLACEHOLDER (issue 2), replaced by the crypto branch
public class PBEUtil
{
    public static String DEFAULT_PWD = "";
    public PBEUtil(String passphrase) { }
    public javax.crypto.CipherOutputStream getPBEEncryptCipherStreamInstance(java.io.OutputStream os) { return null; }
    public javax.crypto.CipherOutputStream getPBEDecryptCipherStreamInstance(java.io.OutputStream os) { return null; }
}
