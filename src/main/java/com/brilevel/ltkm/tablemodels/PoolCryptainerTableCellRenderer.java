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

public class PoolCryptainerTableCellRenderer extends DefaultTableCellRenderer {

    public PoolCryptainerTableCellRenderer(PoolCryptainerTableModel model, KeyCatalog kc) {
        super();
        this.theModel = model;
        this.theKeyCatalog = kc;
    }

    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {
        JLabel label = new JLabel();
        label.setOpaque(true);
        label.setBackground( Color.white );

        if ( row >= theModel.theData.length ) {
            return label;
        }

        try {
                if ( theKeyCatalog.isCryptainerTranslatedToCDB( theModel.theData[row].getDBMapping().getConfigDBID(),
                                                               theModel.theData[row].getPoolCryptainer().getID() ) ) {
                    label.setText( " " + value.toString() + " (translated) " );
                } else {
                    label.setText(  " " + value.toString()  + " " );
                }

        }
        catch( Exception e ) {
            if ( ! (e instanceof BrilevelException) ) {
                if ( theKeyCatalog != null && theKeyCatalog.getParent( ) != null ) {
                    theKeyCatalog.getParent( ).getAuditor( ).log( Level.WARNING, "", e );
                }
            }
            label.setText( " " + value.toString() + " " );
        }
        label.setForeground( BrilevelDefines.DCR_BLUE.brighter().brighter() );
        label.setBackground( Color.white );
        if ( isSelected ){
            label.setBackground( BrilevelDefines.DCR_GRAY );
            label.setForeground( Color.black.brighter() );
        }

        if ( theModel.theData[row].getPoolCryptainer().getStatus() == Cryptainer.STATUS_INACTIVE ) {
            label.setForeground( BrilevelDefines.DCR_DELCRYPTAINER );
        }
        if ( theModel.theData[row].getDBMapping().getStatus() == ConfigDBToCryptainerKeyMapping.STATUS_TRANSLATED ) {
            label.setForeground( BrilevelDefines.DCR_TRANSLATED_CRYPTAINER );
        }

        return label;
    } // getTableCellRendererComponent

    /* instance data */
    protected PoolCryptainerTableModel theModel;
    protected KeyCatalog               theKeyCatalog;

} // PoolCryptainerTableCellRenderer
