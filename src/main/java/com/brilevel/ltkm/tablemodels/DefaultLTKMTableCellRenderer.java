package com.brilevel.ltkm.tablemodels;

import com.brilevel.ui.BrilevelDefines;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The default table cell renderer for LTKM swing.
 *
 */
public class DefaultLTKMTableCellRenderer extends DefaultTableCellRenderer {
    
    /**
     * Creates a default table cell renderer.
     */
    public DefaultLTKMTableCellRenderer() {
        super();
    }
     // Override superclass method here
    /**
     * Returns a label showing <code>value</code> for the cell being rendered.
     * 
     * @param value  the value for this cell; if value is 
     *               <code>null</code> no component is returned
     * @see JLabel#setText
     *
     */
	public Component getTableCellRendererComponent(
	                   JTable table,
		               Object value,
		               boolean isSelected,
		               boolean hasFocus,
		               int row,
		               int column
	) {

	    // A null value yields no component at all, rather than a blank label.
	    if (value == null)
	    	return null;
	    
 	    // The label must be opaque, or its white or gray background is not painted.
 	    JLabel t = new JLabel();
 	    t.setOpaque(true);

        t.setForeground(BrilevelDefines.DCR_BLUE.brighter());

 	    t.setBackground(Color.white);
 	    // Pads the text with one space on each side so it does not touch the cell borders.
 	    t.setText(" "+value.toString()+" ");
	    // Selection overrides both default colours.
	    if (isSelected) {
	        t.setBackground(BrilevelDefines.DCR_GRAY);
	        t.setForeground(Color.black.brighter());
	    }
        
	    return t;

	 } 
 	
} // This ends the default table cell renderer
