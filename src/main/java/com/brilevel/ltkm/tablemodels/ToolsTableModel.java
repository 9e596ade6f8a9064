/*
 * Serves a read-only two-column table of tool names and purposes taken from the static arrays of
 * ToolsInstructionsPanel, with the row count following the tool array's length.
 */
package com.brilevel.ltkm.tablemodels;

import com.brilevel.ltkm.ui.ToolsInstructionsPanel;

import javax.swing.table.AbstractTableModel;

/**
 * ToolsTableModel class is used to provide data for the JTable used in the
 * Tools and Instructions panel.
 *
 */
public class ToolsTableModel
		extends AbstractTableModel
{
	private String[] theHeaders = { "Tool Name", "Purpose" };

	public int getColumnCount()
	{
		return theHeaders.length;
	}

	public int getRowCount()
	{
		return ToolsInstructionsPanel.theTools.length;
	}

	public String getColumnName(int column)
	{
		return theHeaders[column];
	}

	public Object getValueAt(int row, int column)
	{
		if (row >= ToolsInstructionsPanel.theTools.length)
			return new String("");

		switch (column) {

			case 0:
				return ToolsInstructionsPanel.theTools[row].trim();

			case 1:
				// Indexed in parallel with theTools, so theDescriptions needs at least as many
				// entries; trim drops the whitespace around each value.
				return ToolsInstructionsPanel.theDescriptions[row].trim();

			default:
				return new String("");
		}
	}

	public boolean isCellEditable(int row, int col)
	{
		return false;
	}
}
