/*
 * A JMenuItem that only passes its optional label to the Swing constructor.
 */
package com.brilevel.ui;

import javax.swing.JMenuItem;

public class BrilevelJMenuItem extends JMenuItem {

    public BrilevelJMenuItem() {
        super();
    }

    public BrilevelJMenuItem(String label) {
        super(label);
    }
}
