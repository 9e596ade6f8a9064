/*
 * Reads a recovery card and shows its label, security domain, ID and card version in a text area.
 * The constructor builds the panels and sets up window closing. The "Display Card Details" button
 * calls generateAndSetReportText, which waits for a card on a background thread for up to
 * CARD_WAIT_TIME, writes the report and disables the button. Close and the window's close box both
 * hide the frame, re-enable the owning UI if there is one, and restore the opening text through
 * resetAllText.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.token.client.pcsc.DataRecoveryClient;
import com.brilevel.token.client.pcsc.TokenAgent;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelWizardWindowPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;

public class RecoveryCardReportWizard extends BrilevelJFrame {

    public RecoveryCardReportWizard(LTKMUI ui) {
        super(LTKMUI.TITLE_STRING);
        theUI = ui;
        // Closing hides the frame rather than disposing it, so the same frame can be shown again
        // with its opening text restored.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (null != theUI) theUI.setEnabled(true);
                setVisible(false);
		resetAllText();
	    }});

        buildAndAttachUI();
        pack();
        this.setResizable(false);
    }

    /**
     * Returns the wizard to its first screen; the button must be re-enabled because a successful
     * read disables it.
     */
    public void resetAllText() {
	instrText.setText(OPENING_TEXT);
	theNext.setEnabled(true);
    }

    public void buildAndAttachUI() {
	wincloser = new BrilevelWizardWindowPanel();
	wincloser.setLayout(new BoxLayout(wincloser, BoxLayout.Y_AXIS));
	wincloser.setBackground(BrilevelDefines.DCR_BACKGROUND);
	BrilevelJPanel raisedEnclosedPanel = new BrilevelJPanel();
	raisedEnclosedPanel.setLayout(new BoxLayout(raisedEnclosedPanel, BoxLayout.Y_AXIS));
	raisedEnclosedPanel.setBorder(BorderFactory.createRaisedBevelBorder());
	raisedEnclosedPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH, 190));
	raisedEnclosedPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH, 190));
	raisedEnclosedPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);


	instrText = new BrilevelJTextArea();
	instrText.setBackground(BrilevelDefines.DCR_BACKGROUND);
	instrText.setText(OPENING_TEXT);
	raisedEnclosedPanel.add(instrText);

	BrilevelJPanel theFinBottomPanel = new BrilevelJPanel();
	theFinBottomPanel.setLayout(new BoxLayout(theFinBottomPanel, BoxLayout.X_AXIS));
	theFinBottomPanel.setPreferredSize(new Dimension(DCR_PANEL_WIDTH, 38));
	theFinBottomPanel.setMinimumSize(new Dimension(DCR_PANEL_WIDTH, 38));
	theFinBottomPanel.setMaximumSize(new Dimension(DCR_PANEL_WIDTH, 38));
	theFinBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
	
	theNext = new BrilevelJButton("Display Card Details");
	theNext.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    try {
			generateAndSetReportText();
		    } catch (Exception f) {
			// Only exceptions other than BrilevelException are logged, and only when an owning UI
			// exists, since main passes null.
			if (!(f instanceof BrilevelException) && null != theUI) {
			    theUI.getAuditor().log(Level.WARNING, "", f);
			}
		    }
		    // Re-enables the owner after every attempt, whether the read succeeded or failed.
		    if (null != theUI) theUI.setEnabled(true);
		}});

	BrilevelJButton theExit = new BrilevelJButton("Close");
	theExit.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (null != theUI) theUI.setEnabled(true);
		    setVisible(false);
		    resetAllText();
		}});

	BrilevelJPanel filler0 = new BrilevelJPanel();
	filler0.setPreferredSize(new Dimension(DCR_PANEL_WIDTH, DCR_TEXT_HEIGHT/2));
	filler0.setBackground(BrilevelDefines.DCR_BACKGROUND);
	BrilevelJPanel filler1 = new BrilevelJPanel();
	filler1.setPreferredSize(new Dimension(DCR_TEXT_HEIGHT/2, DCR_TEXT_HEIGHT/2));
	filler1.setBackground(BrilevelDefines.DCR_BACKGROUND);


	theFinBottomPanel.add(filler0);
	theFinBottomPanel.add(theNext);
	theFinBottomPanel.add(filler1); 
	theFinBottomPanel.add(theExit);

	wincloser.add(raisedEnclosedPanel);
	wincloser.add(theFinBottomPanel);

	getContentPane().add(wincloser);
	// The frame starts hidden; the caller or main decides when to show it.
	setVisible(false);
    }

    public void generateAndSetReportText() {
        final TokenAgent t = new TokenAgent();
        try {
            // Cleared first so that a card from an earlier attempt is never reported when this
            // attempt fails.
            theDRClient = null;
            // A one-element array lets the anonymous thread hand back its result, because a local
            // it captures must be final.
            final DataRecoveryClient[] found = new DataRecoveryClient[1]; // this attempt's card only
		
            t.initOCF();
            // Wait for a recovery card on a separate thread, bounded by CARD_WAIT_TIME.
            Thread waiter = new Thread() {
		    public void run() {
                        found[0] = t.controlledWaitForRecoveryCard(false, CARD_WAIT_TIME);
		    }
		};

            waiter.start();
            // Thread.join bounds the wait in milliseconds. With CARD_WAIT_TIME at 1000, a waiter
            // still running after one second counts as a timeout, even if it writes found[0]
            // later.
            waiter.join(CARD_WAIT_TIME);
            // If the waiter has finished, found[0] holds its result, which may be null if no card
            // came.
            theDRClient = waiter.isAlive() ? null : found[0];
            if (theDRClient == null) {
                // This is caught below, so the user sees the error dialog, and because it is a
                // BrilevelException it is not logged.
                throw new BrilevelException("Card time out");
            }
	    
            String textString = new String(
					   "\n                                    Recovery Card Details\n\n"
					   +"\n   Label:   " + theDRClient.getUser() + "\n\n"
					   +"   Security Domain:   " + theDRClient.getCommentField() +"\n\n"
					   +"   ID: "+ KeyCatalog.stringify(theDRClient.getId()).substring(2).toUpperCase() +"\n\n"
					   +"  Card Version: "+ Integer.toString(theDRClient.getAppletVersion(), 16)
				       );
		
            instrText.setText(textString);
            // Disabled so the details stay on screen until resetAllText runs.
            theNext.setEnabled(false);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                                          "Error reading Recovery Card. Please confirm the card inserted was a Recovery Card, re-insert it and try again.",
                                          LTKMUI.TITLE_STRING,
                                          JOptionPane.INFORMATION_MESSAGE);
            if (!(e instanceof BrilevelException) && null != theUI) {
                theUI.getAuditor().log(Level.WARNING, "Error reading Recovery Card.", e);
            }
        }
    }
	
    /**
     * Runs the wizard on its own with no owning UI; every use of theUI is guarded against null.
     */
    public static void main(String[] args) {
        RecoveryCardReportWizard t = new RecoveryCardReportWizard(null);
        t.setVisible(true);
    }

    LTKMUI theUI;
    private BrilevelWizardWindowPanel wincloser;

    private BrilevelJTextArea instrText;
    DataRecoveryClient theDRClient;

    private BrilevelJButton theNext;
    public static String OPENING_TEXT =
	new String("\n\n\n"
		   +"     Insert the Recovery Card into the card reader and click\n" 
		   +"     'Display Card Details'.\n\n"
		   );

    /**
     * Used both as the card wait passed to the token agent and as the join timeout in
     * milliseconds.
     */
    public int CARD_WAIT_TIME = 1000;

  


    public final static int DCR_PANEL_WIDTH = 370;
    public final static int DCR_PANEL_HEIGTH = 215;
    public final static int DCR_TEXT_HEIGHT = 20;


}
