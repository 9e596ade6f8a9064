/*
 * Holds one key record: id, algorithm version, flag bits, raw key bytes, signature, r1r2 bytes,
 * timestamp and metadata string. The constructor sets every field, and the getters return them
 * with no setters. The byte arrays are kept and returned as the same references the caller passed
 * in, so changes to them by any holder are seen by all.
 */
package com.brilevel.ltkm.unitobjects;

//-----------------------------------------------------------
//BrilevelKeys
public class BrilevelKey {

	/**
	 * Each constant is a single-bit mask tested against getFlags() with a bitwise AND. For
	 * example, flags 0x00000202 has FLAG_HAS_SIGN and FLAG_READ_ONLY set. Bits 0x20 to 0x80 are
	 * not defined here.
	 */
	static final public int FLAG_PURGE       = 0x00000001;
	static final public int FLAG_HAS_SIGN    = 0x00000002;
	static final public int FLAG_VAULT_KEY   = 0x00000004;
	static final public int FLAG_IS_LOCAL    = 0x00000008;
	static final public int FLAG_NO_BACKUP   = 0x00000010;
	static final public int FLAG_IS_CLEAR_TEXT = 0x00000100;
	static final public int FLAG_READ_ONLY = 	 0x00000200;
	static final public int FLAG_DELETED =       0x00000400;
	static final int MAXKEYSIZE = 64;

	public BrilevelKey( long keyid, int alg, int flags, byte[] key, byte[] sig, byte[] r1r2, long time, String meta ) {
		this.keyId = keyid;
		this.key = key;
		this.algVersion = alg;
		this.flags = flags;
		this.timestamp = time;
		this.signature = sig;
		this.r1r2 = r1r2;
		this.timestamp = time;
		this.meta = meta;
	}

	public byte[] getKey() { return this.key; };
	public long getKeyID() { return this.keyId; };
	public int getAlgVersion() { return this.algVersion; };
	public byte[] getSignature() { return this.signature; };
	public int getFlags() { return this.flags; };
	public byte[] getR1R2() { return this.r1r2; };
	public long getTimestamp() { return this.timestamp; };
	public String getMeta() { return this.meta; };

	private byte[] key;
	private long keyId;
	private int flags;
	private int algVersion;
	private byte[] signature;
	private byte[] r1r2;
	private long timestamp;
	private String meta;
}
