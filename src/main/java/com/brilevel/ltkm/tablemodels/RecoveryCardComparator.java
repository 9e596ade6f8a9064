package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.RecoveryCard;

import java.util.Comparator;

/**
 * Implements a comparison on recovery cards.
 */
public final class RecoveryCardComparator implements Comparator {
    public  static int      ASCENDING_ORDER = 1;
    public  static int      DESCENDING_ORDER = -1;

    private int             order = ASCENDING_ORDER;
    private int             attribid;

    public RecoveryCardComparator(int attribid, int order) {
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
        RecoveryCard rc1 = (RecoveryCard) o1;
        RecoveryCard rc2 = (RecoveryCard) o2;
        switch( attribid ){
            case 0: // label
                return order *  rc1.getLabel().compareTo( rc2.getLabel() );
            case 1: // comment
                return order *  rc1.getComment().compareTo( rc2.getComment() );
            case 2: // ID
                return order *  rc1.getID().compareTo( rc2.getID() );
            default:
                return 0;
        }
    }
}
