/*
 * Walks the user through exporting a chosen set of Cryptainer keys. It first gets the master keys
 * that encrypt them, either by reading a Recovery Key Archive file or from the master key archive
 * wizard. It then decrypts each Cryptainer key and wraps it again. Every page is a panel stacked
 * in one container and shown one at a time: the opening choice, then the key archive page or the
 * other wizard, then the passphrase page, then the file location page. setTargetCryptainerKeys
 * must run before the opening page's Next, because every path reads the key list and recovery type
 * it stores. The master keys sit in two parallel arrays that the fetch methods fill and the two
 * writers read and then zero; after prepForSWRecovery the rewrapped keys go to the software
 * recovery wizard instead of to a file.
 */
package com.brilevel.ltkm;

import com.brilevel.crypto.PBEKeyUtil;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.xml.CryptainerKeyArchiveDOM;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJRadioButton;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelWizardWindowPanel;
import com.brilevel.util.BrilevelArrayUtils;
import com.brilevel.util.BrilevelStringUtils;
import com.brilevel.xml.DOMUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Implements MKAWizardUser so the master key archive wizard can be driven as a slave of this
 * frame; MKReady reads the master keys that wizard gathered.
 */
public class CryptainerKeyFileWizard extends BrilevelJFrame implements MKAWizardUser
{
	/*
	 * Obtains the master keys (from Recovery Cards or a Recovery Key Archive) needed to
	 * decrypt the selected Cryptainer keys, then either writes the keys to a
	 * passphrase-protected Cryptainer Key File or hands them to the software recovery wizard.
	 */


	private BrilevelJPanel theMainPanel;
    /**
     * Page-level panels below are all children of wincloser; only their visibility decides which
     * page the user sees.
     */
    private BrilevelJPanel theTopPanel;
    private BrilevelJPanel theMiddlePanel;
    private BrilevelJPanel theBottomPanel;
    /**
     * Master key bytes, parallel to obtainedMKIDs: slot i holds the key for the ID in slot i.
     * Filled by getFromArchiveAndSetMasterKey or MKReady, and zeroed by the two writer methods
     * once they have used it.
     */
    private byte[][] obtainedMKs;
    /**
     * Master key IDs matching obtainedMKs slot for slot; a slot may stay null when an archive
     * entry is not needed by any selected key.
     */
    private String[] obtainedMKIDs;
    /**
     * Set by the passphrase page's Next and used only by writeCryptainerKeyFile to wrap each
     * Cryptainer key for the saved file.
     */
    private String thePassphrase;
    private BrilevelJPanel theOpeningPanel;
    /**
     * Opening-page choices. theCKRadio stays hidden unless prepForSWRecovery has run, and
     * resetScreen hides it again.
     */
    private BrilevelJRadioButton theKARadio;
    private BrilevelJRadioButton theRCRadio;
    private BrilevelJRadioButton theCKRadio;
    private BrilevelJPanel thePassphrasePanel;
    private BrilevelJPanel theKeyArchivePanel;
    /**
     * Container that holds the opening, passphrase, key archive and file location pages; it must
     * exist before constructKeyArchiveInputPage runs, since that method adds its panel to it.
     */
    private BrilevelWizardWindowPanel wincloser;
    /**
     * Keys to export, supplied by setTargetCryptainerKeys; every fetch and write loop walks this
     * array, so it must be set before the user leaves the opening page.
     */
    private CryptainerKey[] theCryptainerKeys;
    LTKMUI theUI;
    /**
     * Passphrase typed on the key archive page to unwrap the archive's master keys; it is separate
     * from txtPwd1/txtPwd2, which protect the output file.
     */
    private BrilevelJPasswordField thePassph;
    /**
     * Path of the Recovery Key Archive to read, filled by hand or by that page's Browse button.
     */
    private BrilevelJTextField theTextField;
    /**
     * Passphrase and confirmation for the output file; both are cleared as soon as the passphrase
     * page accepts them.
     */
    private BrilevelJPasswordField txtPwd1;
    private BrilevelJPasswordField txtPwd2;

    public CryptainerKeyFileWizard(LTKMUI ui)
    {
    	
        // Registers the close listener and then builds every page before pack(), so the packed
        // size comes from the fully built content.
        super(LTKMUI.TITLE_STRING);
		theUI = ui;
		addWindowListener(new CryptainerKeyFileWizardClosure(this));
		
        buildAndAttachUI();
        pack();
        setResizable(false);
    }

    void buildAndAttachUI()
    {
    	// wincloser is created first because constructKeyArchiveInputPage, called further down,
    	// adds its panel to it.
    	wincloser = new BrilevelWizardWindowPanel();
        theMainPanel = new BrilevelJPanel();
		theMainPanel.setLayout(new BoxLayout(theMainPanel, BoxLayout.Y_AXIS));
		theMainPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		// Bordered box holding the instructions and the browse row of the file location page; it
		// is pinned at 177 pixels high, and with the 38 pixel button row this gives the 215 pixel
		// page height.
		BrilevelJPanel enclosingHackPanel = new BrilevelJPanel();
		enclosingHackPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);		
		enclosingHackPanel.setLayout(new BoxLayout(enclosingHackPanel,BoxLayout.Y_AXIS));
		enclosingHackPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        
        theTopPanel = new BrilevelJPanel();
		theTopPanel.setLayout(new BoxLayout(theTopPanel, BoxLayout.X_AXIS));
		BrilevelJTextArea theInstructionsText = new BrilevelJTextArea();
		theInstructionsText.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theInstructionsText.setText("\n" +
										"\n" + 
										"    Choose the location where the file will be stored.\n" 
								   );
		theTopPanel.add(theInstructionsText);

