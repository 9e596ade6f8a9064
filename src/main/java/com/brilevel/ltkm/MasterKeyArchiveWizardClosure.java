/*
 * On window close, re-enables the main UI, sends the wizard back to its first screen, and clears
 * its mode fields and text before hiding it. In slave mode it also resets the screens and text of
 * theCryptKeyGenWiz and theKeyTranslationWizard.
 */
package com.brilevel.ltkm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MasterKeyArchiveWizardClosure extends WindowAdapter
{

    MasterKeyArchiveWizardClosure(MasterKeyArchiveWizard wizard)
    {
	this.wizard = wizard;
    }

    public void windowClosing(WindowEvent e)
    {
	wizard.theUI.setEnabled(true);
	wizard.showFirstScreen();
	// isSlave must be read before it is cleared below; otherwise the other two wizards would never
	// be reset.
	if (wizard.isSlave)
	{
	    wizard.theUI.theCryptKeyGenWiz.resetScreen();
	    wizard.theUI.theCryptKeyGenWiz.resetAllText();
	    wizard.theUI.theKeyTranslationWizard.resetAllText();
	    wizard.theUI.theKeyTranslationWizard.resetScreen();
	}
	wizard.isSlave = false;
	wizard.recoveryType = -1;
	wizard.optimizedRecovery = false;
	wizard.resetAllText();
	wizard.setVisible(false);
    }

    private final MasterKeyArchiveWizard wizard;
}
