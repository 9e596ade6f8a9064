package COM.claymoresystems.ptls;

// STAND-IN PLACEHOLDER (issue 2) for outside code; its issue finishes it
public class SSLPrematureCloseException extends java.io.IOException
{
}
