package com.brilevel.token.client.pcsc;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class DataRecoveryCardService extends BrilevelCardService
{
    public DataRecoveryClient getDC() { return null; }
}
