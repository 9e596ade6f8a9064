package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.ISCSICryptainerDisplayUnit;

import java.util.Comparator;

// Define a comparator helper class for sorting in the JTable
// Comparator for any type of data based on attribute and order.
public class ISCSICryptainerComparator implements Comparator {
    // The order in which to sort
    private int order = ASCENDING_ORDER;
    public static int ASCENDING_ORDER = 1;
    public static int DESCENDING_ORDER = -1;
    
    // The attribute id on which to sort
    private int attribid;

    /**
     * Any order other than DESCENDING_ORDER becomes ascending. So order is always 1 or -1, and it
     * only flips the sign of the result.
     */
    public ISCSICryptainerComparator(int attribid, int order) {
        if (order != DESCENDING_ORDER)
            order = ASCENDING_ORDER;
        this.order = order;
        this.attribid = attribid;
    }

/* (non-Javadoc)
 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
 */
public int compare(Object ob1, Object ob2) {
        // Both arguments must be ISCSICryptainerDisplayUnit, or the casts throw
        // ClassCastException. An unmatched attribid leaves valcomp at 0, so the stable object sort
        // keeps the current order.
        int valcomp = 0; 
        // Will be called for every pair of objects

        // Get cryptainers
        ISCSICryptainer o1 = ((ISCSICryptainerDisplayUnit)ob1).getISCSICryptainer();
        ISCSICryptainer o2 = ((ISCSICryptainerDisplayUnit)ob2).getISCSICryptainer();

        // Are we sorting on value, status, etc
        switch (attribid) {
        case ISCSICryptainer.ATTRIB_CRYPTAINER_NAME:        // Sort on cryptainer name
            valcomp = o1.getName().compareTo(o2.getName());                  
            break; 
        case CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME:     // Sort on key name
            valcomp = ((ISCSICryptainerDisplayUnit)ob1).getKeyName().compareTo(((ISCSICryptainerDisplayUnit)ob2).getKeyName());                  
            break; 
        case ISCSICryptainer.ATTRIB_CRYPTAINER_CRYPTKEYID:      // Sort on cryptainer keyid
            valcomp = ((ISCSICryptainerDisplayUnit)ob1).getMapping().getCryptainerKeyID().compareTo(((ISCSICryptainerDisplayUnit)ob2).getMapping().getCryptainerKeyID());                  
            break;
        case ISCSICryptainer.ATTRIB_TARGET_NAME:    // Sort on iSCSI target name
            valcomp = o1.getTargetName().compareTo(o2.getTargetName());                  
            break; 
        case ISCSICryptainer.ATTRIB_LUN:     // Sort on iSCSI LUN name
            valcomp = o1.getLun().compareTo(o2.getLun());                  
            break; 
        case ISCSICryptainerTableModel.ATTRIB_CRYPTAINERKEY_CREATION_DATE:     // Sort on key timestamp 
            // Timestamps are compared numerically as Long values, so with ascending order the
            // smaller timestamp comes first.
            valcomp = new Long(  ((ISCSICryptainerDisplayUnit)ob1).getKey().getTimestamp()  ).compareTo(
                                    new Long(  ((ISCSICryptainerDisplayUnit)ob2).getKey().getTimestamp()  ));
            break;
        }
        
        // return the comparison value times the order 
        return order * valcomp;
                                    
    }


}
