/*
 * A JFrame that tries to use the Windows look and feel and swaps its title-bar icon between an
 * active and an inactive image as the window gains and loses activation.
 */
package com.brilevel.ui;

import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class BrilevelJFrame extends JFrame {
    
    ImageIcon brilevelIcon;
    ImageIcon brilevelIconOff;
    
    public BrilevelJFrame(String title) {
        super(title);
        try {
            // Throws where that look and feel is not available; the empty catch keeps the current
            // one. It affects only components created afterwards.
            UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        } catch (Exception exc) { /* in case of problems, just use default mode */ }
        // Paths are relative file names, so loading depends on the working directory.
        brilevelIcon = new ImageIcon("com/brilevel/ui/images/DatafortIcon.gif");
        brilevelIconOff = new ImageIcon("com/brilevel/ui/images/DatafortIconOff.gif");
        setIconImage(brilevelIcon.getImage());
        addWindowListener(new WindowAdapter() {
            public void windowActivated(WindowEvent evt) {
                setIconImage(brilevelIcon.getImage());
            }
            
            public void windowDeactivated(WindowEvent evt) {
                setIconImage(brilevelIconOff.getImage());
            }
        });
    }
    
    /**
     * Places this frame's top-left corner at the given frame's position before showing it, so the
     * new window opens over the old one.
     */
    public void setVisibleAtFrameLocation(JFrame theFrame) {
        final Point l = theFrame.getLocation();
        setLocation(l);
        setVisible(true);
    }
    
    public static void main(String [] args) {
        BrilevelJFrame frame = new BrilevelJFrame("Test");
        frame.setVisible(true);
    }
}
