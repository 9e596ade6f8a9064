/*
 * Closing the main window hides it and ends the whole program through LTKMLauncher.exit, which
 * also clears the running flag.
 */
package com.brilevel.ltkm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class LTKMUIClosure extends WindowAdapter
{

    LTKMUIClosure(LTKMUI ui)
    {
	this.ui = ui;
    }

    public void windowClosing(WindowEvent e)
    {
	ui.setVisible(false);
	LTKMLauncher.exit();
    }

    private final LTKMUI ui;
}
