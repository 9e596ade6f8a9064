/*
 * Runs a three-message mutual authentication over an already established SSL socket, keyed by a
 * secret built from the socket's master secret and a user secret. The client sends a Challenge
 * (entity byte plus a 32-byte random nonce). The server answers with a Response holding a magic
 * byte, the entity byte, its own nonce and an HMAC-SHA1 over both nonces. The client then returns
 * a Complete whose HMAC covers the entity byte and the server's nonce. Each side recomputes the
 * peer's HMAC and throws HandshakeException on mismatch, and the last messages stay in public
 * fields, which Complete.verify reads.
 */
package com.brilevel.ltkm.net;

import COM.claymoresystems.ptls.SSLSocket;

import com.brilevel.xml.HexDump;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AKEP2 implements the core of the AKEP2 authentication protocol.
 *
 */
public class AKEP2 {

	/**
	 * Thrown by runServer and runClient when the peer's message fails its check; it records the
	 * AKEP2 instance that ran the exchange.
	 */
	public static class HandshakeException extends Exception {
		private final AKEP2 owner;
		HandshakeException(AKEP2 owner) {
			this.owner = owner;
		}
	}

	/**
	 * Nonce length in bytes; HMAC_SZ below is the 20-byte length of an HMAC-SHA1 output.
	 */
	public final static int NONCE_SZ = 32;
	public final static int HMAC_SZ = 20;

	public class Challenge {
		public byte A;
		public byte[] ra = new byte[NONCE_SZ];

		/**
		 * Reads the 33-byte wire form, one entity byte then NONCE_SZ nonce bytes; readFully blocks
		 * until all arrive and throws EOFException if the stream ends first.
		 */
		Challenge(DataInputStream is) throws IOException {
			A = is.readByte();
			is.readFully(ra);
		}

		/**
		 * Draws the nonce from the enclosing instance's m_rng, so each challenge gets fresh random
		 * bytes.
		 */
		Challenge(byte e) {
			A = e;
			m_rng.nextBytes(ra);
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Challenge: (");
			sb.append("A=").append(A).append(",");
			sb.append("Ra=").append(HexDump.toHexString(ra));
			sb.append(")");
			return sb.toString();
		}

		/**
		 * Same layout the reading constructor expects: byte 0 is A, bytes 1 to 32 the nonce.
		 */
		public byte[] getBytes() {
			byte[] data = new byte[1+NONCE_SZ];
			data[0] = A;
			System.arraycopy(ra,0,data,1,NONCE_SZ);
			return (data);
		}
	}

	public class Response {
		public byte B = 'L'; // magic byte
		public byte A;
		public byte[] rb = new byte[NONCE_SZ];
		public byte[] hmac;

		/**
		 * The MAC input is 66 bytes: B, A, the challenger's nonce ra in data[2..33], then this
		 * side's fresh nonce rb in data[34..65]. verifyResponse rebuilds exactly this layout, so
		 * the two must change together.
		 */
		Response(Challenge c, byte[] secret) throws NoSuchAlgorithmException, InvalidKeyException {
			A = c.A;
			m_rng.nextBytes(rb);
			byte[] data = new byte[2 * NONCE_SZ + 2];
			data[0] = B;
			data[1] = A;
			System.arraycopy(c.ra, 0, data, 2, NONCE_SZ);
			System.arraycopy(rb, 0, data, 2 + NONCE_SZ, NONCE_SZ);
			SecretKeySpec keyspec = new SecretKeySpec(secret,"DES");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(keyspec);
			hmac = mac.doFinal(data);
		}

		/**
		 * Reads 54 bytes: B, A, NONCE_SZ nonce bytes and HMAC_SZ MAC bytes; B comes from the wire,
		 * replacing the default magic byte.
		 */
		Response(DataInputStream is) throws IOException {
			B = is.readByte();
			A = is.readByte();
			rb = new byte[NONCE_SZ];
			is.readFully(rb);
			hmac = new byte[HMAC_SZ];
			is.readFully(hmac);
		}

		/**
		 * Writes the same 54-byte order the reading constructor consumes.
		 */
		public byte[] getBytes() {
			byte[] data = new byte[NONCE_SZ + HMAC_SZ + 2];
			data[0] = B;
			data[1] = A;
			System.arraycopy(rb, 0, data, 2, NONCE_SZ);
			System.arraycopy(hmac, 0, data, 2+NONCE_SZ, HMAC_SZ);
			return (data);
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Response: (");
			sb.append("B=").append(B).append(",");
			sb.append("A=").append(A).append(",");
			sb.append("Rb=").append(HexDump.toHexString(rb)).append(",");
			sb.append("HMAC=").append(HexDump.toHexString(hmac));
			sb.append(")");
			return sb.toString();
		}
	}

	public class Complete {	
		public byte A;
		public byte[] rb = new byte[NONCE_SZ];
		public byte[] hmac = new byte[HMAC_SZ];
		
		/**
		 * HMAC-SHA1 over 33 bytes, the enclosing Complete's A followed by its rb; both the sending
		 * constructor and verify use it, so both sides hash identical bytes.
		 */
		public class HMAC {
			public byte[] getBytes(byte[] secret) throws NoSuchAlgorithmException, InvalidKeyException {
				byte[] data = new byte[1+NONCE_SZ];
				data[0] = A;
				System.arraycopy(rb,0,data,1,NONCE_SZ);
				SecretKeySpec keyspec = new SecretKeySpec(secret,"DES");
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(keyspec);
				return (mac.doFinal(data));				
			}
		}
		
