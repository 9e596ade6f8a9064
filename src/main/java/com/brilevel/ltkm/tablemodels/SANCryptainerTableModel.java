/*
 * Supplies SAN cryptainer display units to a JTable as seven columns and sorts them when
 * registered as a mouse listener on the table's JTableHeader. Key ID and key version come from
 * each unit's mapping, the key name from the unit itself, and the remaining columns from its
 * SANCryptainer. The protected theData array is read directly by SANCryptainerTableCellRenderer,
 * and sorting reorders that same array in place. A drag flag set between press and release keeps
 * header drags from sorting.
 */
package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.LTKMUI;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.unitobjects.SANCryptainerDisplayUnit;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * SANCryptainerTableModel class is used to provide SAN cryptainer data for a
 * JTable and sorts it when a column header is clicked.
 *
 */
public class SANCryptainerTableModel
	extends AbstractTableModel
	implements MouseListener, MouseMotionListener
{
	private static final String[] theColNames = {"Key ID",
												 "Key Name",
												 "Host Port WWN",
												 "Port WWN",
												 "Lun",
												 "Name",
												 "Key Version"
											     };

	/**
	 * getRowCount can report more rows than this array holds, so any code indexing it must check
	 * the length first, as getValueAt and the renderer do.
	 */
	protected SANCryptainerDisplayUnit[] theData;
	protected int theSortOrder = SANCryptainerComparator.ASCENDING_ORDER;
	private boolean mouseJustDragged = false;
	private boolean mouseJustClicked = false;

	public SANCryptainerTableModel(SANCryptainerDisplayUnit[] cdu)
	{
		theData = cdu;
	}

	public void setModelData(SANCryptainerDisplayUnit[] data)
	{
		theData = data;
		fireTableDataChanged();
	}

	public int getColumnCount()
	{
		return theColNames.length;
	}

	public int getRowCount()
	{
		if (theData == null)
			return 0;

		// always show at least 23 rows, padding with empty ones
		if (theData.length <= LTKMUI.NUM_OF_TABLE_ENTRIES_PER_PAGE)
			return LTKMUI.NUM_OF_TABLE_ENTRIES_PER_PAGE;

		return theData.length;
	}

	public Object getValueAt(int row, int column)
	{
		// Padding rows land here: with 5 units, every row from 5 up to the page size minus one
		// returns an empty string.
		if (row >= theData.length)
			return new String("");

		switch (column) {

			case 0:
				return theData[row].getMapping().getCryptainerKeyID();

			case 1:
				return theData[row].getKeyName();

			case 2:
				return theData[row].getSANCryptainer().getHostPortWWN();

			case 3:
				return theData[row].getSANCryptainer().getPortWWN();

			case 4:
				return theData[row].getSANCryptainer().getLun();

			case 5:
				return theData[row].getSANCryptainer().getInfo();

			case 6:
				// Boxed so the cell holds an object; SANCryptainerComparator compares the same
				// version numerically.
				return new Long(theData[row].getMapping().getVersion());

			default:
				return new String("");
		}
	}

	/**
	 * Has no bounds check, so it is only valid for rows below theData.length; a padding row index
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public String getCKID(int row)
	{
		return theData[row].getMapping().getCryptainerKeyID();
	}

	public String getColumnName(int col)
	{
		return theColNames[col];
	}

	public void mouseClicked(MouseEvent mouseEvent) {

		mouseJustDragged = false;
		mouseJustClicked = true;
	}

	public void mouseDragged(MouseEvent mouseEvent) {

		// Marks a header drag so the next release skips sorting.
		mouseJustDragged = true;
	}

	public void mouseEntered(MouseEvent mouseEvent) {}

	public void mouseExited(MouseEvent mouseEvent) {}

	public void mouseMoved(MouseEvent mouseEvent) {}

	public void mousePressed(MouseEvent mouseEvent) { mouseJustDragged = false; }

	public void mouseReleased(MouseEvent mouseEvent) {

		if (mouseJustDragged)
			return;

		Point point = mouseEvent.getPoint();
		// -1 outside any column ends handling before the sort and before the order flip.
		int colindex = ((JTableHeader)mouseEvent.getSource()).columnAtPoint(point);
		if (colindex < 0)
			return;
		// The table's getColumnName maps the view index to the model column, so name matching
		// still works after columns are reordered.
		String headerVal = ((JTableHeader)mouseEvent.getSource()).getTable().getColumnName(colindex);

		// Each header name selects one SANCryptainerComparator attribute ID; key ID and key
		// version are taken from the mapping.
		if (headerVal.equals(theColNames[0])) {

			Arrays.sort(theData, new SANCryptainerComparator(SANCryptainer.ATTRIB_CRYPTAINER_CRYPTKEYID, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[1])) {

			Arrays.sort(theData, new SANCryptainerComparator(CryptainerKey.ATTRIB_CRYPTAINERKEY_NAME, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[2])) {

			Arrays.sort(theData, new SANCryptainerComparator(SANCryptainer.ATTRIB_HOST_PORT_WWN, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[3])) {

			Arrays.sort(theData, new SANCryptainerComparator(SANCryptainer.ATTRIB_PORT_WWN, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[4])) {

			Arrays.sort(theData, new SANCryptainerComparator(SANCryptainer.ATTRIB_LUN, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[5])) {

			Arrays.sort(theData, new SANCryptainerComparator(SANCryptainer.ATTRIB_CRYPTAINER_INFO, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[6])) {

			Arrays.sort(theData, new SANCryptainerComparator(SANCryptainer.ATTRIB_CRYPTAINER_KEYVERSION, theSortOrder));
			fireTableDataChanged();

		}
		// SANCryptainerComparator treats anything but -1 as ascending, so negating from 1 toggles
		// between 1 and -1. The first click sorts ascending and the next descending, even when the
		// second click is on another column.
		theSortOrder = -theSortOrder;
	}
}
