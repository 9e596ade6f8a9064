/*
 * Paints each cryptainer table cell as a fresh padded JLabel and appends "(translated)" when the
 * key catalog reports that row's cryptainer as translated to its config DB. It reads rows directly
 * from the model's theData array, so it must be built with the same model the table displays. The
 * foreground colour is decided in order: default blue, then selection black, then inactive status,
 * then translated mapping status. Catalog failures fall back to plain text.
 */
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
 * Table Cell Renderer to use with JTable for indicating translated cryptainers
 *
 */
public class CryptainerTableCellRenderer extends DefaultTableCellRenderer {
    
    /**
     * Creates a default table cell renderer.
     */
    public CryptainerTableCellRenderer(CryptainerTableModel model, KeyCatalog kc) {
        super();
        theModel = model;
        theKeyCatalog = kc;
    }

	public Component getTableCellRendererComponent(
	                   JTable table,
		               Object value,
		               boolean isSelected,
		               boolean hasFocus,
		               int row,
		               int column
	) {

 	    JLabel t = new JLabel();
 	    t.setBackground(Color.white);
        // JLabel is non-opaque by default, so without this the white or gray background would not
        // be painted.
        t.setOpaque(true);
 	    
 	       // Returns a blank white label for a stale row index instead of indexing past the end of
 	       // the array.
 	       if (row >= theModel.theData.length) {
 	           // row may be out of range when the model data
 	           // has shrunk before the table was repainted
 	           return t;
 	       } 
 	    
 	    try {
            if (theKeyCatalog.isCryptainerTranslatedToCDB(theModel.theData[row].getDBMapping().getConfigDBID(), 
                                                          theModel.theData[row].getCryptainer().getID())) 
            {
	  	          t.setText(" "+value.toString()+" (translated) ");
	        }
	        else {
 	  	          t.setText(" "+value.toString()+" ");                        
	        }
 	    } catch (Exception de) {
 	    	// Only unexpected exceptions are logged, and only when the catalog and its parent
 	    	// exist; BrilevelException is treated as a normal "not translated" outcome.
 	    	if (! (de instanceof BrilevelException) && theKeyCatalog != null &&
 	    	theKeyCatalog.getParent() != null) {
 	    		theKeyCatalog.getParent().getAuditor().log(Level.WARNING, "", de);
 	    	}
            t.setText(" "+value.toString()+" ");                       
 	    }       
        t.setForeground(BrilevelDefines.DCR_BLUE.brighter().brighter());

 	    t.setBackground(Color.white);
	    if (isSelected) {
	        t.setBackground(BrilevelDefines.DCR_GRAY);
	        t.setForeground(Color.black.brighter());
	    }
        
        // These checks run after the selection colours, so inactive and translated rows keep their
        // colour when selected, and translated wins when both apply.
        if  (theModel.theData[row].getCryptainer().getStatus() == Cryptainer.STATUS_INACTIVE) {
	  	          t.setForeground(BrilevelDefines.DCR_DELCRYPTAINER);
	    }
        
        if  (theModel.theData[row].getDBMapping().getStatus() == ConfigDBToCryptainerKeyMapping.STATUS_TRANSLATED) {
	  	          t.setForeground(BrilevelDefines.DCR_TRANSLATED_CRYPTAINER);
	    }
        
	    return t;

	 } 
	 	
 	 /** Reference to the list of displayable Cryptainers */
 	 protected CryptainerTableModel theModel;
	 
    /** Reference to keycatalog with the tables */
    protected KeyCatalog theKeyCatalog;
 
} // This ends the cryptainer table cell renderer