		/**
		 * Reads 53 bytes in order: A, rb, hmac.
		 */
		Complete(DataInputStream is) throws IOException {
			A = is.readByte();
			is.readFully(rb);
			is.readFully(hmac);
		}

		/**
		 * The server's nonce is copied into rb before the HMAC is computed, because HMAC.getBytes
		 * reads this object's rb field.
		 */
		Complete(byte e, Response resp, byte[] secret)
		throws NoSuchAlgorithmException, InvalidKeyException {
			A = e;
			System.arraycopy(resp.rb,0,rb,0,NONCE_SZ);
			System.arraycopy((new HMAC()).getBytes(secret),0,hmac,0,HMAC_SZ);
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("Complete: (");
			sb.append("A=").append(A).append(",");
			sb.append("Rb=").append(HexDump.toHexString(rb)).append(",");
			sb.append("HMAC=").append(HexDump.toHexString(hmac));
			sb.append(")");
			return sb.toString();
		}

		public byte[] getBytes() {
			byte[] data = new byte[1 + NONCE_SZ + HMAC_SZ];
			data[0] = A;
			System.arraycopy(rb, 0, data, 1, NONCE_SZ);
			System.arraycopy(hmac, 0, data, 1 + NONCE_SZ, HMAC_SZ);
			return (data);
		}

		/**
		 * First checks the echoed entity byte and nonce against the stored m_resp, so m_resp must
		 * be set; then recomputes the MAC and returns false on any difference.
		 */
		public boolean verify(byte[] secret)
		throws NoSuchAlgorithmException, InvalidKeyException {
			if (m_resp.A != A || !Arrays.equals(m_resp.rb,rb)) return false;
			byte[] hmac2 = (new HMAC()).getBytes(secret);
			return Arrays.equals(hmac,hmac2);
		}
	}

	public Random m_rng = new SecureRandom();
    public Challenge m_chal;
    public Response m_resp;
    public Complete m_comp;

    /**
     * Builds an 80-byte key: session secret in bytes 0 to 47, user secret in 48 to 79. Longer
     * inputs are cut off; shorter ones leave trailing zero bytes, e.g. a 20-byte user secret fills
     * 48 to 67.
     */
    private byte[] createSecret(byte[] sessSecret, byte[] userSecret) {
    	byte[] secret = new byte[48 + 32]; // always AKEP2 with MasterSecret
    	int sz1 = (sessSecret.length > 48) ? 48 : sessSecret.length;
    	int sz2 = (userSecret.length > 32) ? 32 : userSecret.length;
    	System.arraycopy(sessSecret, 0, secret, 0, sz1);
    	System.arraycopy(userSecret, 0, secret, 48, sz2);
    	return (secret);
    }

    /**
     * Returns false before any MAC work when the entity byte differs or the MAC is missing or not
     * 20 bytes long.
     */
    private boolean verifyResponse(Challenge c, Response r, byte[] secret)
    throws NoSuchAlgorithmException, InvalidKeyException {
    	if (r.A != c.A || r.hmac == null || r.hmac.length != HMAC_SZ) return false;
    	byte[] data = new byte[2 * NONCE_SZ + 2];
    	data[0] = r.B;
    	data[1] = r.A;
    	System.arraycopy(c.ra, 0, data, 2, NONCE_SZ);
    	System.arraycopy(r.rb, 0, data, 2 + NONCE_SZ, NONCE_SZ);
    	SecretKeySpec keyspec = new SecretKeySpec(secret,"DES");
    	Mac mac = Mac.getInstance("HmacSHA1");
    	mac.init(keyspec);
    	return MessageDigest.isEqual(r.hmac, mac.doFinal(data));
    }
    
   /**
    * Server side: reads the Challenge, writes the Response, then reads and checks the Complete.
    */
   public void runServer(SSLSocket s, byte[] usrSecret, Logger l)
    throws IOException, NoSuchAlgorithmException, InvalidKeyException, HandshakeException {
		DataInputStream is = new DataInputStream(s.getInputStream());
		DataOutputStream os = new DataOutputStream(s.getOutputStream());
		byte[] secret = createSecret(s.getMasterSecret(), usrSecret);
		m_chal = new Challenge(is);
		m_resp = new Response(m_chal, secret);
		os.write(m_resp.getBytes());
		m_comp = new Complete(is);
		if (!m_comp.verify(secret)) {
			throw (new HandshakeException(this));
		}
    }
	
    /**
     * Client side, mirror of runServer: the Response is checked before the Complete is built, so a
     * failed check sends no Complete.
     */
    public void runClient(byte entity, SSLSocket s, byte[] usrSecret)
	throws IOException, NoSuchAlgorithmException, InvalidKeyException, HandshakeException {
		DataInputStream is = new DataInputStream(s.getInputStream());
		DataOutputStream os = new DataOutputStream(s.getOutputStream());		
		byte[] secret = createSecret(s.getMasterSecret(), usrSecret);
		m_chal = new Challenge(entity);
		os.write(m_chal.getBytes());
		m_resp = new Response(is);
		if (!verifyResponse(m_chal, m_resp, secret)) {
			throw (new HandshakeException(this));
		}
		m_comp = new Complete(entity, m_resp, secret);
		os.write(m_comp.getBytes());
	}
}
