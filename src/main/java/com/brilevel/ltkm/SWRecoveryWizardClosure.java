/*
 * Window listener for SWRecoveryWizard: on closing, re-enables the owner, hides the wizard, clears
 * its file and partial flags, resets its screen and text, and returns to the owner's start
 * directory.
 */
package com.brilevel.ltkm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SWRecoveryWizardClosure extends WindowAdapter {
	private final SWRecoveryWizard wizard;

	SWRecoveryWizardClosure (SWRecoveryWizard wizard) {
		this.wizard = wizard;
	}

	public void windowClosing(WindowEvent e) {
		if (wizard.theUI != null) {
			wizard.theUI.setEnabled(true);
		}

		wizard.setVisible(false);
		wizard.isCKFileSet = false;
		wizard.isPartial = false;
		wizard.resetScreen();
		wizard.resetAllText();

		if (wizard.theUI != null) {
			// go back
			ConfigDBReader.nativeChDir(wizard.theUI.parent.getStartDir());
		}
	}
}
