package com.brilevel.ui;

import javax.swing.JPasswordField;

/**
 * Together these overrides stop the text from moving through the clipboard in either direction.
 */
public class BrilevelJPasswordField extends JPasswordField {

    /** Paste is disabled */
    public void paste() {
    }

    /** This is disabled */
    public void copy() {
    }

    /** This is disabled */
    public void cut() {
    }
}
