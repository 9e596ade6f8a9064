// Stands in for PureTLS's COM.claymoresystems.ptls.SSLSocket (Claymore Systems PureTLS), over BouncyCastle's TLS:
// ECDHE_PSK suites with a fixed PSK and no certificates. getMasterSecret() answers 48 bytes of the TLS
// keying-material exporter (RFC 5705), equal on both ends of one connection; AKEP2 binds its user secret to it.
package COM.claymoresystems.ptls;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.tls.BasicTlsPSKIdentity;
import org.bouncycastle.tls.CipherSuite;
import org.bouncycastle.tls.PSKTlsClient;
import org.bouncycastle.tls.PSKTlsServer;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsContext;
import org.bouncycastle.tls.TlsNoCloseNotifyException;
import org.bouncycastle.tls.TlsPSKIdentityManager;
import org.bouncycastle.tls.TlsProtocol;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Members not overridden here, such as getLocalPort or setKeepAlive, act on this unconnected base
 * Socket and not on the TLS connection.
 */
public class SSLSocket extends Socket
{
    private static final byte[] PSK_IDENTITY = "LKM".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] PSK = "Brilevel LKM DataFort link PSK!!".getBytes(StandardCharsets.US_ASCII);
    private static final int[] SUITES = {
        CipherSuite.TLS_ECDHE_PSK_WITH_CHACHA20_POLY1305_SHA256,
        CipherSuite.TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256 };
    private static final String EXPORTER_LABEL = "EXPORTER-brilevel-akep2";

    private final Socket raw;
    private TlsProtocol proto;
    private InputStream in;
    private byte[] master;

    /** Client side: connects to addr:port and runs the TLS handshake. */
    public SSLSocket(InetAddress addr, int port) throws IOException
    {
        raw = new Socket(addr, port);
        try
        {
            TlsClientProtocol p = new TlsClientProtocol(raw.getInputStream(), raw.getOutputStream());
            proto = p;
            p.connect(new PSKTlsClient(new BcTlsCrypto(new SecureRandom()), new BasicTlsPSKIdentity(PSK_IDENTITY, PSK))
            {
                protected int[] getSupportedCipherSuites() { return SUITES.clone(); }
                public void notifyHandshakeComplete() throws IOException { handshakeDone(context); }
            });
        }
        catch (IOException e)
        {
            raw.close();
            throw e;
        }
    }

    /** Server side: runs the TLS handshake on an accepted connection. */
    public SSLSocket(Socket accepted) throws IOException
    {
        raw = accepted;
        TlsServerProtocol p = new TlsServerProtocol(raw.getInputStream(), raw.getOutputStream());
        proto = p;
        p.accept(new PSKTlsServer(new BcTlsCrypto(new SecureRandom()), new TlsPSKIdentityManager()
        {
            public byte[] getHint() { return null; }
            public byte[] getPSK(byte[] identity) { return PSK.clone(); }
        })
        {
            protected int[] getSupportedCipherSuites() { return SUITES.clone(); }
            public void notifyHandshakeComplete() throws IOException { handshakeDone(context); }
        });
    }

    private void handshakeDone(TlsContext context)
    {
        master = context.exportKeyingMaterial(EXPORTER_LABEL, null, 48);
        in = new FilterInputStream(proto.getInputStream())
        {
            public int read() throws IOException
            {
                try { return super.read(); }
                catch (TlsNoCloseNotifyException e) { throw new SSLPrematureCloseException(e.getMessage()); }
            }
            public int read(byte[] b, int off, int len) throws IOException
            {
                try { return super.read(b, off, len); }
                catch (TlsNoCloseNotifyException e) { throw new SSLPrematureCloseException(e.getMessage()); }
            }
        };
    }

    public byte[] getMasterSecret() { return master.clone(); }

    public InputStream getInputStream() throws IOException { return in; }

    public OutputStream getOutputStream() throws IOException { return proto.getOutputStream(); }

    public synchronized void close() throws IOException
    {
        try { proto.close(); }
        catch (IOException e) { }
        raw.close();
    }

    public void shutdownInput() throws IOException { raw.shutdownInput(); }
    public void shutdownOutput() throws IOException { raw.shutdownOutput(); }
    public void setTcpNoDelay(boolean on) throws SocketException { raw.setTcpNoDelay(on); }
    public void setSoTimeout(int timeout) throws SocketException { raw.setSoTimeout(timeout); }
    public InetAddress getInetAddress() { return raw.getInetAddress(); }
    public SocketAddress getRemoteSocketAddress() { return raw.getRemoteSocketAddress(); }
    public int getPort() { return raw.getPort(); }
    public boolean isClosed() { return raw.isClosed(); }
    public boolean isConnected() { return raw.isConnected(); }
}
