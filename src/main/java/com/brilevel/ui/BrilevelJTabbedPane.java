/*
 * A JTabbedPane with only the default constructor.
 */
package com.brilevel.ui;

import javax.swing.JTabbedPane;

public class BrilevelJTabbedPane extends JTabbedPane {

    public BrilevelJTabbedPane() {
        super();
    }
}
