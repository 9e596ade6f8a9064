package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.KeyArchive;

import java.util.Comparator;

// Sort the rows of the KeyArchiveTableModel
public final class KeyArchiveComparator implements Comparator {
    public  static int      ASCENDING_ORDER = 1;
    public  static int      DESCENDING_ORDER = -1;

    private int             order = ASCENDING_ORDER;
    private int             attribid;

    public KeyArchiveComparator(int attribid, int order) {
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
        KeyArchive ka1 = (KeyArchive) o1;
        KeyArchive ka2 = (KeyArchive) o2;
        switch( attribid ){
            case 0: // ID
                return order * Long.compare( ka1.getID(), ka2.getID() );
            case 1: // Name
                return order *  ka1.getName().compareTo( ka2.getName() );
            case 2: // DataFort ID
                return order *  ka1.getDataFortID().compareTo( ka2.getDataFortID() );
            case 3: // MasterKeyID
                return order *  ka1.getMasterKeyID().compareTo( ka2.getMasterKeyID());
            case 4: // Time
                return order *  Long.compare( ka1.getTime(), ka2.getTime() );
            default:
                return 0;
        }
    }
}
