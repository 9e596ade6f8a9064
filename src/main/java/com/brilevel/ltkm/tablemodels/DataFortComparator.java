package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.DataFort;

import java.util.Comparator;

// Define a comparator helper class for sorting in the JTable
// Comparator for DataFort data based on attribute and order.
public final class DataFortComparator implements Comparator
{
   // The order in which to sort
   private int order = ASCENDING_ORDER;
   public static int ASCENDING_ORDER = 1;
   public static int DESCENDING_ORDER = -1;

   // The attribute id on which to sort
   private int attribid;

   /**
    * Any value but DESCENDING_ORDER becomes ascending, so order is always 1 or -1.
    */
   public DataFortComparator(int attribid, int order) {
   	// Default to ascending for any other order value
      if (order != DESCENDING_ORDER) {
          order = ASCENDING_ORDER;
      }
      this.order = order;
      this.attribid = attribid;
   }

   public int compare(Object ob1, Object ob2) {
       int valcomp = 0; 
       // Will be called for every pair of objects

       DataFort df1 = (DataFort)ob1;
       DataFort df2 = (DataFort)ob2;

       // Are we sorting on value, status, etc
       switch (attribid) {
          case 0:      // Sort on df id
             valcomp = df1.getID().compareTo(df2.getID());                  
             break;
          case 1:     // Sort on dataFort name
             valcomp = (df1.getName().compareTo(df2.getName()));
             break;
          case 2:  // sort on dataFort type
               // Types are compared as decimal text, not as numbers, so "10" sorts before "9".
               String temp1 = Integer.toString(df1.getType());
               String temp2 = Integer.toString(df2.getType());
               valcomp = temp1.compareTo(temp2);
             break;
          case 3:  // sort on dataFort description
               valcomp = df1.getDescription().compareTo(df2.getDescription());
             break;
       }
       
       // return the comparison value times the order 
       return order * valcomp;
                                   
   }


}
