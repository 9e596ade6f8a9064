package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerDisplayUnit;
import com.brilevel.ltkm.unitobjects.CryptainerKey;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

// Defines Cryptainer data model for JTable
// with sorting by clicking on the column headers.
public class CryptainerTableModel extends AbstractTableModel 
        implements MouseListener, MouseMotionListener{

    /**
     * This is the same array the caller passed to setModelData. Header sorts reorder it in place,
     * so the caller sees the new order. It stays null until setModelData is first called.
     */
    protected CryptainerDisplayUnit[] theData;
    
    // The data is supplied later through setModelData
    public CryptainerTableModel(CryptainerDisplayUnit[] cdu) {
    }
        
    /**
     * Holds the array, not a copy. fireTableDataChanged makes the JTable re-read the row count and
     * every cell.
     */
    public void setModelData(CryptainerDisplayUnit[] cdu) {
        theData = cdu;
        fireTableDataChanged();   
        return;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return theColNames.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
    	// Null data shows as an empty table, which covers the time before setModelData is first
    	// called.
    	if (theData == null)
    		return 0;
        return theData.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
       if (row >= theData.length) {
           // row may be out of range when the model data
           // has shrunk before the table was repainted
           return new String("");
       } 
       // Cases follow the order of theColNames. Adding a column needs a header, a case here and a
       // branch in mouseReleased.
       switch (col) {
           case 0:
               return (theData[row].getMapping().getCryptainerKeyID());
           case 1:
               return (theData[row].getKeyName());
           case 2: 
               return (theData[row].getCryptainer().getVirtualServerName());
           case 3:
               return (theData[row].getCryptainer().getVirtualShareName());
           case 4:
               return (theData[row].getCryptainer().getName());
           case 5:
               return (theData[row].getCryptainer().getRealServerName());
           case 6:
               return (theData[row].getCryptainer().getRealShareName());
           case 7: 
               // The version is boxed as a Long so it can be returned as a cell Object.
               return new Long(theData[row].getMapping().getVersion());
           default:
               return new String("");
       }
   }
    
   /**
    * There is no range check, so row must be a valid index into the current data.
    */
   public String getCKID(int row) {
       return (theData[row].getMapping().getCryptainerKeyID());
   }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int col) {
        return theColNames[col];
    }

 	 /** Column headers */
 	private static final String[] theColNames = {
 		"Key ID", "Key Name", "Virtual Server", "Virtual Share", 
		"Cryptainer Name",	"Real Server", "Real Share", "Key Version"
 		};
    
    // /////////////////////////////////////////////////////////////
    // Now for the MouseListener interface:
    /**
     * Listens for a mouse release on a column header, and initiates 
     * a column sort for LTKM swing.
     * 
     * If the mouse happened to be released on a column, and it wasn't dragged 
     * beforehand, it will trigger a sort.
     */
    public void mouseReleased(MouseEvent e) {
        int colindex;

        // mouseDragged sets this flag and the next mousePressed clears it. So the release that
        // ends a header drag, such as moving or resizing a column, never sorts.
        if (mouseJustDragged) {
            return;
        }
        Point selpoint = e.getPoint();
        // columnAtPoint returns -1 when the point lies past the last column.
        colindex = ((JTableHeader)e.getSource()).columnAtPoint(selpoint);
        if (colindex < 0) {
            return;
        }
        // The header text, not the index, picks the sort attribute, so sorting stays correct after
        // columns are reordered in the view.
        String headerVal =((JTableHeader)e.getSource()).getTable().getColumnName(colindex);
        
        // Sort on Key ID
        if (headerVal.equals(theColNames[0])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(Cryptainer.ATTRIB_CRYPTAINER_CRYPTKEYID, theSortOrder));
            fireTableDataChanged();
        }
        else if (headerVal.equals(theColNames[1])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME, theSortOrder));
            fireTableDataChanged();
        }   
        else if (headerVal.equals(theColNames[2])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(Cryptainer.ATTRIB_VIRTUAL_SERVER, theSortOrder));
            fireTableDataChanged();
        }
        // Sort on Virtual Share
        else if (headerVal.equals(theColNames[3])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(Cryptainer.ATTRIB_VIRTUAL_SHARE, theSortOrder));
            fireTableDataChanged();
        } 
        // Sort on cryptainer name
        else if (headerVal.equals(theColNames[4])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(Cryptainer.ATTRIB_CRYPTAINER_NAME, theSortOrder));
            fireTableDataChanged();
        }
        // Real Server data
        // ///////////////////
        else if (headerVal.equals(theColNames[5])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(Cryptainer.ATTRIB_REAL_SERVER, theSortOrder));
            fireTableDataChanged();
        } 
        else if (headerVal.equals(theColNames[6])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(Cryptainer.ATTRIB_REAL_SHARE, theSortOrder));
            fireTableDataChanged();
        } 
        else if (headerVal.equals(theColNames[7])) {
            // Sort in the current sort order
            Arrays.sort(theData,new CryptainerComparator(Cryptainer.ATTRIB_CRYPTAINER_KEYVERSION, theSortOrder));
            fireTableDataChanged();
        }
        // This flips after every release that gets this far, even one whose header matched no
        // branch. For example, theSortOrder 1 sorts ascending and then becomes -1, so the next
        // click sorts descending. The direction is shared by all columns.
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

  /** Records that the mouse was dragged */
  public void mouseDragged(MouseEvent e) {
    mouseJustDragged = true;
  }

    /** Records that the mouse was moved.  If over column, update the tool tip */
  public void mouseMoved(MouseEvent e) {
    Point selpoint = e.getPoint();

    int colindex = ((JTableHeader)e.getSource()).columnAtPoint(selpoint);
    // Only header columns 0 to 3 show the sort hint.
    if ((colindex > -1) && (colindex < 4)) {
      ((JTableHeader)e.getSource()).setToolTipText("Click to sort");
      } else
        ((JTableHeader)e.getSource()).setToolTipText("");
  }

  private boolean mouseJustDragged = false;
  private boolean mouseJustClicked = false;

}
