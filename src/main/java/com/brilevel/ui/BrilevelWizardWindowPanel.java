/*
 * A fixed-size wizard panel of 390 by 235 pixels with a raised bevel and an inner margin in the
 * background colour. Its constructor also tries to install the Windows look and feel, silently
 * keeping the current one if that fails. main shows the panel alone inside a BrilevelJFrame for a
 * quick visual check.
 */
package com.brilevel.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class BrilevelWizardWindowPanel extends JPanel {
    
    public static final int DCR_WIZARD_WIDTH = 390;
    public static final int DCR_WIZARD_HEIGTH = 235;
        
    public BrilevelWizardWindowPanel() {
        super();
        try {

            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception exc) { /* in case of problems, just use default mode */ }
        
        // The bevel is drawn outside, and inside it a 7-pixel matte in DCR_BACKGROUND pads the
        // content on all four sides.
        setBorder(
        BorderFactory.createCompoundBorder(
        BorderFactory.createRaisedBevelBorder(), 
        BorderFactory.createMatteBorder(7,7,7,7, BrilevelDefines.DCR_BACKGROUND)));
        // Equal preferred, minimum and maximum sizes ask layout managers to keep the panel at
        // exactly 390 by 235.
        setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
    }
    
    
    public static void main(String [] args) {
        BrilevelWizardWindowPanel frame = new BrilevelWizardWindowPanel();
        BrilevelJFrame jframe = new BrilevelJFrame("");
        jframe.getContentPane().add(frame);
        // pack sizes the frame around the panel's preferred size.
        jframe.pack();
        jframe.setVisible(true);
    }
}
