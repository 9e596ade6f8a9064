package com.brilevel.ltkm.tablemodels;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.unitobjects.ConfigDBToCryptainerKeyMapping;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ui.BrilevelDefines;

import java.awt.Color;
import java.awt.Component;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * SANCryptainerTableCellRenderer class is responsible for determining how the
 * cells in a JTable are rendered.
 *
 */
public class SANCryptainerTableCellRenderer
	extends DefaultTableCellRenderer
{
	protected SANCryptainerTableModel theModel = null;
	protected KeyCatalog theKeyCatalog = null;

	public SANCryptainerTableCellRenderer(SANCryptainerTableModel model, KeyCatalog kc)
	{
		theModel = model;
		theKeyCatalog = kc;
	}

	/**
	 * getTableCellRendererComponent method is used to change properties (such as
	 * colour) of a cell based on information about which row, column it is in.
	 * @param table The table to which the cell belongs.
	 * @param value value of cell being rendered.
	 * @param isSelected true if cell is currently selected by user
	 * @param hasFocus true if cell currently has keyboard focus
	 * @param row row in table
	 * @param column column in table
	 * @return the cell renderering component for this cell.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
												   boolean isSelected, boolean hasFocus,
												   int row, int column)
	{
		// A fresh label is built for each cell. Without setOpaque its white background would not
		// be painted.
		JLabel label = new JLabel();
		label.setOpaque(true);
		label.setBackground(Color.white);
		// Padding rows past the data, which the model reports to fill a page, render as blank
		// white cells.
		if (row >= theModel.theData.length)
			return label;
		// mark cells whose cryptainer has been translated to the config DB
		try {
			boolean is_translated = theKeyCatalog.isCryptainerTranslatedToCDB(theModel.theData[row].getDBMapping().getConfigDBID(),
						theModel.theData[row].getSANCryptainer().getID());
			if (is_translated) {

				label.setText(" " + value.toString() + " (translated) ");

			} else {

				label.setText(" " + value.toString() + " ");
			}

		} catch (Exception e) {

			// BrilevelException is not logged. Other failures are logged as warnings only when the
			// catalog and its parent exist. Either way the cell shows its value without the
			// translated marker.
			if (!(e instanceof BrilevelException) && theKeyCatalog != null && theKeyCatalog.getParent() != null) {

				theKeyCatalog.getParent().getAuditor().log(Level.WARNING, "", e);
			}
			label.setText(" " + value.toString() + " ");
		}

		label.setForeground (BrilevelDefines.DCR_BLUE.brighter().brighter());
		label.setBackground(Color.white);

		if (isSelected)
		{
			label.setBackground(BrilevelDefines.DCR_GRAY);
			label.setForeground(Color.black.brighter());
		}

		// Order matters: the translated-mapping colour overrides the inactive-cryptainer colour,
		// which overrides the selection foreground.
		if (theModel.theData[row].getSANCryptainer().getStatus() == Cryptainer.STATUS_INACTIVE)
			label.setForeground(BrilevelDefines.DCR_DELCRYPTAINER);

		if (theModel.theData[row].getDBMapping().getStatus() == ConfigDBToCryptainerKeyMapping.STATUS_TRANSLATED)
			label.setForeground(BrilevelDefines.DCR_TRANSLATED_CRYPTAINER);

		return label;
	}
}
