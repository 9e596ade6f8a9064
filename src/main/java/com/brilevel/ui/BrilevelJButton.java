/*
 * A JButton whose constructors all turn off focus on mouse click, so pressing it leaves keyboard
 * focus where it was.
 */
package com.brilevel.ui;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class BrilevelJButton extends JButton {
    
    public BrilevelJButton() {
        super();
        setRequestFocusEnabled(false);
    }
    
    public BrilevelJButton(String label) {
        super(label);
        setRequestFocusEnabled(false);
    }
    
    public BrilevelJButton(ImageIcon i1) {
	super(i1);
        setRequestFocusEnabled(false);
    }
    
    public BrilevelJButton(ImageIcon i1, ImageIcon i2) {
        super(i1);
        // The second icon serves both pressed and disabled states.
        setPressedIcon(i2);
        setDisabledIcon(i2);
        setRequestFocusEnabled(false);
    }

    
}
