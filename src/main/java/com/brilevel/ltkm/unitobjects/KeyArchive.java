/*
 * Records one key archive entry: a numeric id, a master key id, a DataFort id, a name, a time and
 * a crypto generation code.
 */
package com.brilevel.ltkm.unitobjects;

@SuppressWarnings("serial")
public class KeyArchive
{
	public KeyArchive(long kaid, String mkid, String dfid, String name, long time, int crygen)
	{
		this.kaid = kaid;
		this.mkid = mkid;
		this.dfid = dfid;
		this.name = name;
		this.time = time;
		this.cryptogeneration = crygen;
	}
	/**
	 * Without a generation argument, the record gets CRYPTO_GEN_UNKNOWN, which is 50000.
	 */
	public KeyArchive(long kaid, String mkid, String dfid, String name, long time)
	{
		this.kaid = kaid;
		this.mkid = mkid;
		this.dfid = dfid;
		this.name = name;
		this.time = time;
		this.cryptogeneration = CRYPTO_GEN_UNKNOWN;
	}
	public long getID()
	{
		return kaid;
	}
	public String getMasterKeyID()
	{
		return mkid;
	}
	public String getDataFortID()
	{
		return dfid;
	}
	public String getName()
	{
		return name;
	}
	public long getTime()
	{
		return time;
	}
	public int getCryptoGeneration()
	{
		return cryptogeneration;
	}
	private long kaid;
	private String mkid;
	private String name;
	private String dfid;
	private long time;
	private int cryptogeneration;
	
	public static int CRYPTO_GEN_UNKNOWN = 50000;
	/**
	 * The generation codes count up from the unknown value, so CRYPTO_GEN_1 is 50001 and
	 * CRYPTO_GEN_30DCC is 50004.
	 */
	public static int CRYPTO_GEN_1 = CRYPTO_GEN_UNKNOWN + 1;
	public static int CRYPTO_GEN_2 = CRYPTO_GEN_UNKNOWN + 2;
	public static int CRYPTO_GEN_2S = CRYPTO_GEN_UNKNOWN + 3;
	public static int CRYPTO_GEN_30DCC = CRYPTO_GEN_UNKNOWN + 4;

	public static int DCR_CRYPTO_1_KEYSIZE = 64;
	public static int DCR_CRYPTO_1_WRAPPED_KEYSIZE = 140;

}
