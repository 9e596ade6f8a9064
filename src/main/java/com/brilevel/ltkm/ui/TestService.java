/*
 * Checks whether a service answers on a local port. The method connects either plainly or over
 * SSL; for SSL it first runs an AKEP2 client exchange using the secret stored in the catalog. It
 * then writes a Ping message, reads a reply of exactly the length of the expected Ack message, and
 * passes the trimmed text to DataFortQueryProcessor.isAcknowledged. Any exception is printed and
 * turns into false.
 */
package com.brilevel.ltkm.ui;

import COM.claymoresystems.ptls.SSLSocket;

import com.brilevel.ltkm.ConfigurationCatalog;
import com.brilevel.ltkm.net.AKEP2;
import com.brilevel.ltkm.net.DataFortCommunicator;
import com.brilevel.ltkm.net.DataFortQueryProcessor;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TestService {

  public static boolean sendEcho(ConfigurationCatalog db, int port, boolean ssl)
  {
    boolean ret = false;
    Socket s = null;
    try
    {
      if (ssl)
      {
        SSLSocket ssls = DataFortCommunicator.createSSLSocket(InetAddress.getLocalHost(), port);
        s = ssls;
        byte[] usrSecret = db.get(ConfigurationCatalog.Key.NET_AKEP2_SECRET).getBytes("US-ASCII");
        // The secret is the ASCII bytes of the catalog value, and the exchange runs on the socket
        // before the ping is sent.
        new AKEP2().runClient((byte) 9, ssls, usrSecret);
      }
      else
      {
        s = new Socket(InetAddress.getLocalHost(), port);
      }

      byte[] msg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><LKMQuery version=\"2\"><Ping /></LKMQuery></Brilevel>".getBytes("US-ASCII");
      // The buffer is as long as the expected Ack text, which is all ASCII, so characters and
      // bytes match. readFully blocks until that many bytes arrive, or throws if the stream ends
      // first.
      byte[] resp = new byte["<?xml version=\"1.0\" encoding=\"UTF-8\"?><Brilevel><LKMQuery version=\"2\"><Ack /></LKMQuery></Brilevel>".length()];

      s.getOutputStream().write(msg);
      new DataInputStream(s.getInputStream()).readFully(resp);
      s.close();
      String request = new String(resp, "UTF-8");
      request = request.trim();

      ret = DataFortQueryProcessor.isAcknowledged(request);
    }
    catch (Exception e)
    {
      System.err.println("sendEcho: " + e.getMessage());
      e.printStackTrace();
    }

    // The cleanup runs after both success and failure. Each call has its own try, so one failure
    // does not skip the others. If the connection never opened, these calls fail and are ignored.
    try { s.shutdownInput();  }       catch (Exception e) { }
    try { s.shutdownOutput(); }       catch (Exception e) { }
    try { s.close();          }       catch (Exception e) { }
    return ret;
  }
}
