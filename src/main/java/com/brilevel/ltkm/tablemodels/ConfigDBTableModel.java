/*
 * Supplies a read-only Swing table of configuration database backups, one row per array element,
 * with the five columns named in theColNames. Most cells come straight from each backup. The
 * DataFort column resolves an ID through the catalog. setModelData swaps in a new array and
 * notifies listeners so the table re-reads it.
 */
package com.brilevel.ltkm.tablemodels;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ConfigDBCatalog;
import com.brilevel.ltkm.unitobjects.ConfigDBBackup;

import java.util.Date;

import javax.swing.table.AbstractTableModel;

/**
 * Table Model to use with JTable for showing saved configuration database backups
 *
 */
public class ConfigDBTableModel extends AbstractTableModel {

    public ConfigDBTableModel(ConfigDBBackup[] cdbList, ConfigDBCatalog catalog) {
        theData = cdbList;
        theCatalog = catalog;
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
        return theData.length;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
        // Column index follows the order of theColNames, and any index past 4 yields an empty
        // string.
        switch (col) {
            case 0:
                return (theData[row].getID());
            case 1:
                try {
                    // Looks up the backup's DataFort ID in the catalog to get a display name; a
                    // BrilevelException from the lookup leaves the cell empty instead of failing
                    // the paint.
                    return theCatalog.getDataFortGivenID(
                                theData[row].getDataFortID()).getName();
                } catch (BrilevelException de) {
                    return new String("");
                }
            case 2:
                return theData[row].getLocation();
            case 3:
                // Wraps the stored long in a Date, which reads it as milliseconds since the epoch,
                // so the cell shows a timestamp.
                return new Date(theData[row].getTime());
            case 4:
                return theData[row].getOriginalConfigDBID();
            default:
                return new String("");
        }
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    public String getColumnName(int col) {
        return theColNames[col];
    }

    public String getCDBID(int row) {
        return (theData[row].getID());
        
    }
    public void setModelData(ConfigDBBackup[] cdbList) {
        theData = cdbList;
        fireTableDataChanged();
        return;
    }
    /** Column Headers */
    private String[] theColNames = {
        "Database ID", "DataFort Name", "Location Saved", "Time Saved", "Original ID" };
    private ConfigDBBackup[] theData;
    private ConfigDBCatalog theCatalog;
}
