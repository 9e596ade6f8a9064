/*
 * Holds one SAN cryptainer record as immutable state: the ID, host and target port WWNs, the LUN,
 * descriptive info, flags, status, type, an LBA range, a clear-text LBA range and an optional
 * cryptainer key ID. The two constructors differ only in whether a key ID is supplied. Both store
 * every value as given without validation, and getters read the values back. Static constants name
 * attribute codes, two status values and two type codes. CryptainerKeyArchiveDOM compares against
 * the type codes when it labels a SAN entry.
 */
package com.brilevel.ltkm.unitobjects;

/**
This encapsulates the information related to each SAN cryptainer type
*/
public class SANCryptainer{
    /**
     * Constructor
     */
    public SANCryptainer(String cryptainerid, String hostPortWWN, String portWWN, String lun, String cryptainerInfo, int flags, int status,int type ,long startlba, long endlba, long startclrtxtlba, long endclrtxtlba){
        // The key ID is left null here; use the other constructor when a key ID is known.
        this.cryptainerid = cryptainerid;
        this.hostPortWWN = hostPortWWN;
        this.portWWN = portWWN;
        this.lun = lun;
        this.cryptainerInfo = cryptainerInfo;
        this.cryptainerkeyid = null;
        this.status = status;
        this.flags = flags;
        this.type=type;
        this.startLBA=startlba;
        this.endLBA=endlba;
        this.startClrtxtLBA=startclrtxtlba;
        this.endClrtxtLBA=endclrtxtlba;
    }
    /**
     * Constructor
     */
    public SANCryptainer(String cryptainerid, String hostPortWWN, String portWWN, String lun, String cryptainerInfo, int flags, String cryptainerkeyid, int status,int type ,long startlba, long endlba, long startclrtxtlba, long endclrtxtlba){
        // Makes the same assignments as the first constructor plus the key ID. Nothing checks that
        // startlba is not above endlba, and the same goes for the clear-text range.
        this.cryptainerid = cryptainerid;
        this.hostPortWWN = hostPortWWN;
        this.portWWN = portWWN;
        this.lun = lun;
        this.cryptainerInfo = cryptainerInfo;
        this.cryptainerkeyid = cryptainerkeyid;
        this.flags = flags;
        this.status = status;
        this.type=type;
        this.startLBA=startlba;
        this.endLBA=endlba;
        this.startClrtxtLBA=startclrtxtlba;
        this.endClrtxtLBA=endclrtxtlba;
    }

    public String getID(){
        return this.cryptainerid;
    }
    public String getInfo(){
        return this.cryptainerInfo;
    }
    public String getHostPortWWN(){
        return this.hostPortWWN;
    }
    public String getPortWWN(){
        return this.portWWN;
    }
    public String getLun(){
        return this.lun;
    }
    public int getStatus(){
        return this.status;
    }
    public int getFlags(){
        return this.flags;
    }
    /**
     * Returns null for objects built with the constructor that takes no key ID.
     */
    public String getCryptainerKeyID(){
        return this.cryptainerkeyid;
    }
    public int getType(){
        return this.type;
    }
    public long getStartLBA(){
        return this.startLBA;
    }
    public long getEndLBA(){
        return this.endLBA;
    }
    public long getStartClrtxtLBA(){
        return this.startClrtxtLBA;
    }
    public long getEndClrtxtLBA(){
        return this.endClrtxtLBA;
    }

    /**
     * These are the two values expected in the status field, but neither constructor enforces
     * them.
     */
    public static int STATUS_ACTIVE=0;
    public static int STATUS_INACTIVE=1;
    /**
     * Attribute codes run from 200 to 210, one for each stored property except the ID and the key
     * ID.
     */
    public static final int ATTRIB_HOST_PORT_WWN=200;
    public static final int ATTRIB_PORT_WWN=201;
    public static final int ATTRIB_LUN=202;
    public static final int ATTRIB_CRYPTAINER_INFO=203;
    public static final int ATTRIB_CRYPTAINER_FLAGS=204;
    public static final int ATTRIB_CRYPTAINER_STATUS=205;
    public static final int ATTRIB_CRYPTAINER_TYPE=206;
    public static final int ATTRIB_SAN_DISK_START_LBA=207;
    public static final int ATTRIB_SAN_DISK_END_LBA=208;
    public static final int ATTRIB_SAN_DISK_CLRTXT_START_LBA=209;
    public static final int ATTRIB_SAN_DISK_CLRTXT_END_LBA=210;

    /**
     * A separate set of codes numbered from 1; none of the getters here uses them.
     */
    public static final int ATTRIB_CRYPTAINER_NAME=1;
    public static final int ATTRIB_CRYPTAINER_CRYPTKEYID=2;
    public static final int ATTRIB_CRYPTAINER_KEYVERSION=3;
    /**
     * Type codes for the type field. CryptainerKeyArchiveDOM writes "san-disk" only for DISK and
     * writes "san-tape" for any other value, including TAPE.
     */
    public static final int SAN_CRYPT_TYPE_DISK = 10001;
    public static final int SAN_CRYPT_TYPE_TAPE = 10002;
    /**
     * Field 'cryptainerid' is the unique identifier of the SAN cryptainer.
     */
    private String cryptainerid;
    private String hostPortWWN;
    private String portWWN;
    private String cryptainerInfo;
    private String lun;
    private int status;

    private long startLBA;
    private long endLBA;
    private long startClrtxtLBA;
    private long endClrtxtLBA;
    /**
     * Field 'cryptainerkeyid'
     * Null when the cryptainer was created without a key ID.
     */
    private String cryptainerkeyid;
    private int flags;
    private int type;
}
