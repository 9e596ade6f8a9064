/*
 * Supplies recovery card rows to a JTable, showing each RecoveryCard as its label, comment and ID.
 * It also sorts its array in place when it is registered as a mouse and motion listener on that
 * table's JTableHeader. The press, drag and release handlers share a drag flag so that dragging a
 * header does not sort, and the sort direction flips after each handled release.
 */
package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.unitobjects.RecoveryCard;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

/**
 * RecoveryCardTableModel class is used to provide recovery card data for a
 * JTable and sorts it when a column header is clicked.
 *
 */
public class RecoveryCardTableModel
	extends AbstractTableModel
	implements MouseListener, MouseMotionListener
{
	private static final String[] theColNames = {"Recovery Card Label",
												 "Security Domain",
												 "Recovery Card ID"
											    };

	/**
	 * Held by reference, not copied, so a header-click sort reorders the caller's array as well.
	 */
	private RecoveryCard[] theData;
	protected int theSortOrder = CryptainerComparator.ASCENDING_ORDER;
	private boolean mouseJustDragged = false;
	private boolean mouseJustClicked = false;

	public RecoveryCardTableModel(RecoveryCard[] data)
	{
		theData = data;
	}

	public void setModelData(RecoveryCard[] data)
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

		return theData.length;
	}

	public Object getValueAt(int row, int column)
	{
		// Rows past the array's end yield an empty string instead of an index error.
		if (row >= theData.length)
			return new String("");

		switch (column) {

			case 0:
				return theData[row].getLabel();

			case 1:
				return theData[row].getComment();

			case 2:
				return theData[row].getID();

			default:
				return new String("");

		}
	}

	public String getColumnName(int col)
	{
		return theColNames[col];
	}

	public void mouseReleased(MouseEvent mouseEvent)
	{
		if (mouseJustDragged)
			return;

		Point point = mouseEvent.getPoint();
		// columnAtPoint gives -1 outside any column, which returns before sorting and before the
		// direction flip.
		int colindex = ((JTableHeader)mouseEvent.getSource()).columnAtPoint(point);
		if (colindex < 0)
			return;
		// Asking the table, not this model, converts the view index to the model column, so a
		// moved header still sorts the column it shows.
		String headerVal = ((JTableHeader)mouseEvent.getSource()).getTable().getColumnName(colindex);

		if (headerVal.equals(theColNames[0])) {

			Arrays.sort(theData, new RecoveryCardComparator(0, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[1])) {

			Arrays.sort(theData, new RecoveryCardComparator(1, theSortOrder));
			fireTableDataChanged();

		} else if (headerVal.equals(theColNames[2])) {

			Arrays.sort(theData, new RecoveryCardComparator(2, theSortOrder));
			fireTableDataChanged();

		}
		// The direction is shared across columns: an ascending sort on column 0 followed by a
		// click on column 2 sorts column 2 the other way.
		theSortOrder = -theSortOrder;
	}

	public void mouseClicked(MouseEvent mouseEvent)
	{
		mouseJustDragged = false;
		mouseJustClicked = true;
	}

	public void mousePressed(MouseEvent mouseEvent) { mouseJustDragged = false; }

	public void mouseEntered(MouseEvent mouseEvent) {}

	public void mouseExited (MouseEvent mouseEvent) {}

	public void mouseDragged(MouseEvent mouseEvent) {
		// Marks a header drag, such as a column move or resize, so the following release skips
		// sorting.
		mouseJustDragged = true;
	}

	public void mouseMoved(MouseEvent mouseEvent)
	{
		Point point = mouseEvent.getPoint();
		int colindex = ((JTableHeader)mouseEvent.getSource()).columnAtPoint(point);

		// Shows the sort hint over any column and clears it when columnAtPoint returns -1.
		if (colindex > -1 && colindex < 4)
			((JTableHeader)mouseEvent.getSource()).setToolTipText("Click to sort");

		else
			((JTableHeader)mouseEvent.getSource()).setToolTipText("");
	}
}
