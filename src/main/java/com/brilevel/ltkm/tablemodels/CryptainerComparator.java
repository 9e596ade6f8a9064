package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerDisplayUnit;
import com.brilevel.ltkm.unitobjects.CryptainerKey;

import java.util.Comparator;

// Define a comparator helper class for sorting in the JTable
// Comparator for any type of data based on attribute and order.
public final class CryptainerComparator implements Comparator {
    // The order in which to sort
    private int order = ASCENDING_ORDER;
    public static int ASCENDING_ORDER = 1;
    public static int DESCENDING_ORDER = -1;
    
    // The attribute id on which to sort
    private int attribid;

    /**
     * Any order other than DESCENDING_ORDER becomes ascending. So order is always 1 or -1, and
     * multiplying by it only flips the sign of the result.
     */
    public CryptainerComparator(int attribid, int order) {
        if (order != DESCENDING_ORDER)
            order = ASCENDING_ORDER;
        this.order = order;
        this.attribid = attribid;
    }

/**
 * Both arguments must be CryptainerDisplayUnit, or the casts throw ClassCastException. An attribid
 * with no case leaves valcomp at 0, so every pair is equal and the stable object sort keeps the
 * current order.
 */
public int compare(Object ob1, Object ob2) {
        int valcomp = 0; 
        // Will be called for every pair of objects

        // Get cryptainers
        Cryptainer o1 = ((CryptainerDisplayUnit)ob1).getCryptainer();
        Cryptainer o2 = ((CryptainerDisplayUnit)ob2).getCryptainer();

        // Are we sorting on value, status, etc
        switch (attribid) {
        case Cryptainer.ATTRIB_CRYPTAINER_NAME:        // Sort on cryptainer name
            valcomp = o1.getName().compareTo(o2.getName());                  
            break; 
        case CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME:     // Sort on key name
            valcomp = ((CryptainerDisplayUnit)ob1).getKeyName().compareTo(((CryptainerDisplayUnit)ob2).getKeyName());                  
            break; 
        case Cryptainer.ATTRIB_CRYPTAINER_CRYPTKEYID:      // Sort on cryptainer keyid
            valcomp = ((CryptainerDisplayUnit)ob1).getMapping().getCryptainerKeyID().compareTo(((CryptainerDisplayUnit)ob2).getMapping().getCryptainerKeyID());                  
            break;
        case Cryptainer.ATTRIB_CRYPTAINER_KEYVERSION:     // Sort on key version 
            // Versions are compared as numbers, so 9 sorts before 10.
            valcomp = new Long(  ((CryptainerDisplayUnit)ob1).getMapping().getVersion()  ).compareTo(
                                    new Long(  ((CryptainerDisplayUnit)ob2).getMapping().getVersion()  ));
            break;
        case Cryptainer.ATTRIB_VIRTUAL_SHARE:  // Sort on vshare name
            valcomp = o1.getVirtualShareName().compareTo(o2.getVirtualShareName());           
            break;
        case Cryptainer.ATTRIB_VIRTUAL_SERVER: // Sort on vserver name
            valcomp = o1.getVirtualServerName().compareTo(o2.getVirtualServerName());                     
            break;
        case Cryptainer.ATTRIB_REAL_SHARE:  // Sort on rshare name
            valcomp = o1.getRealShareName().compareTo(o2.getRealShareName());           
            break;
        case Cryptainer.ATTRIB_REAL_SERVER: // Sort on rserver name
            valcomp = o1.getRealServerName().compareTo(o2.getRealServerName());                  
            break;
        }
        
        // return the comparison value times the order 
        return order * valcomp;
                                    
    }


}
