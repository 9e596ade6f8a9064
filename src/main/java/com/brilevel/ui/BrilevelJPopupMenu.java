/*
 * A JPopupMenu whose optional label is passed unchanged to Swing.
 */
package com.brilevel.ui;

import javax.swing.JPopupMenu;

public class BrilevelJPopupMenu extends JPopupMenu {

    public BrilevelJPopupMenu() {
        super();
    }
	
    public BrilevelJPopupMenu(String label) {
        super(label);
    }
}
