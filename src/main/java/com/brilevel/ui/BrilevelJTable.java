/*
 * A JTable whose model constructor removes borders, grid lines and cell gaps and allows only one
 * whole row to be selected at a time.
 */
package com.brilevel.ui;

import java.awt.Dimension;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableModel;

public class BrilevelJTable extends JTable {
    
    public BrilevelJTable() {
        super();
    }
    
    public BrilevelJTable(TableModel tm) {
        super(tm);
        setBorder(new EmptyBorder(0,0,0,0));
        getTableHeader();
        // Zero spacing leaves no pixel gap between cells, so rows render as continuous bands.
        setIntercellSpacing(new Dimension(0,0));
        setShowGrid(false);
        setColumnSelectionAllowed(false);
        setRowSelectionAllowed(true);
	setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
    }
}