		//middle panel: browse etc
		theMiddlePanel = new BrilevelJPanel();
		theMiddlePanel.setLayout(new BoxLayout(theMiddlePanel, BoxLayout.X_AXIS));
		theMiddlePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 20));
		theMiddlePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		BrilevelJPanel theBrowsePanel = new BrilevelJPanel();
		theBrowsePanel.setLayout(new BoxLayout(theBrowsePanel, BoxLayout.X_AXIS));
		theBrowsePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 30));
		theBrowsePanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 30));
		theBrowsePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		// Holds the output path; the field is declared with the other late fields near the end of
		// the class and is also cleared by resetAllText.
		thePickupLocation = new BrilevelJTextField();
		
		BrilevelJPanel filler9 = new BrilevelJPanel();
		theBrowsePanel.add(filler9);
		theBrowsePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler9.setPreferredSize(new Dimension(10,20));
		filler9.setBackground(BrilevelDefines.DCR_BACKGROUND);		
		theBrowsePanel.add(thePickupLocation);
		thePickupLocation.setPreferredSize(new Dimension(240, 20));
		thePickupLocation.setMaximumSize(new Dimension(240, 20));
		
		BrilevelJPanel filler2 = new BrilevelJPanel();
		theBrowsePanel.add(filler2);
		theBrowsePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler2.setPreferredSize(new Dimension(10,30));
		filler2.setMinimumSize(new Dimension(10,30));
		filler2.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		BrilevelJButton browseButton = new BrilevelJButton("Browse...");
		
		browseButton.addActionListener(new java.awt.event.ActionListener()
		{			
			// Opens a save dialog filtered to Cryptainer Key File extensions. It starts in the
			// last directory remembered in theChooserDir, which is shared with the key archive
			// page, and preselects suggestedFileName.
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser();
				
				chooser.addChoosableFileFilter(new LTKMFileFilter(LTKMSystem.CKF_FILE_EXT));

				// An empty theChooserDir means nothing has been picked yet, so the chooser keeps
				// its default directory.
				if (!theChooserDir.equals(new String("")))
				{
					chooser.setCurrentDirectory(new File(theChooserDir));
				}
				
				chooser.setSelectedFile(new File(suggestedFileName));
				
				
				
				if (JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(null))
				{
					thePickupLocation.setText(chooser.getSelectedFile().getPath());
					// Remembers the parent directory so the next browse opens where the user last
					// saved.
					theChooserDir = new String(chooser.getSelectedFile().getParent());
				}
			}
		});
		
		BrilevelJPanel filler8 = new BrilevelJPanel();
		theBrowsePanel.add(filler8);
		filler8.setPreferredSize(new Dimension(10,20));
		filler8.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		theBrowsePanel.add(browseButton);
		
		BrilevelJPanel filler19 = new BrilevelJPanel();
		theBrowsePanel.add(filler19);
		filler19.setPreferredSize(new Dimension(10,20));
		filler19.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		theMiddlePanel.add(theBrowsePanel);
		
		//end of browse middle panel
		
		theBottomPanel = new BrilevelJPanel();
		theBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theBottomPanel.setLayout(new BoxLayout(theBottomPanel, BoxLayout.X_AXIS));
		theBottomPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		theBottomPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		theBottomPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 38));

		BrilevelJButton theNext = new BrilevelJButton("Finish");
		theNext.addActionListener(new java.awt.event.ActionListener(){
									// Finish handler: check the path, confirm any overwrite, write
									// the file, and only on success clear the page, re-enable the
									// main UI and hide this frame.
									public void actionPerformed(java.awt.event.ActionEvent e)
									{ 
										// validateFileLocation only rejects an empty path; a bad
										// directory is caught later when the write throws.
										if ( false == validateFileLocation(thePickupLocation.getText()) )
							   		    {
								    			JOptionPane.showMessageDialog(null,"The specified file location is invalid. Please try again.",LTKMUI.TITLE_STRING,JOptionPane.WARNING_MESSAGE);
								    			return;	
							   		    }
										
							   		    // showConfirmDialog returns 0 for Yes, so any other
							   		    // answer, including closing the dialog, cancels the save
							   		    // and leaves the page as it is.
							   		    if ((new File(thePickupLocation.getText())).exists() && 0 != JOptionPane.showConfirmDialog(null,"A file with the speficied name already exists. Do you want to overwrite this file?",LTKMUI.TITLE_STRING,JOptionPane.YES_NO_OPTION))
							   		    {
							   		    	return;
							   		    }							   		    
										
										try
										{
											writeCryptainerKeyFile(thePickupLocation.getText());
										}catch (Exception f)
										{
											JOptionPane.showMessageDialog(null,"Error writing Cryptainer Key file to disk. Please try again.",LTKMUI.TITLE_STRING,JOptionPane.WARNING_MESSAGE);
							    			// Only failures that are not BrilevelException are
							    			// sent to the auditor; the user sees the same message
							    			// either way, and the page stays open for another try.
							    			if(!(f instanceof BrilevelException)){theUI.getAuditor().log(Level.WARNING, "Error writing Cryptainer Key file to disk.", f);}
							    			return;
										}

							    		JOptionPane.showMessageDialog(null,"Cryptainer Key File successfully saved.",LTKMUI.TITLE_STRING,JOptionPane.INFORMATION_MESSAGE);
							    		
							    		thePickupLocation.setText("");
							    		
							    		// Re-enables the main window on success; the error path
							    		// above leaves it as it was.
							    		theUI.setEnabled(true);
							    		
							    		resetScreen();	
							    		
							    		setVisible(false);
										// Cleared so the next export does not reuse this file name
										// as the chooser's default.
										suggestedFileName = new String("");
									}
								}
		);
		
		BrilevelJPanel filler22 = new BrilevelJPanel();
		filler22.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,10));		      
		filler22.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theBottomPanel.add(filler22);
		theBottomPanel.add(theNext);
		

        
        enclosingHackPanel.add(theTopPanel);
        theMiddlePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,43));
        enclosingHackPanel.add(theMiddlePanel);
        enclosingHackPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 177));
        enclosingHackPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
        enclosingHackPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
        
        
        theMainPanel.add(enclosingHackPanel);
        theMainPanel.add(theBottomPanel);
        theMainPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));

		// Builds the opening, passphrase and key archive pages. Together with the hiding that
		// follows, only the opening page is visible at start.
		buildOpeningPanel();
		buildPassphrasePanel();
		constructKeyArchiveInputPage();	
		theKeyArchivePanel.setVisible(false);
		
		//begin panel hide/show stuff
		wincloser.add(theMainPanel);
		theMainPanel.setVisible(false);
			
		wincloser.add(theOpeningPanel);
		wincloser.add(thePassphrasePanel);
		thePassphrasePanel.setVisible(false);
		//end panel hide/show stuff
	   
		getContentPane().add(wincloser);
    }
	
	/**
	 * Moves between pages according to which one is showing now. From the opening page with
	 * advance true it goes to the passphrase page. From the passphrase page with advance true it
	 * shows the file location page and hides the rest. Any other current page (file location or
	 * key archive) is left unchanged. Callers on the key archive page therefore call resetScreen
	 * first, so the opening page is the current one.
	 */
	public void advanceScreen(boolean advance)
	{
		if (theOpeningPanel.isVisible())
		{
			theOpeningPanel.setVisible(!advance);
			theMainPanel.setVisible(!advance);
			if (theKeyArchivePanel != null)
			{
				theKeyArchivePanel.setVisible(false);
			}
			thePassphrasePanel.setVisible(true);
		}
		else if (thePassphrasePanel.isVisible())
			{
				theMainPanel.setVisible(advance);
				thePassphrasePanel.setVisible(!advance);
				theOpeningPanel.setVisible(!advance);
				if (theKeyArchivePanel != null)
				{
					theKeyArchivePanel.setVisible(!advance);				
				}
			}
		
		// Forces an immediate repaint so the change of page shows without waiting for the event
		// queue.
		update(getGraphics());
	}
	
	/**
	 * Returns to the opening page and also drops out of software recovery mode: it clears
	 * isSWRecoveryDriven and hides the Cryptainer Key File choice. A later prepForSWRecovery is
	 * needed to bring them back.
	 */
	public void resetScreen()
	{
		theOpeningPanel.setVisible(true);
		theMainPanel.setVisible(false);
		thePassphrasePanel.setVisible(false);
		theKeyArchivePanel.setVisible(false);
	
		isSWRecoveryDriven = false;
		theCKRadio.setVisible(false);
		
		update(getGraphics());
	}
	
	/**
	 * Builds the page where the output passphrase is entered twice; its Next stores the passphrase
	 * and advances to the file location page.
	 */
	public void buildPassphrasePanel()
	{
		thePassphrasePanel = new BrilevelJPanel();
		thePassphrasePanel.setLayout(new BoxLayout(thePassphrasePanel, BoxLayout.Y_AXIS));
		thePassphrasePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
		thePassphrasePanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
		thePassphrasePanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
		thePassphrasePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

		BrilevelJPanel thePassTopPanel = new BrilevelJPanel();
		thePassTopPanel.setLayout(new BoxLayout(thePassTopPanel, BoxLayout.Y_AXIS));
		thePassTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
		thePassTopPanel.setBorder(BorderFactory.createRaisedBevelBorder());
		
		BrilevelJPanel thePassInstrPanel = new BrilevelJPanel();
		BrilevelJTextArea theArea = new BrilevelJTextArea();
		theArea.setLineWrap(true);
		theArea.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theArea.setText(
									"\n\n   Enter a passphrase to be used to encrypt the Cryptainer Key File.\n"+
									"\n"+
									"   Click 'Next' when done."
						);
		thePassInstrPanel.add(theArea);
		thePassInstrPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theArea.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,107));
		thePassInstrPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		thePassInstrPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		thePassTopPanel.add(thePassInstrPanel);
		thePassInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		BrilevelJPanel the1stPassPanel = new BrilevelJPanel();
		the1stPassPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		the1stPassPanel.setLayout(new BoxLayout(the1stPassPanel,BoxLayout.X_AXIS));
		BrilevelJPanel filler_a = new BrilevelJPanel();
		filler_a.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler_a.setMinimumSize(new Dimension(10, 30));
		filler_a.setPreferredSize(new Dimension(10,30));
		BrilevelJLabel lblPwd = new BrilevelJLabel();
        lblPwd.setBackground(BrilevelDefines.DCR_BACKGROUND);
        lblPwd.setText(" Passphrase:                 ");
		BrilevelJPanel filler_b = new BrilevelJPanel();
		filler_b.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler_b.setMinimumSize(new Dimension(10, 30));
		filler_b.setPreferredSize(new Dimension(10,30));
		txtPwd1 = new BrilevelJPasswordField();
		txtPwd1.setPreferredSize(new Dimension(190,DCR_COMBO_HEIGTH));
		txtPwd1.setMaximumSize(new Dimension(190,DCR_COMBO_HEIGTH));
		BrilevelJPanel filler_c = new BrilevelJPanel();
		filler_c.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler_c.setMinimumSize(new Dimension(10, 20));
		filler_c.setPreferredSize(new Dimension(10,20));		
		the1stPassPanel.add(filler_a);
		the1stPassPanel.add(lblPwd);
		the1stPassPanel.add(filler_b);
		the1stPassPanel.add(txtPwd1);
		the1stPassPanel.add(filler_c);
		thePassTopPanel.add(the1stPassPanel);
		
		BrilevelJPanel the2ndPassPanel = new BrilevelJPanel();
		the2ndPassPanel.setLayout(new BoxLayout(the2ndPassPanel,BoxLayout.X_AXIS));
		the2ndPassPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);		
		BrilevelJPanel filler_d = new BrilevelJPanel();
		filler_d.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler_d.setMinimumSize(new Dimension(10, 30));
		filler_d.setPreferredSize(new Dimension(10,30));
		BrilevelJLabel lblPwd2 = new BrilevelJLabel();
        lblPwd2.setBackground(BrilevelDefines.DCR_BACKGROUND);
        lblPwd2.setText(" Confirm Passphrase:  ");
		BrilevelJPanel filler_e = new BrilevelJPanel();
		filler_e.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler_e.setMinimumSize(new Dimension(10, 30));
		filler_e.setPreferredSize(new Dimension(10,30));
		txtPwd2 = new BrilevelJPasswordField();
		txtPwd2.setPreferredSize(new Dimension(190,DCR_COMBO_HEIGTH));
		txtPwd2.setMaximumSize(new Dimension(190,DCR_COMBO_HEIGTH));		
		BrilevelJPanel filler_f = new BrilevelJPanel();
		filler_f.setBackground(BrilevelDefines.DCR_BACKGROUND);
		filler_f.setMinimumSize(new Dimension(10, 20));
		filler_f.setPreferredSize(new Dimension(10,20));		
		the2ndPassPanel.add(filler_d);
		the2ndPassPanel.add(lblPwd2);
		the2ndPassPanel.add(filler_e);
		the2ndPassPanel.add(txtPwd2);
		the2ndPassPanel.add(filler_f);
		thePassTopPanel.add(the2ndPassPanel);

		thePassTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,177));
		thePassTopPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
		thePassTopPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
		thePassphrasePanel.add(thePassTopPanel);
		
		BrilevelJPanel thePassBottomPanel = new BrilevelJPanel();
		thePassBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		thePassBottomPanel.setLayout(new BoxLayout(thePassBottomPanel, BoxLayout.X_AXIS));
		thePassBottomPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		thePassBottomPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		thePassBottomPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		BrilevelJPanel spaceTaker99 = new BrilevelJPanel();
		spaceTaker99.setBackground(BrilevelDefines.DCR_BACKGROUND);
		spaceTaker99.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 10));
		BrilevelJButton thePassButton = new BrilevelJButton("Next");
		
		thePassButton.addActionListener(new java.awt.event.ActionListener(){
												public void actionPerformed(java.awt.event.ActionEvent e)
												{
													// Both fields are compared as Strings;
													// validatePasswords shows its own dialog, so a
													// failure just returns and leaves the page open.
													if (false == validatePasswords(new String(txtPwd1.getPassword()),new String(txtPwd2.getPassword())))
													{
														return;
													}			
													
													// Copied before the fields are blanked on the next
													// lines; writeCryptainerKeyFile later reads it.
													thePassphrase = new String(txtPwd1.getPassword());
													
													txtPwd1.setText("");
													txtPwd2.setText("");		
													// resetAllText also blanks the file path and the key
													// archive fields, so the file location page always
													// starts empty.
													resetAllText();
													advanceScreen(true);
												}
											}
		);

		thePassBottomPanel.add(spaceTaker99);
		thePassBottomPanel.add(thePassButton);
		thePassphrasePanel.add(thePassBottomPanel);
	}
	
	
	/**
	 * Accepts only when password1 has at least 8 characters and equals password2, checked in that
	 * order. For example "abc" fails on length even if both match, and "abcdefgh" against
	 * "abcdefgi" fails on equality. Each failure shows a dialog and returns false.
	 */
	public boolean validatePasswords(String password1, String password2)
	{		
		if (password1.length() < 8)
		{
			JOptionPane.showMessageDialog(null,"The passphrase should be at least 8 characters long.");
			return false;
		}	

		if (!password1.equals(password2))
		{
			JOptionPane.showMessageDialog(null,"The passphrases are not identical. Please try again.");
			return false;
		}										

		return true;		
	}
		
    /**
     * Builds the first page, a choice of where the master keys come from. Its Next either opens
     * the key archive page or hands control to another wizard.
     */
    private void buildOpeningPanel()
    {
    	theOpeningPanel = new BrilevelJPanel();
        theOpeningPanel.setLayout(new BoxLayout(theOpeningPanel, BoxLayout.Y_AXIS));
        theOpeningPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        theOpeningPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        theOpeningPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        theOpeningPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
        BrilevelJPanel theOpeningTopPanel = new BrilevelJPanel();
		theOpeningTopPanel.setLayout(new GridLayout(2,1));
		theOpeningTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 177));
		theOpeningTopPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		BrilevelJPanel theOpeningInstrPanel = new BrilevelJPanel();
		BrilevelJTextArea theArea = new BrilevelJTextArea();
		theArea.setLineWrap(true);
		theArea.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theArea.setText(
									"\n    You can continue using any of the methods listed below.\n"+
									"\n    Make your selection.\n" 
						);
		
		theOpeningInstrPanel.add(theArea);
		theOpeningInstrPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theArea.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,107));
		theOpeningInstrPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theOpeningInstrPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		
        theOpeningTopPanel.add(theOpeningInstrPanel);
        theOpeningInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

		BrilevelJPanel theChoicesEncPanel = new BrilevelJPanel();
		theChoicesEncPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theChoicesEncPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theChoicesEncPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theChoicesEncPanel.setLayout(new BorderLayout());
		
		BrilevelJPanel theChoicesPanel = new BrilevelJPanel();
		theChoicesPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theChoicesPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theChoicesPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
		theChoicesPanel.setLayout(new BoxLayout(theChoicesPanel, BoxLayout.Y_AXIS));

		theKARadio = new BrilevelJRadioButton("   Use Recovery Key Archive     ");
		theRCRadio = new BrilevelJRadioButton("   Use Recovery Cards         ");
		theCKRadio = new BrilevelJRadioButton("   Use Cryptainer Key File    ");
		// Hidden by default; only prepForSWRecovery shows it.
		theCKRadio.setVisible(false);
		
		// One ButtonGroup keeps the three choices mutually exclusive; Recovery Cards starts
		// selected.
		ButtonGroup buttons = new ButtonGroup();
		buttons.add(theRCRadio);
		buttons.add(theKARadio);
		buttons.add(theCKRadio);
		theChoicesPanel.add(theRCRadio);
		theChoicesPanel.add(theKARadio);
		theChoicesPanel.add(theCKRadio);
		theRCRadio.setSelected(true);
		
		BrilevelJPanel spaceTakerRadio=new BrilevelJPanel();
		spaceTakerRadio.setBackground(BrilevelDefines.DCR_BACKGROUND);
		spaceTakerRadio.setMinimumSize(new Dimension(100,100));
		spaceTakerRadio.setPreferredSize(new Dimension(100,100));
		theChoicesEncPanel.add(spaceTakerRadio,BorderLayout.WEST);
		theChoicesEncPanel.add(theChoicesPanel,BorderLayout.CENTER);
		
		theOpeningTopPanel.add(theChoicesEncPanel);
		
        theOpeningTopPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        theOpeningTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,177));
        theOpeningTopPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
		theOpeningTopPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
      
        theOpeningPanel.add(theOpeningTopPanel);

		BrilevelJPanel theOpeningBottomPanel = new BrilevelJPanel();
		theOpeningBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theOpeningBottomPanel.setLayout(new BoxLayout(theOpeningBottomPanel, BoxLayout.X_AXIS));
		theOpeningBottomPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		theOpeningBottomPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		theOpeningBottomPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		BrilevelJPanel spaceTaker20 = new BrilevelJPanel();
		spaceTaker20.setLayout(new BoxLayout(spaceTaker20,BoxLayout.X_AXIS));
		spaceTaker20.setBackground(BrilevelDefines.DCR_BACKGROUND);
		spaceTaker20.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 10));
		BrilevelJButton theOpeningButton = new BrilevelJButton("Next");
		
		theOpeningButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// Checked in this order: archive, then cards, then the key file choice, which
				// counts only while the radio is visible.
				if (theKARadio.isSelected())
				{
					showKeyArchiveInputPage();
				}
				else if (theRCRadio.isSelected())
			  {
				// Hides this frame and sets up the master key archive wizard as a slave. It gets
				// the distinct master key IDs to collect, the recovery type, and CRYPT_WIZ as its
				// caller; that wizard is shown at the position of theUI.theCryptKeyGenWiz.
				setVisible(false);										
												
				theUI.theMasterKeyArchiveGenWiz.isSlave = true;
				String[] wrapper = getNoRepeatMKIDsFromCryptainerKeys();									
												
				theUI.theMasterKeyArchiveGenWiz.setRecoveryType(recoveryType);											
				theUI.theMasterKeyArchiveGenWiz.setTargetMasterKeyIDs(wrapper);
				theUI.theMasterKeyArchiveGenWiz.theCallingMaster = MasterKeyArchiveWizard.CRYPT_WIZ;
					
				theUI.theMasterKeyArchiveGenWiz.setVisibleAtFrameLocation(theUI.theCryptKeyGenWiz);
			  }
			  else if (theCKRadio.isSelected() && theCKRadio.isVisible())
			  {
			  	setVisible(false);
			  	theUI.theSWRecoveryWizard.setVisibleAtFrameLocation(theUI.theCryptKeyGenWiz);
			  }
			  else
			  {
				  // Reached when the hidden key file radio is still selected, for example after
				  // resetScreen hid it; nothing changes until the user picks a visible option.
				  JOptionPane.showMessageDialog(null,"Make a selection. Then click Next.",LTKMUI.TITLE_STRING,JOptionPane.INFORMATION_MESSAGE);
				  return;	
			  }
			}
		}
		);
		
		theOpeningBottomPanel.add(spaceTaker20);
		theOpeningBottomPanel.add(theOpeningButton);
		
        theOpeningPanel.add(theOpeningBottomPanel);
    }

    
    /**
     * Shows only the key archive page. It does not go through advanceScreen, whose transitions do
     * not include this page.
     */
    public void showKeyArchiveInputPage()
    {
    	thePassphrasePanel.setVisible(false);
    	theOpeningPanel.setVisible(false);
    	theMainPanel.setVisible(false);
		theKeyArchivePanel.setVisible(true);
    }
    
    /**
     * Builds the page that reads master keys from a Recovery Key Archive. Its Next fills the
     * master key arrays and then either starts software recovery or moves on to the passphrase
     * page. The finished panel is added to wincloser here rather than by the caller.
     */
    public void constructKeyArchiveInputPage()
    {
    	theKeyArchivePanel = new BrilevelJPanel();
        theKeyArchivePanel.setLayout(new BoxLayout(theKeyArchivePanel, BoxLayout.Y_AXIS));
        theKeyArchivePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        theKeyArchivePanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        theKeyArchivePanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        theKeyArchivePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);

		BrilevelJPanel theKeyArchiveTopPanel = new BrilevelJPanel();
		theKeyArchiveTopPanel.setLayout(new BoxLayout(theKeyArchiveTopPanel, BoxLayout.Y_AXIS));
		theKeyArchiveTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,177));
		theKeyArchiveTopPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
		theKeyArchiveTopPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 177));
		theKeyArchiveTopPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		BrilevelJPanel theKAInstructionsPanel = new BrilevelJPanel();
		theKAInstructionsPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		BrilevelJTextArea theInstrArea = new BrilevelJTextArea();
		theInstrArea.setText(
									"\n "+
									"Locate the Recovery Key Archive and enter the\n" +
									" passphrase to decrypt it.\n" 
									);
		theKAInstructionsPanel.add(theInstrArea);
		theKAInstructionsPanel.setMaximumSize(new Dimension(350,107));
		theInstrArea.setBackground(BrilevelDefines.DCR_BACKGROUND);

		BrilevelJPanel theKABrowsePanel = new BrilevelJPanel();
		theKABrowsePanel.setLayout(new BoxLayout(theKABrowsePanel, BoxLayout.X_AXIS));
		theKABrowsePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theTextField = new BrilevelJTextField();
		theTextField.setText("");
		update(getGraphics());
		theTextField .setMaximumSize(new Dimension(246,DCR_COMBO_HEIGTH));
		theTextField .setPreferredSize(new Dimension(246,DCR_COMBO_HEIGTH));
		BrilevelJPanel spaceTaker29 = new BrilevelJPanel();
		spaceTaker29.setMaximumSize(new Dimension(5,10));
		spaceTaker29.setPreferredSize(new Dimension(5,10));
		spaceTaker29.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		BrilevelJButton theBrowseButton = new BrilevelJButton("Browse...");
		theBrowseButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Open dialog filtered to the archive extension; the selected file's full path,
				// not its parent, is stored in theChooserDir.
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new LTKMFileFilter(LTKMSystem.MKA_FILE_EXT));
				
				if (!theChooserDir.equals(new String("")))
				{
					chooser.setCurrentDirectory(new File(theChooserDir));
				}
				
				if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(null))
				{
					theTextField.setText(chooser.getSelectedFile().getPath());
					theChooserDir = new String(chooser.getSelectedFile().getPath());
				}
			}
		}
		);
		theKABrowsePanel.add(theTextField);
		theKABrowsePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theKABrowsePanel.add(spaceTaker29);
		theKABrowsePanel.add(theBrowseButton);

		BrilevelJPanel spaceTaker21 = new BrilevelJPanel();
		spaceTaker21.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH,10));
		spaceTaker21.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH,10));
		spaceTaker21.setBackground(BrilevelDefines.DCR_BACKGROUND);
		
		BrilevelJPanel theKALabelPanel = new BrilevelJPanel();
		theKALabelPanel.setLayout(new BoxLayout(theKALabelPanel,BoxLayout.X_AXIS));
		theKALabelPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		BrilevelJLabel theLabel = new BrilevelJLabel("Passphrase:  ");
		theLabel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		thePassph = new BrilevelJPasswordField();
		thePassph.setText("");
		thePassph.setMaximumSize(new Dimension(246,DCR_COMBO_HEIGTH));
		thePassph.setPreferredSize(new Dimension(246,DCR_COMBO_HEIGTH));
		
		theKALabelPanel.add(theLabel);
		theKALabelPanel.add(thePassph);

		theKeyArchiveTopPanel.add(theKAInstructionsPanel);
		theKeyArchiveTopPanel.add(theKABrowsePanel);
		theKeyArchiveTopPanel.add(spaceTaker21);
		theKeyArchiveTopPanel.add(theKALabelPanel);

		theKeyArchiveTopPanel.setBorder(BorderFactory.createRaisedBevelBorder());

		BrilevelJPanel theKeyArchiveBottomPanel = new BrilevelJPanel();
		theKeyArchiveBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
		theKeyArchiveBottomPanel.setLayout(new BoxLayout(theKeyArchiveBottomPanel, BoxLayout.X_AXIS));
		theKeyArchiveBottomPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		theKeyArchiveBottomPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		theKeyArchiveBottomPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
		BrilevelJPanel spaceTaker20 = new BrilevelJPanel();
		spaceTaker20.setBackground(BrilevelDefines.DCR_BACKGROUND);
		spaceTaker20.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 10));
		BrilevelJButton theNext = new BrilevelJButton("Next");
		theNext.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				 // The path must be non-empty and must exist before any parsing is tried.
				 if ( !validateFileLocation(theTextField.getText()) || !( new File(theTextField.getText()).exists()))
				 {
					 JOptionPane.showMessageDialog(null,"Unable to access specified file. Please try again.",LTKMUI.TITLE_STRING,JOptionPane.WARNING_MESSAGE);
					 return;	
				 }
				
				 // On failure that method has already shown its message, so this handler simply
				 // stays on the page.
				 if ( false == getFromArchiveAndSetMasterKey(theTextField.getText(),new String(thePassph.getPassword())) )
				 {
					 return;
				 }
				
				 // In software recovery mode the keys are handed straight to the recovery wizard
				 // and no file is saved.
				 if (isSWRecoveryDriven)
				 {
				 	try
				 	{
				 		passInfoAndLaunchSWRecovery();	
				 		
				 		resetScreen();	
						resetAllText();		
						setVisible(false);
				 	}catch (Exception f)
				 	{
				 		if(!(f instanceof BrilevelException)){theUI.getAuditor().log(Level.WARNING, "Unable to launch Brilevel Data Decryption Software Wizard.", f);}	
				 		JOptionPane.showMessageDialog(null,"Unable to launch Brilevel Data Decryption Software Wizard. Will attempt to save Cryptainer Key File instead.",LTKMUI.TITLE_STRING,JOptionPane.ERROR_MESSAGE);
				 		
				 		// resetScreen clears isSWRecoveryDriven, and advanceScreen from the
				 		// opening page then shows the passphrase page, so the user falls back to
				 		// saving a Cryptainer Key File with the master keys already loaded.
				 		resetScreen();	 	
			    		advanceScreen(true);
				 	}
				 }
				else
				{
					// resetScreen makes the opening page current, so advanceScreen(true) lands on
					// the passphrase page.
					resetScreen();	 	
			    	advanceScreen(true);
				}   				
			}
		});
		
		theKeyArchiveBottomPanel.add(spaceTaker20);
		theKeyArchiveBottomPanel.add(theNext);
		
		theKeyArchivePanel.add(theKeyArchiveTopPanel);
        	theKeyArchivePanel.add(theKeyArchiveBottomPanel);
        
        	wincloser.add(theKeyArchivePanel);
    }
    
    public boolean validateMasterKey(byte[] mk)
    {
		if ( mk[32] != 0x01 && mk[33] != 0x00 &&
			mk[34] != 0x00 && mk[35] != 0x00 )
		{
			return false;
		}
		
		return true;
    }
    
    /**
     * Parses the archive XML with external entities and external DTD loading turned off. For each
     * selected Cryptainer key it finds the MasterKeyID element matching the key's encrypting ID,
     * ignoring case. It unwraps the Key element at the same position with the given passphrase and
     * stores the result in that slot. Returns false after showing a dialog if any key has no
     * matching ID, or if parsing or an unwrap fails.
     */
    public boolean getFromArchiveAndSetMasterKey(String filelocation, String passphrase)
    {        
        byte[] theMK = null;
        
    	try
    	{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new File(filelocation));
			
			// The MasterKeyID and Key element lists are taken to line up by position: the i-th Key
			// belongs to the i-th MasterKeyID.
			NodeList theList = doc.getElementsByTagName("MasterKeyID");			
									
			boolean isValid = false;			
			int keySize = KeyArchive.DCR_CRYPTO_1_KEYSIZE, wrappedKeySize = KeyArchive.DCR_CRYPTO_1_WRAPPED_KEYSIZE;		
			int keyIndex = 0;
			// Sized to the archive's entry count, so archive entries that no selected key uses
			// keep null slots. For example, with archive IDs A, B, C and keys under C and A, the
			// result is IDs [A, null, C].
			obtainedMKIDs = new String[theList.getLength()];
			obtainedMKs = new byte[theList.getLength()][];
			
			for (int i=0; i < theCryptainerKeys.length; i++)
			{			
				isValid = false;
				for (int j=0; j < theList.getLength(); j++)
				{
					if (theCryptainerKeys[i] == null) System.out.println("null");
					
					String dkid = theCryptainerKeys[i].getEncryptingMasterKeyID();	
					
					// If several entries match, the last one wins, since keyIndex is overwritten
					// on each hit.
					if (dkid != null && dkid.equalsIgnoreCase(theList.item(j).getFirstChild().getNodeValue()))
					{	
						isValid = true;
						keyIndex = j;
						obtainedMKIDs[keyIndex] = dkid;
					}
				}
				
				// Any single key whose master key is absent rejects the whole archive.
				if (!isValid) 
				{
					JOptionPane.showMessageDialog(this,"This Recovery Key Archive cannot be used for this operation. Please try again with another Key Archive.",LTKMUI.TITLE_STRING,JOptionPane.WARNING_MESSAGE);
					return false;
				}
				
				// A new buffer is unwrapped for every key, so keys sharing a master key overwrite
				// the same slot with the same value.
				PBEKeyUtil theDecryptor = new PBEKeyUtil(passphrase);		
				String theEncKey = doc.getElementsByTagName("Key").item(keyIndex).getFirstChild().getNodeValue();	
						
				theMK = new byte[keySize];	
					
				// The ID's byte length is passed along with a fixed 4 to the unwrap, mirroring the
				// wrap call in writeCryptainerKeyFile, which passes the CKID length and a 4-byte
				// buffer.
				int mkidb = BrilevelStringUtils.convertToBytes(doc.getElementsByTagName("MasterKeyID").item(keyIndex).getFirstChild().getNodeValue()).length;
				if( -1 == theDecryptor.doKeyUnwrapWrapper(KeyCatalog.stringToByteArray(theEncKey), mkidb, 4, theMK, keySize))
				{
					// Thrown so the catch below reports it; a wrong passphrase shows up here as an
					// unwrap result of -1.
					throw new BrilevelException("Key Unwrap failed.");
				}
				
				obtainedMKs[keyIndex] = theMK;
			}
		}
		catch(Exception e)
		{ 
			// Non-Brilevel exceptions, such as XML or I/O errors, are audited. Every failure gives
			// the user the same message, which does not say whether the passphrase or the file is
			// at fault.
			if( !(e instanceof BrilevelException) ){theUI.getAuditor().log(Level.WARNING, "Either the passphrase is incorrect or the Recovery Key Archive file is invalid.", e);}
			JOptionPane.showMessageDialog(this,"Either the passphrase is incorrect or the Recovery Key Archive file is invalid. Please try again.",LTKMUI.TITLE_STRING,JOptionPane.WARNING_MESSAGE);
			return false;
		}            
    	
        return true;
    }
    
    /**
     * Builds the Cryptainer Key File. It picks the archive generation from recoveryType, decrypts
     * each selected key with its master key, wraps it under thePassphrase, and adds one entry per
     * cryptainer found in the key catalog. It then writes the XML to location and zeroes the
     * master keys. Any failure throws before the file is written, and the master keys are then
     * kept.
     */
    public void writeCryptainerKeyFile(String location) throws BrilevelException, UnsupportedEncodingException {
		CryptainerKeyArchiveDOM out = null;
		
		// recoveryType maps 1501, 1502, 1503 and 1504 to the GEN_1, GEN_2, GEN_2S and GEN_30DCC
		// archive formats; any other value is rejected before any key is touched.
		if (recoveryType == 1501)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_1);
		}			
		else if (recoveryType == 1502)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_2);		
		}
		else if (recoveryType == 1503)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_2S);
		}
		else if (recoveryType == 1504)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_30DCC);
		}
		else
		{
			throw new BrilevelException("Unknown Crypto version: " + recoveryType);			
		}
		
		// Keys in the file are protected by the passphrase from the passphrase page, so that page
		// must be completed before Finish.
		PBEKeyUtil thePBEKeyUtil = new PBEKeyUtil(thePassphrase);
		int keySize = KeyArchive.DCR_CRYPTO_1_KEYSIZE, wrappedKeySize = KeyArchive.DCR_CRYPTO_1_WRAPPED_KEYSIZE;
		
		for (int i=0; i < theCryptainerKeys.length; i++)
		{			
			byte[] ck = new byte[keySize], wrappedkey = new byte[wrappedKeySize];
			
			CryptainerKey curr = theCryptainerKeys[i];
			// A stored key of all zero bytes is not decrypted; ck stays zero-filled.
			if(BrilevelArrayUtils.isByteArrayAllZeros(curr.getKey().getKey()))
			{
				BrilevelArrayUtils.zeroize(ck);
			}
			else
			{
				// A key whose master key ID matches no obtained slot is never decrypted, so ck
				// stays zero-filled. equalsIgnoreCase returns false for null slots, so sparse
				// arrays from the archive path are skipped.
				for (int j=0; j < obtainedMKIDs.length; j++)
				{
					if (curr.getEncryptingMasterKeyID().equalsIgnoreCase(obtainedMKIDs[j]))
					{
						String mk = KeyCatalog.stringify(obtainedMKs[j]);
						byte[] key = curr.getKey().getKey();	
						
						// The decrypt routine depends on the generation: 1504 uses the 3DCC
						// variant, 1503 the 2S variant, and all others the plain one. Each reports
						// failure by returning false, which aborts the export.
						if (recoveryType == 1504)
						{
							boolean result = ConfigDBReader.getDecryptedKey3DCC(mk, key, ck);
							if (!result) throw new BrilevelException("Error decrypting key: "+curr.getID());
						}
						else if (recoveryType == 1503)
						{
							boolean result = ConfigDBReader.getDecryptedKey2S(mk, key, ck);
							if (!result) throw new BrilevelException("Error decrypting Crypto 2S key: "+curr.getID());
						}
						else
						{
							boolean result = ConfigDBReader.getDecryptedKey(mk, key, ck);					
							if (!result) throw new BrilevelException("Error decrypting key: "+curr.getID());												
						}
					}
				}
			}
						
			// IDs starting with "00000000" are not wrapped, so their wrappedkey stays as
			// allocated.
			if (!curr.getID().startsWith("00000000"))
			{
				byte[] ckid = BrilevelStringUtils.convertToBytes(curr.getID());					
				// The CKID bytes and a zero 4-byte buffer are passed to the wrap with their
				// lengths; a result of -1 aborts the export.
				int val = thePBEKeyUtil.doKeyWrapWrapper(ck, ckid, new byte[4], keySize, ckid.length, 4, wrappedkey);
				if(val == -1)
				{
					throw new BrilevelException("Error wrapping key: "+curr.getID());	
				}
			}
			
			// The catalog may link one Cryptainer key to several cryptainers, and each link
			// becomes its own entry.
			String[] cryptids = theUI.parent.getKeyCatalog().getCryptIDsGivenCKID(curr.getID());				
			
			// With no linked cryptainer, the key is written as a NAS entry that carries only IDs
			// and the wrapped key.
			if (cryptids.length==0)
			{
				out.addNASCryptainerKeyInfo(curr.getID(), curr.getEncryptingMasterKeyID(), wrappedkey);
			}
			else
			{
				for (int j=0; j < cryptids.length; j++)
				{
					// Each linked cryptainer is looked up as SAN, then iSCSI, then Pool, and
					// written with the details of the first kind found; if none is found it falls
					// back to a NAS entry.
					SANCryptainer san = theUI.parent.getKeyCatalog().getSANCryptainerInfoGivenCryptID(cryptids[j]);					
					
					if (san != null)
					{
						out.addSANCryptainerKeyInfo(curr.getID(), curr.getEncryptingMasterKeyID(), san.getHostPortWWN(), san.getPortWWN(), san.getLun(), san.getStartLBA(), san.getEndLBA(), san.getStartClrtxtLBA(), san.getEndClrtxtLBA(), curr.getKey().getR1R2(), wrappedkey, san.getType());
					}
					else
					{	
						ISCSICryptainer iscsi = theUI.parent.getKeyCatalog().getISCSICryptainerInfoGivenCryptID(cryptids[j]);
						
						if (iscsi != null)
						{
							out.addISCSICryptainerKeyInfo(curr.getID(), curr.getEncryptingMasterKeyID(), iscsi.getTargetName(), iscsi.getLun(), iscsi.getStartClrtxtLBA(),
													iscsi.getEndClrtxtLBA(), curr.getKey().getR1R2(), wrappedkey, iscsi.getType());	
						}
						else
						{
							PoolCryptainer pool = theUI.parent.getKeyCatalog().getPoolCryptainerInfoGivenCryptID(cryptids[j]);
							
							if (pool != null)
							{
								out.addPoolCryptainerKeyInfo(curr.getID(), curr.getEncryptingMasterKeyID(), pool.getPoolLabel(), pool.getMediaLabel(), 
															curr.getKey().getR1R2(), wrappedkey, pool.getType());
							}
							else
							{
								out.addNASCryptainerKeyInfo(curr.getID(), curr.getEncryptingMasterKeyID(), wrappedkey);	
							}
						}
					}
				}
			}
		}

		// The file is written only after every key has succeeded, so a failure never leaves a
		// partial file from this run.
		DOMUtil.writeXmlToFile(location, out.getDocument());
			
		// Zeroes each master key and clears both parallel slots, so a new export must fetch the
		// master keys again.
		for (int i=0; i < obtainedMKs.length; i++)
		{
			BrilevelArrayUtils.zeroize(obtainedMKs[i]);
			obtainedMKs[i] = null;
			obtainedMKIDs[i] = null;
		}
	}
	
	/**
	 * Looks only at the first cryptainer linked to the CKID. Returns "yes" when bit 0 of its flags
	 * is clear, and "no" when the bit is set or when no cryptainer is linked.
	 */
	public String getFilenameEncryptedStatus(String ckid) throws BrilevelException
	{
		String[] cryptids = theUI.parent.getKeyCatalog().getCryptIDsGivenCKID(ckid);
		String cryptid = cryptids.length > 0 ? cryptids[0] : null;
		
		if (cryptid == null)
		{
			return new String("no");			
		}
		else
		{
			if( (theUI.parent.getKeyCatalog().getCryptainerInfoGivenCryptID(cryptid).getFlags() & 1) == 0)
			{
				return new String("yes");
			}
			else
			{
				return new String("no");		
			}	
		}
	}
    

	/**
	 * Returns false only for an empty string; the File object is built just for the null test, and
	 * the file's existence is checked by the callers.
	 */
	public boolean validateFileLocation(String location)
	{
		File test = new File(location); 

		if (test == null || location.equals(new String("")))
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Used for testing independently from LTKM
	 * @param args
	 */
	public static void main(String[] args)
	{
		CryptainerKeyFileWizard ckfw = new CryptainerKeyFileWizard(null);
		ckfw.getFromArchiveAndSetMasterKey("C:\\Documents and Settings\\user\\My Documents\\example_KeyArchive.mka","<passphrase>");
		
		try{
		
		CryptainerKeyFileWizard test = new CryptainerKeyFileWizard(null);
		test.thePassphrasePanel.setVisible(true);
		test.theMainPanel.setVisible(true);
		test.theOpeningPanel.setVisible(true);
		test.setResizable(true);
		test.setVisible(true);
		
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Must be called before the wizard is used: the keys drive every loop, suggestedFileName seeds
	 * the save dialog, and recoveryType picks the archive format and the decrypt routine.
	 */
	public void setTargetCryptainerKeys(CryptainerKey[] thekeys, String suggestedFileName, int recoveryType)
	{
		theCryptainerKeys = thekeys;
		this.suggestedFileName  = suggestedFileName;
		this.recoveryType = recoveryType;
	}
	
	/**
	 * Callback after the master key archive wizard has collected keys. It first resets that wizard
	 * to its card-choosing first screen and hides it, then shows this frame. It then collects up
	 * to three distinct master keys for the selected Cryptainer keys, and goes on to software
	 * recovery or to the passphrase page.
	 */
	public void MKReady()
	{
		theUI.theMasterKeyArchiveGenWiz.isSlave = false;
		theUI.theMasterKeyArchiveGenWiz.theState = MasterKeyArchiveWizard.CHOOSE_CARDS;
		
		//cleans up the MKA information
		theUI.theMasterKeyArchiveGenWiz.showFirstScreen();
		theUI.theMasterKeyArchiveGenWiz.setVisible(false);
		setVisible(true);
		
		String mk = null, mkid = null;
		int index = 0;
		boolean found;
		
		// Exactly three slots are allocated here, unlike the archive path, which sizes them to the
		// archive.
		obtainedMKIDs = new String[3];
		obtainedMKs = new byte[3][];
		
		for (int i=0; i < theCryptainerKeys.length; i++)
		{
			mkid = theCryptainerKeys[i].getEncryptingMasterKeyID();
			mk = theUI.theMasterKeyArchiveGenWiz.getMasterKeyGivenMKID(mkid);
			
			if (mk != null)
			{	
				found = false;
				// Duplicate IDs are matched ignoring case. For example, keys under X, Y, X, Z fill
				// the slots with X, Y, Z, and the loop stops once the third slot is filled.
				for (int j=0; j < index; j++)
				{
					if (obtainedMKIDs[j].compareToIgnoreCase(mkid) == 0) found = true;
				}
				
				if (!found)
				{
					obtainedMKIDs[index] = mkid;
					obtainedMKs[index] = KeyCatalog.stringToByteArray(mk);
					if (++index == 3) 
					{
						break;
					}
				}
			}
				
			// Any key whose master key that wizard cannot supply aborts the whole run: the pages
			// reset, this frame hides and the main window is enabled again.
			if (mk == null)
			{	
				JOptionPane.showMessageDialog(null,"An incompatible set of Recovery Cards or a bad Recovery Key Archive was presented. Please try again.",LTKMUI.TITLE_STRING,JOptionPane.OK_OPTION);
				resetScreen();
				resetAllText();
				setVisible(false);
				theUI.setEnabled(true);
				return;
			}
		}	
		
		if (isSWRecoveryDriven)
		{
			try
		 	{
		 		// Same hand-off as on the key archive page; on failure it moves on to the
		 		// passphrase page so a file can be saved instead.
		 		passInfoAndLaunchSWRecovery();	
		 		
		 		resetScreen();	
				resetAllText();		
				setVisible(false);
		 	}catch (Exception e)
		 	{
		 		if(!(e instanceof BrilevelException)){theUI.getAuditor().log(Level.WARNING, "Unable to launch Brilevel Data Decryption Software Wizard.", e);}	
		 		JOptionPane.showMessageDialog(this,"Unable to launch Brilevel Data Decryption Software Wizard. Will attempt to save Cryptainer Key File instead.",LTKMUI.TITLE_STRING,JOptionPane.ERROR_MESSAGE);
		 		advanceScreen(true);
		 	}
		 }
		else
		{
			advanceScreen(true);
		}
	
	}
	
	
	/**
	 * Puts the wizard in software recovery mode: the key archive path and MKReady then feed the
	 * recovery wizard, and the Cryptainer Key File choice becomes visible. resetScreen undoes
	 * both.
	 */
	public void prepForSWRecovery()
	{
		isSWRecoveryDriven = true;
		theCKRadio.setVisible(true);	
	}
	
	/**
	 * Builds an in-memory key document for the software recovery wizard instead of a file. Each
	 * decrypted key is wrapped under PBEKeyUtil.DEFAULT_PWD and added as a NAS entry. The document
	 * is handed over and the recovery wizard is shown.
	 */
	public void passInfoAndLaunchSWRecovery() throws BrilevelException, UnsupportedEncodingException
	{
		CryptainerKeyArchiveDOM out = null;
		
		if (recoveryType == 1501)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_1);
		}
		else if (recoveryType == 1502)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_2);	
		}
		else if (recoveryType == 1503)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_2S);	
		}
		else if (recoveryType == 1504)
		{
			out = new CryptainerKeyArchiveDOM (KeyArchive.CRYPTO_GEN_30DCC);
		}
		else
		{
			throw new BrilevelException("Unknown Crypto: " + recoveryType);	
		}
					
		// Wrapped with the default password rather than a user passphrase, since the document goes
		// to the recovery wizard in memory.
		PBEKeyUtil thePBEKeyUtil = new PBEKeyUtil(PBEKeyUtil.DEFAULT_PWD);
		int keySize =  KeyArchive.DCR_CRYPTO_1_KEYSIZE, wrappedKeySize = KeyArchive.DCR_CRYPTO_1_WRAPPED_KEYSIZE;
		boolean anyError = false;
		boolean success;
				
		for (int i=0; i < theCryptainerKeys.length; i++)
		{
			String ckid = new String(theCryptainerKeys[i].getID());	
			byte[] ck = new byte[keySize];
			
			System.out.println("passInfoAndLaunchSWRecovery()");
			System.out.println(ckid);				
			System.out.println(KeyCatalog.stringify(ckid.getBytes()));
			
			for (int j=0; j < obtainedMKIDs.length; j++)
			{
				String mkid = obtainedMKIDs[j];
				
				// The inner loop tries every non-null master key slot. A key whose ID starts with
				// "00000000" matches any slot, but it skips decryption, so success stays false and
				// no entry is added for it.
				if (mkid != null &&  (	mkid.equalsIgnoreCase(theCryptainerKeys[i].getEncryptingMasterKeyID()) || 
										 theCryptainerKeys[i].getID().startsWith("00000000")						)				
					)
				{		
					success = false;	
		
					if (!theCryptainerKeys[i].getID().startsWith("00000000"))
					{	
						if (recoveryType == 1503)
						{
							success = ConfigDBReader.getDecryptedKey2S(KeyCatalog.stringify(obtainedMKs[j]), 
																theCryptainerKeys[i].getKey().getKey(), 
																ck);
							
							// Decrypt failures are logged and counted but the loop continues, so
							// every bad key is reported before the single exception below.
							if( !success )
							{
								theUI.getAuditor().warning("Error decrypting Crypto 2S key: "+theCryptainerKeys[i].getID());
								anyError = true;
							}
						}
						else if (recoveryType == 1504)
						{	
							byte[] key = theCryptainerKeys[i].getKey().getKey();
							
							String dk = KeyCatalog.stringify(obtainedMKs[j]);
							
							success = ConfigDBReader.getDecryptedKey3DCC(dk, key, ck);	
		
							if( !success )
							{
								theUI.getAuditor().warning("Error decrypting Crypto key: "+theCryptainerKeys[i].getID());
								anyError = true;		
							}
						}
						else
						{
							byte[] key = theCryptainerKeys[i].getKey().getKey();
							String dk = KeyCatalog.stringify(obtainedMKs[j]);
																			
							success = ConfigDBReader.getDecryptedKey(dk, key, ck);	
							
							if( !success )
							{
								theUI.getAuditor().warning("Error decrypting Crypto key: "+theCryptainerKeys[i].getID());
								anyError = true;
							}
						}
					}
					
					if (success)
					{
						byte[] wrappedkey = new byte[wrappedKeySize];
						
						// The CKID bytes and a zero 4-byte buffer are used as in
						// writeCryptainerKeyFile; the wrap's return value is not checked here.
						thePBEKeyUtil.doKeyWrapWrapper(ck, BrilevelStringUtils.convertToBytes(ckid), new byte[4], keySize, BrilevelStringUtils.convertToBytes(ckid).length, 4, wrappedkey);
						
						out.addNASCryptainerKeyInfo(theCryptainerKeys[i].getID(), theCryptainerKeys[i].getEncryptingMasterKeyID(), wrappedkey);			
					}
				}
			}		
		}
		
	// Throwing here comes before the zeroing loop, so the master keys stay in place for the
	// fallback that saves a Cryptainer Key File.
	if (anyError)
	{
		throw new BrilevelException("Error decrypting Cryptainer keys.");
	}
	// The recovery wizard is marked as having a key file, given the document, reset to its start,
	// and shown at this frame's position.
	theUI.theSWRecoveryWizard.isCKFileSet = true;
	theUI.theSWRecoveryWizard.theDocument = out.getDocument(); 			
	theUI.theSWRecoveryWizard.resetScreen();
	theUI.theSWRecoveryWizard.setVisibleAtFrameLocation(this);
				
	for (int i=0; i < obtainedMKs.length; i++)
	{
		BrilevelArrayUtils.zeroize(obtainedMKs[i]);
		obtainedMKs[i] = null;
		obtainedMKIDs[i] = null;
	}
	}
	
	/**
	 * Clears the key archive path and passphrase, the output path and both output passphrase
	 * fields.
	 */
	public void resetAllText()
	{
		thePassph.setText("");
		thePickupLocation.setText("");
		theTextField.setText("");
		txtPwd1.setText("");
		txtPwd2.setText("");	
	}

	private BrilevelJTextField thePickupLocation;
	/**
	 * Last directory or file picked in either browse dialog; an empty string means the default
	 * directory is used.
	 */
	private String theChooserDir = new String("");
	/**
	 * When true, keys obtained on the key archive page or in MKReady go to the software recovery
	 * wizard; set by prepForSWRecovery and cleared by resetScreen.
	 */
	public boolean isSWRecoveryDriven = false;
	private String suggestedFileName = new String("");
	private int recoveryType;
	
	/**
	 * Returns each distinct encrypting master key ID in first-seen order, skipping null keys.
	 * Duplicates are found with case-sensitive equals, so keys under A, B, A give [A, B]. The
	 * result tells the master key archive wizard which keys to collect.
	 */
	public String[] getNoRepeatMKIDsFromCryptainerKeys()
	{
			ArrayList tempMKIDList = new ArrayList();

       		for(int i = 0; i<theCryptainerKeys.length;i++) 
        	{
        	    if(theCryptainerKeys[i] != null) 
        	    {
        	        String mkid = theCryptainerKeys[i].getEncryptingMasterKeyID();
                    
                                        //check for repeat
                    boolean isPresent = false;
                    
                	for (int j=0; j<tempMKIDList.size(); j++)
                	{
                		if (mkid.equals(tempMKIDList.get(j))) 
                		{
                		    isPresent = true;
                		    break;
						}
                	}
                	                    
                    if (!isPresent) 
                    {
                		tempMKIDList.add(theCryptainerKeys[i].getEncryptingMasterKeyID());
                    }
                }
            }
        	                        
            return (String[]) tempMKIDList.toArray(new String[tempMKIDList.size()]);	
	}	
	
	/**
	 * Page size in pixels: each page's 177 pixel content box plus its 38 pixel button row fills
	 * the 215 pixel height; DCR_COMBO_HEIGTH is the height of the single-line input fields.
	 */
	public static final int DCR_WIZARD_WIDTH = 370;
	public static final int DCR_WIZARD_HEIGTH = 215;	
	public static final int DCR_COMBO_HEIGTH = 20;
}
