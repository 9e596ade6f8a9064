package COM.claymoresystems.ptls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

// STAND-IN PLACEHOLDER (issue 2) for outside code; its issue finishes it
public class SSLSocket extends Socket
{
    public SSLSocket(InetAddress addr, int port) throws IOException { super(addr, port); }
    public byte[] getMasterSecret() { return new byte[48]; }
}
