/*
 * A JRadioButton that does not take focus on mouse click, matching the other Brilevel buttons.
 */
package com.brilevel.ui;

import javax.swing.JRadioButton;

public class BrilevelJRadioButton extends JRadioButton {
    
    public BrilevelJRadioButton() {
        super();
        setRequestFocusEnabled(false);
    }
    
    public BrilevelJRadioButton(String label) {
        super(label);
        setRequestFocusEnabled(false);
    }

}
