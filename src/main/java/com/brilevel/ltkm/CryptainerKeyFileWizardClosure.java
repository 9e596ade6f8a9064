/*
 * Closes a CryptainerKeyFileWizard: re-enables its main UI, hides it, and resets it and the UI's
 * master key archive wizard.
 */
package com.brilevel.ltkm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CryptainerKeyFileWizardClosure extends WindowAdapter {
	CryptainerKeyFileWizardClosure(final CryptainerKeyFileWizard wizard) {
		this.wizard = wizard;
	}
	
	public void windowClosing(WindowEvent e){
		wizard.theUI.setEnabled(true);
		wizard.setVisible(false);
		wizard.resetScreen();
		wizard.resetAllText();
		wizard.theUI.theMasterKeyArchiveGenWiz.resetAllText();
	}	

	private final CryptainerKeyFileWizard wizard;


}
