/*
 * A JTextField; the string argument is its initial text.
 */
package com.brilevel.ui;

import javax.swing.JTextField;

public class BrilevelJTextField extends JTextField {
    
    public BrilevelJTextField() {
        super();
    }
    
    public BrilevelJTextField(String label) {
        super(label);
    }
}
