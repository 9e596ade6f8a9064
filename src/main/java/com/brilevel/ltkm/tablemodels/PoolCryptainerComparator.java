package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainerDisplayUnit;

import java.util.Comparator;

public class PoolCryptainerComparator implements Comparator {
    public  static int      ASCENDING_ORDER = 1;
    public  static int      DESCENDING_ORDER = -1;

    private int             order = PoolCryptainerComparator.ASCENDING_ORDER;
    private int             attribid;

    public PoolCryptainerComparator(int attribid, int order) {
        if ( order != DESCENDING_ORDER )
            order = ASCENDING_ORDER;
        this.order = order;
        this.attribid = attribid;
    }
    /**
     * Compares its two objects for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.
     */
    public int compare(Object o1, Object o2) {
        PoolCryptainer          cr1 = ((PoolCryptainerDisplayUnit)o1).getPoolCryptainer();
        PoolCryptainer          cr2 = ((PoolCryptainerDisplayUnit)o2).getPoolCryptainer();

        switch( attribid ){
            case PoolCryptainer.ATTRIB_CRYPTAINER_CRYPTKEYID: // key ID
                return order * ((PoolCryptainerDisplayUnit)o1).getMapping().getCryptainerKeyID().compareTo( ((PoolCryptainerDisplayUnit)o2).getMapping().getCryptainerKeyID() );
            case CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME: // key name
                return order * ((PoolCryptainerDisplayUnit)o1).getKeyName().compareTo( ((PoolCryptainerDisplayUnit)o2).getKeyName() );
            case PoolCryptainer.ATTRIB_POOL_LABEL: // pool label
                return order * cr1.getPoolLabel().compareTo( cr2.getPoolLabel() );
            case PoolCryptainer.ATTRIB_MEDIA_LABEL: // media label
                return order * cr1.getMediaLabel().compareTo( cr2.getMediaLabel() );
            case PoolCryptainer.ATTRIB_POOL_NAME: // pool name
                return order * cr1.getPoolName().compareTo( cr2.getPoolName() );
            case PoolCryptainer.ATTRIB_KEY_EXPIRATION_DATE: // expiration date
                return order * new Long(((PoolCryptainerDisplayUnit)o1).getPoolCryptainer().getPurgeTimeStamp()).compareTo( new Long(((PoolCryptainerDisplayUnit)o2).getPoolCryptainer().getPurgeTimeStamp()) );
            case PoolCryptainerTableModel.ATTRIB_KEY_CREATION_DATE: // key creation date
                return order * new Long(((PoolCryptainerDisplayUnit)o1).getKey().getTimestamp()).compareTo( new Long( ((PoolCryptainerDisplayUnit)o2).getKey().getTimestamp() ) );
            case PoolCryptainerTableModel.ATTRIB_KEY_TYPE: // key type
                return order * new Integer( cr1.getType() ).compareTo( new Integer( cr2.getType() ) );
            default:
                return 0;
        }
    }
}
