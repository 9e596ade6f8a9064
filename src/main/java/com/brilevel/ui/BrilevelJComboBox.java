package com.brilevel.ui;

import javax.swing.JComboBox;

/**
 * Adds no behavior; unlike the buttons, it keeps default focus handling.
 */
public class BrilevelJComboBox extends JComboBox {
    
    public BrilevelJComboBox() {
        super();
    }
    /**
     * This is the preferred constructor for adding strings
     */
    public BrilevelJComboBox(Object []items) {
        super(items);
    }
}
