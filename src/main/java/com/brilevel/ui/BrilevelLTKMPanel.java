/*
 * A JPanel set to plain 12-point Arial.
 */
package com.brilevel.ui;

import java.awt.Font;

import javax.swing.JPanel;

public class BrilevelLTKMPanel extends JPanel {
    public BrilevelLTKMPanel() {
		super();
		setFont(new Font("Arial", Font.PLAIN, 12));
    }
}
