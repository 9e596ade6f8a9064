/*
 * A read-only text area using plain 12-point Arial.
 */
package com.brilevel.ui;

import java.awt.Font;

import javax.swing.JTextArea;

public class BrilevelJTextArea extends JTextArea {
    
    public BrilevelJTextArea() {
        super();
		setEditable(false);
		setFont(new Font("Arial", Font.PLAIN, 12));
    }
}
