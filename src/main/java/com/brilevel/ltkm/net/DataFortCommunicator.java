package com.brilevel.ltkm.net;

import COM.claymoresystems.ptls.SSLSocket;
import com.brilevel.ltkm.LTKMSystem;

import java.io.IOException;
import java.net.InetAddress;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class DataFortCommunicator
{
    public DataFortCommunicator(int basePort, LTKMSystem app) { }
    public void start() { }
    public void stop() { }
    public static int getQueryPort(int basePort, boolean ssl) { return ssl ? basePort + 10 : basePort; }
    public static int getConfigDBPort(int basePort, boolean ssl) { return ssl ? basePort + 11 : basePort + 1; }
    public static SSLSocket createSSLSocket(InetAddress addr, int port) throws IOException { return new SSLSocket(addr, port); }
}
