/*
 * A JPanel that sets a plain 12-point Arial font.
 */
package com.brilevel.ui;

import java.awt.Font;

import javax.swing.JPanel;

public class BrilevelJPanel extends JPanel {

    public BrilevelJPanel() {
		super();
		setFont(new Font("Arial", Font.PLAIN, 12));
    }
}
