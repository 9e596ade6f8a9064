/*
 * Window listener for FileDiagnosisTool that, when its window closes, re-enables the main UI and
 * hides the tool. It also resets the tool's panels, text field and buttons so that it reopens in
 * its starting state.
 */
package com.brilevel.ltkm;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class FileDiagnosisToolClosure extends WindowAdapter {

    private final FileDiagnosisTool tool;

    FileDiagnosisToolClosure(FileDiagnosisTool tool) {
        this.tool = tool;
    }

    public void windowClosing(WindowEvent e)
    {
        tool.theUI.setEnabled(true);
        tool.setVisible(false);
        tool.timeToGo = false;
        // Together these steps restore the starting view: firstTopPanel shown, the pane hidden,
        // empty text, a Next button and a hidden but enabled recovery button.
        tool.firstTopPanel.setVisible(true);
        tool.pane.setVisible(false);
        tool.textField.setText("");
        tool.nextButton.setText( "Next" );
        tool.recoveryButton.setEnabled(true);
        tool.recoveryButton.setVisible(false);
    }

}
