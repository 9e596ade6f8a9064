package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.DataFort;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * A table model for the client's view of DataFort data,
 * sortable by clicking on the column headers.
 */
public class DataFortTableModel extends AbstractTableModel
                                implements MouseListener, MouseMotionListener
{
  // We need to store a list of the columns
  public static final String[] theColNames = {
      "DataFort ID", "DataFort Name", "Type", "Description"
  };

  // We need to store a list of the data
  DataFort[] theData;

  /**
   * Constructs a DataFortTableModel from an array of DataForts.
   * @param data DataFort[] with one DataFort per row
   */
  public DataFortTableModel(DataFort[] data) {
     // Assign to class variables
     theData = data;
  }

 /* (non-Javadoc)
  * @see javax.swing.table.TableModel#isCellEditable(int, int)
  */
 public boolean isCellEditable(int rowIndex, int colIndex) {
     // Every cell is read-only.
     return false;
 }
 
 /**
  * Update the local table model data instance with a new set of pre-existing display objects.
  * 
  * @param data DataFort[]
  */
 public void setModelData(DataFort[] data) {
     // Holds the given array, not a copy. Header sorts reorder that same array in place.
     theData = data;
     fireTableDataChanged();
     return;
 }

 ////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////
 //////// Interface methods (TableModel)
 ////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////

 /**
  * Return the number of columns in the table.
  * @return The number of columns
  */
 public int getColumnCount() {
     return theColNames.length;
 }

 /**
  * Return the number of rows in the table
  * @return The number of rows
  */
 public int getRowCount() {
 	// Null data shows as an empty table.
 	if (theData == null)
 		return 0;	
     return theData.length;
 }

 /**
  * Return object which is at row, col in the table.
  * @param row The row of the object to return
  * @param col The column of the object to return
  * @return An object at (row, col)
  */
 public Object getValueAt(int row, int col) {
       if (row >= theData.length) {
           // row may be out of range when the model data
           // has shrunk before the table was repainted
           return new String("");
       } 
       
    // Cases follow theColNames. A new column needs a header, a case here and a branch in
    // mouseReleased.
    switch (col)  {
       case 0:
          return (theData[row].getID());
       case 1:
          return (theData[row].getName());
       case 2:
           // The Type cell reads as the product name followed by "(NAS)" or "(SAN)". Sorting this
           // column uses getType, not this text, so the order need not follow the displayed
           // strings.
           StringBuffer sb = new StringBuffer();
           sb.append(theData[row].getProductName());
           sb.append(" ");
           if (theData[row].isNAS()) {
                sb.append("(NAS)");
           } else {
               sb.append("(SAN)");
           }
           return sb.toString();
       case 3:
          return (theData[row].getDescription());
       default:
          return (new String(""));
   }
 }
 
 /**
  * There is no range check, so row must index the current data. Row order changes after each
  * header sort.
  */
 public String getDFID(int row) {
    return (theData[row].getID());
 }

 /** @return the row of the DataFort with this ID, -1 if none */
 public int getRowGivenDFID(String dfid) {
    // A linear scan that returns the first match. A row index found here goes stale once a header
    // sort reorders theData.
    for (int i = 0; i < theData.length; i++) {
       if (theData[i].getID().equals(dfid)) return i;
    }
    return -1;
 }


 /**
  * Returns the name of a column at specified position.
  * @param column Column of desired name
  * @return Column name
  */
 public String getColumnName(int column) {
     return theColNames[column];
 }

 ////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////
 //////// Interface methods for MouseListener
 ////////////////////////////////////////////////////////////////
 ////////////////////////////////////////////////////////////////

 /**
  * When the mouse is released on a column of a table, initiate sort
  * on the column, ensuring first that the mouse was not dragged.
  * @param e The mouse event generated when releasing the mouse
  */
 public void mouseReleased(MouseEvent e) {
   int colindex;

   // Dragging a header to move or resize a column sets this flag, and the next press clears it. So
   // the release that ends a drag never sorts.
   if (mouseJustDragged)
     return;
   Point selpoint = e.getPoint();
   colindex = ((JTableHeader)e.getSource()).columnAtPoint(selpoint);
   if (colindex < 0)
     return;
   // The header text, not the index, picks the attribute, so sorting follows the column even after
   // it has been moved.
   String headerVal =((JTableHeader)e.getSource()).getTable().getColumnName(colindex);
   
   // Sort on DataFort ID
   if (headerVal.equals(theColNames[0])) {
       // Sort in the current sort order
       Arrays.sort(theData,new DataFortComparator(0, theSortOrder));
       fireTableDataChanged();
   }
   else if (headerVal.equals(theColNames[1])) {
       // Sort in the current sort order
       Arrays.sort(theData,new DataFortComparator(1, theSortOrder));
       fireTableDataChanged();
   }   
   else if (headerVal.equals(theColNames[2])) {
       // Sort in the current sort order
       Arrays.sort(theData,new DataFortComparator(2, theSortOrder));
       fireTableDataChanged();
   } else if (headerVal.equals(theColNames[3])) {
       // Sort in the current sort order
       Arrays.sort(theData,new DataFortComparator(3, theSortOrder));
       fireTableDataChanged();
   } 
   // Flips after every release that gets this far, so clicks alternate between ascending and
   // descending. The direction is shared by all columns, so a first click on another column may
   // sort descending.
   theSortOrder = -theSortOrder;
 }
 /** Resets the drag flag and records the click */
 public void mouseClicked(MouseEvent e) {
   mouseJustDragged = false;
   mouseJustClicked = true;
 }

 /** Part of abstract superclass (no action for this) */
 public void mousePressed(MouseEvent e) {
   mouseJustDragged = false;
 }

 /** Part of abstract superclass (no action to perform) */
 public void mouseEntered(MouseEvent e) {
 }

 /** Part of abstract superclass (no action to perform) */
 public void mouseExited(MouseEvent e) {
 }

   // A member field for ordering the sort
  protected int theSortOrder = CryptainerComparator.ASCENDING_ORDER;

  

 /**
  * Listens for the mouse being dragged on the table.
  * If mouse dragging, record that mouse has been dragged.
  * @param e The mouse event generated when dragging over the table
  */
 public void mouseDragged(MouseEvent e) {
   mouseJustDragged = true;
 }

   /** Records that the mouse was moved.  If over column, update the tool tip */
 public void mouseMoved(MouseEvent e) {
   Point selpoint = e.getPoint();

   int colindex = ((JTableHeader)e.getSource()).columnAtPoint(selpoint);
   // Every header column shows the sort hint.
   if (colindex > -1 && colindex < theColNames.length) {
     ((JTableHeader)e.getSource()).setToolTipText("Click to sort");
     } else
       ((JTableHeader)e.getSource()).setToolTipText("");
 }

 private boolean mouseJustDragged = false;
 private boolean mouseJustClicked = false;

}
