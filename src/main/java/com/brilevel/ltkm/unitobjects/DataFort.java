/*
 * Describes one DataFort appliance by id, numeric type code, names, description, status and
 * product name. The is predicates classify the device by comparing type with the constants below,
 * and one type can fall in several groups. For example, SAN_2_0 counts as SAN, pool, 2.0S and
 * dual, while NAS_3_0_DCC counts as NAS, iSCSI, 3.0 DCC and dual. toString returns the name, so
 * Swing lists and trees that render items with toString display it.
 */
package com.brilevel.ltkm.unitobjects;

//-----------------------------------------------------------
//DataFort

public class DataFort {
	public DataFort( String dfid,
			         int type,
			         String dfname,
			         String hostname,
			         String description,
			         int status,
			         String productname )
	{
		this.dfid=dfid;
		this.type=type;
		this.dfname=dfname;
		this.hostname=hostname;
		this.description=description;
		this.status = status;
		this.productname = productname;
	}
	
	public String getID() { return this.dfid; }
	public int getType() { return this.type; }
	public String getName() { return this.dfname; }
	public String getHostname() { return this.hostname; }
	public String getDescription() { return this.description; }
	public int getStatus() { return this.status; };
	public String getProductName() { return this.productname; };
	
	public String toString() { return getName(); }
	
	/**
	 * True for type codes 1, 2, 4, 5, 11 and 12.
	 */
	public boolean isNAS() { if( (this.type == NAS_1_0) || (this.type == NAS_1_5)  || 
							     (this.type == NAS_1_6) || (this.type == NAS_2_0)  || 
							     (this.type == NAS_3_0_DCC) || (this.type == NAS_3_0_DCCN) ) 
							     return true; else return false; };
	public boolean isSAN() { if( (this.type == SAN_1_5) || (this.type == SAN_1_6) || 
							     (this.type == SAN_2_0) ) return true; else return false; };
	/**
	 * True for codes 9 and 7, so SAN_2_0 counts as both SAN and pool.
	 */
	public boolean isPool() { if( (this.type == SAN_1_8) || (this.type == SAN_2_0) ) return true; else return false; };
	/**
	 * Besides the two ISCSI types, both NAS 3.0 types also count as iSCSI.
	 */
	public boolean isISCSI() { if( (this.type == ISCSI_1_6) || (this.type == ISCSI_2_0) 
								   || (this.type == NAS_3_0_DCC) || (this.type == NAS_3_0_DCCN) ) return true; else return false; }
	public boolean isCrypto2_0() { if( this.type == NAS_2_0 ) return true; else return false; }
	public boolean isCrypto2_0S() { if( (this.type == SAN_2_0) || (this.type == NAS_3_0_DCCN) || (this.type == ISCSI_2_0 ) ) return true; else return false; }
	public boolean isCrypto30DCC() { boolean result = false; if( this.type == NAS_3_0_DCC ) result = true;  return result; };
	public boolean isDual() { if( (this.type == NAS_3_0_DCC) || (this.type == NAS_3_0_DCCN) || (this.type == SAN_2_0) ) return true; else return false; }
	
	
	/**
	 * Type codes stored in type. UNDETERMINED, which is 0, matches none of the predicates, so all
	 * of them return false.
	 */
	public static final int UNDETERMINED = 0;
	public static final int NAS_1_0 = 1;
	public static final int NAS_1_5 = 2;
	public static final int SAN_1_5 = 3;
	public static final int NAS_1_6 = 4;
	public static final int NAS_2_0 = 5;
	public static final int SAN_1_6 = 6;
	public static final int SAN_2_0 = 7;
	public static final int ISCSI_1_6 = 8;
	public static final int SAN_1_8 = 9;
	public static final int ISCSI_2_0 = 10;
	public static final int NAS_3_0_DCC = 11;
	public static final int NAS_3_0_DCCN = 12;
	
	/**
	 * Indexed by type code. It holds seven entries, covering codes 0 to 6, so a larger code used
	 * as an index throws ArrayIndexOutOfBoundsException.
	 */
	public static String theDescriptions[] = { "Undetermined", "DataFort E440 (NAS)", "DataFort E510 (NAS)", "DataFort FC520 (SAN)", "DataFort E510 (NAS)", "DataFort E610 (NAS)",
						                       "DataFort FC220 (SAN)" };
	
	/**
	 * Status values compared with getStatus(): 1 for active, 2 for inactive.
	 */
	public static int DATAFORT_ACTIVE = 1;
	public static int DATAFORT_INACTIVE = 2;
	
	public static String DFID_NULL_VALUE  		= "00000000000000000000";
	
	/**
	 * Display labels for the four device views: iSCSI, NAS, pool (tape) and SAN (disk).
	 */
	public static String ISCSI_COMPONENT = "ISCSI View";
	public static String NAS_COMPONENT = "NAS View";
	public static String POOL_COMPONENT = "Tape View";
	public static String SAN_COMPONENT	= "Disk View";
	
	private String dfid;
	private int type;
	private String dfname;
	private String hostname;
	private String description;
	private int status;
	private String productname;
}
