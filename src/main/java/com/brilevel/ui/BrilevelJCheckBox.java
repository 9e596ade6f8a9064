/*
 * A JCheckBox that, like the other Brilevel buttons, does not take focus on mouse click.
 */
package com.brilevel.ui;

import javax.swing.JCheckBox;

public class BrilevelJCheckBox extends JCheckBox {
    
    public BrilevelJCheckBox() {
        super();
        setRequestFocusEnabled(false);
    }
    
    public BrilevelJCheckBox(String label) {
        super(label);
        setRequestFocusEnabled(false);
    }
}
