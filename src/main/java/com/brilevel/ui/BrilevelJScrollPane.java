/*
 * A scroll pane with a see-through viewport that gives BrilevelJTable its header explicitly.
 */
package com.brilevel.ui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class BrilevelJScrollPane extends JScrollPane {
    
    public BrilevelJScrollPane() {
        super();
	setBackground(Color.white);
		// A non-opaque viewport lets the white background show through.
		getViewport().setOpaque(false);
    }
    
	
    public BrilevelJScrollPane(JComponent jc) {
	super(jc);
    	getViewport().setOpaque(false);
	// The comparison is on exact class name, so subclasses of BrilevelJTable are not matched.
	if (jc.getClass().toString().equals("class com.brilevel.ui.BrilevelJTable")) {
	    setColumnHeaderView(((JTable)jc).getTableHeader());
	    ((JTable)jc).getTableHeader();
	}
	// Runs for any component that already has a header, not only tables.
	if (getColumnHeader() != null) {
	    getColumnHeader().setOpaque(false);
	}
    }
}
