package com.brilevel.token.client.pcsc;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class DataRecoveryClient
{
    public byte[] getId() { return null; }
    public String getUser() { return null; }
    public String getCommentField() { return null; }
    public int getAppletVersion() { return 0; }
    public int authenticate(String user, String password) { return -1; }
    public byte[] recoverSecret(byte[] share) { return null; }
}
