package com.brilevel.ltkm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class KeyTranslationWizardClosure extends WindowAdapter{
    
    private final KeyTranslationWizard wizard;
    
    KeyTranslationWizardClosure (KeyTranslationWizard wizard) {
        this.wizard = wizard;
    }
    
    /**
     * On close of window re-enable the UI, reset
     * the wizard and hide it.
     * 
     * 
     * @param e
    */
    public void windowClosing(WindowEvent e) {
        // The main window is re-enabled first, so it is back in use even if a reset fails.
        wizard.theUI.setEnabled(true);
        wizard.resetScreen();
        wizard.resetAllText();
        wizard.setVisible(false);
    }
}
