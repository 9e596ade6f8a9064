/*
 * A JLabel whose constructors all set a plain 12-point Arial font.
 */
package com.brilevel.ui;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class BrilevelJLabel extends JLabel {

    public BrilevelJLabel() {
        super();
        setFont(new Font("Arial", Font.PLAIN, 12));
    }
    
    public BrilevelJLabel(String label) {
        super(label);
        setFont(new Font("Arial", Font.PLAIN, 12));
    }
	
    public BrilevelJLabel(ImageIcon img, int align) {
	super(img, align);
        setFont(new Font("Arial", Font.PLAIN, 12));
    }
    
    public BrilevelJLabel(ImageIcon img) {
        super(img);
        setFont(new Font("Arial", Font.PLAIN, 12));
    }
}
