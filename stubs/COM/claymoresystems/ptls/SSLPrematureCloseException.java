// Stands in for PureTLS's COM.claymoresystems.ptls.SSLPrematureCloseException (Claymore Systems PureTLS):
// thrown by an SSLSocket's input stream when the peer closes the connection without a TLS close_notify.
package COM.claymoresystems.ptls;

import java.io.IOException;

public class SSLPrematureCloseException extends IOException
{
    public SSLPrematureCloseException(String message)
    {
        super(message);
    }
}
