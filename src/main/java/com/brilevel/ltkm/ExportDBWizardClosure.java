/*
 * Window listener for ExportDBWizard that, when its window closes, re-enables the main UI, hides
 * the wizard and clears its text.
 */
package com.brilevel.ltkm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExportDBWizardClosure extends WindowAdapter {

    private final ExportDBWizard wizard;

    ExportDBWizardClosure(ExportDBWizard wizard) {
        this.wizard = wizard;
    }

    public void windowClosing(WindowEvent e)
    {
        wizard.theUI.setEnabled(true);
        wizard.setVisible(false);
        wizard.resetAllText();
    }

}
