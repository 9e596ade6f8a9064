package com.brilevel.ltkm;

import com.brilevel.crypto.PBEUtil;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.ltkm.xml.LTKMSecureCryptainerExportDOM;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelWizardWindowPanel;
import com.brilevel.xml.DOMUtil;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;

import javax.crypto.CipherOutputStream;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A component used to export the cryptainer keys to a specified location.
 * The filename will be defaulted, yet may be changed by the user.
 */
public class SecureCryptainerKeyExportWizard  extends BrilevelJFrame
{
    /**
     * The main system GUI.
     */
    LTKMUI theUI;

    /**
     * The 1st passphrase field.
     * The 2nd passphrase field.
     */
    private BrilevelJPasswordField txtPwd1, txtPwd2;

    /**
     * The passphrase to use when encrypting the exported per-cryptainer keys file.
     */
    private String thePassphrase;
    /**
     * PBEUtil to use when encrypting the exported per-cryptainer keys file.
     */
    private PBEUtil thePBEUtil;


    /**
     * The target CryptainerKey objects.
     */
    private CryptainerKey[] theCryptainerKeys;

    /**
     * The suggested file name and location to use when exporting the LKM DB.
     */
    private String suggestedFileName;

    /**
     * The ConfigurationDatabase ID for the selected cryptainer keys.
     */
    private String theConfigDBID;
    /**
     * The DF ID for the selected cryptainer keys.
     */
    private String theDFID;

    /**
     * Closing the frame re-enables the main UI, hides the wizard and clears both passphrase
     * fields, the same clean-up the export button ends with.
     */
    public SecureCryptainerKeyExportWizard (LTKMUI ui)
    {
        super (LTKMUI.TITLE_STRING);
        theUI = ui;

        addWindowListener (new WindowAdapter ()
        {
            public void windowClosing (WindowEvent e)
            {
                theUI.setEnabled (true);
                setVisible (false);
                resetAllText ();
            }
        });

        buildAndAttachUI ();
        // pack runs after the UI is built, so the frame takes the fixed panel sizes and is then
        // locked at that size.
        pack ();
        setResizable (false);
    }

    public void buildAndAttachUI ()
    {
        // All sizes derive from DCR_WIZARD_WIDTH (370) and DCR_WIZARD_HEIGTH (215). The top panel
        // at 177 plus the bottom panel at 38 gives exactly 215, so changing one height means
        // changing the others.
        BrilevelWizardWindowPanel wincloser = new BrilevelWizardWindowPanel ();

        // main passphrase panel.
        BrilevelJPanel thePassphrasePanel = new BrilevelJPanel ();
        thePassphrasePanel.setLayout (new BoxLayout (thePassphrasePanel, BoxLayout.Y_AXIS));
        thePassphrasePanel.setPreferredSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setMinimumSize (new Dimension  (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setMaximumSize (new Dimension  (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setBackground (BrilevelDefines.DCR_BACKGROUND);

        // Panel that is placed directly in thePassphrasePanel - top half
        BrilevelJPanel thePassTopPanel = new BrilevelJPanel ();
        thePassTopPanel.setLayout (new BoxLayout (thePassTopPanel, BoxLayout.Y_AXIS));
        thePassTopPanel.setPreferredSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH));
        thePassTopPanel.setBorder (BorderFactory.createRaisedBevelBorder ());


        // Passphrase panel instructions - display text
        BrilevelJPanel thePassInstrPanel = new BrilevelJPanel ();
        BrilevelJTextArea theArea = new BrilevelJTextArea ();
        theArea.setLineWrap (true);
        theArea.setBackground (BrilevelDefines.DCR_BACKGROUND);
        theArea.setText
           ("\n   Enter a passphrase that will be used to encrypt the Lifetime Key\n" +
            "   Management Export file..\n" +
            "   The passphrase will be required when this file is imported.\n\n");
        thePassInstrPanel.add (theArea);
        //make the area nice and big.
        thePassInstrPanel.setMinimumSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH/2));
        theArea.setMinimumSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH/2));
        theArea.setPreferredSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH/2));
        thePassInstrPanel.setPreferredSize (new Dimension  (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH/2));
        thePassInstrPanel.setMaximumSize (new Dimension  (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, SecureCryptainerKeyExportWizard.DCR_WIZARD_HEIGTH/2));
        thePassTopPanel.add (thePassInstrPanel);
        thePassInstrPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);


        // Passphrase panel fields
        BrilevelJPanel the1stPassPanel = new BrilevelJPanel ();
        the1stPassPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
        the1stPassPanel.setLayout (new BoxLayout (the1stPassPanel, BoxLayout.X_AXIS));
        // filler
        BrilevelJPanel filler_a = new BrilevelJPanel ();
        filler_a.setBackground (BrilevelDefines.DCR_BACKGROUND);
        filler_a.setMinimumSize (new Dimension (10, 30));
        filler_a.setPreferredSize (new Dimension (10, 30));
        // label
        BrilevelJLabel lblPwd = new BrilevelJLabel ();
        lblPwd.setBackground (BrilevelDefines.DCR_BACKGROUND);
        lblPwd.setText (" Passphrase:                 ");
        // filler
        BrilevelJPanel filler_b = new BrilevelJPanel ();
        filler_b.setBackground (BrilevelDefines.DCR_BACKGROUND);
        filler_b.setMinimumSize (new Dimension (10, 30));
        filler_b.setPreferredSize (new Dimension (10, 30));
        // the passphrase field
        txtPwd1 = new BrilevelJPasswordField ();
        txtPwd1.setPreferredSize (new Dimension (190, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        // The maximum size is set as well, so the X_AXIS box layout keeps the field at 190 by
        // DCR_COMBO_HEIGTH (20) instead of stretching it.
        txtPwd1.setMaximumSize   (new Dimension (190, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        // filler
        BrilevelJPanel filler_c = new BrilevelJPanel ();
        filler_c.setBackground (BrilevelDefines.DCR_BACKGROUND);
        filler_c.setMinimumSize (new Dimension (10, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        filler_c.setPreferredSize (new Dimension (10, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        // add to 1stpass panel
        the1stPassPanel.add (filler_a);
        the1stPassPanel.add (lblPwd);
        the1stPassPanel.add (filler_b);
        the1stPassPanel.add (txtPwd1);
        the1stPassPanel.add (filler_c);
        // add to the top panel.
        thePassTopPanel.add (the1stPassPanel);


        BrilevelJPanel the2ndPassPanel = new BrilevelJPanel ();
        the2ndPassPanel.setLayout (new BoxLayout (the2ndPassPanel, BoxLayout.X_AXIS));
        the2ndPassPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
        // filler
        BrilevelJPanel filler_d = new BrilevelJPanel ();
        filler_d.setBackground (BrilevelDefines.DCR_BACKGROUND);
        filler_d.setMinimumSize (new Dimension (10, 30));
        filler_d.setPreferredSize (new Dimension (10, 30));
        // label
        BrilevelJLabel lblPwd2 = new BrilevelJLabel ();
        lblPwd2.setBackground  (BrilevelDefines.DCR_BACKGROUND);
        lblPwd2.setText        (" Confirm Passphrase:  ");
        // filler
        BrilevelJPanel filler_e = new BrilevelJPanel ();
        filler_e.setBackground (BrilevelDefines.DCR_BACKGROUND);
        filler_e.setMinimumSize (new Dimension (10, 30));
        filler_e.setPreferredSize (new Dimension (10, 30));
        // the confirmation field
        txtPwd2 = new BrilevelJPasswordField ();
        txtPwd2.setPreferredSize (new Dimension (190, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        txtPwd2.setMaximumSize (new Dimension (190, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        // filler
        BrilevelJPanel filler_f = new BrilevelJPanel ();
        filler_f.setBackground (BrilevelDefines.DCR_BACKGROUND);
        filler_f.setMinimumSize (new Dimension (10, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        filler_f.setPreferredSize (new Dimension (10, SecureCryptainerKeyExportWizard.DCR_COMBO_HEIGTH));
        // add to 2nd pass panel
        the2ndPassPanel.add (filler_d);
        the2ndPassPanel.add (lblPwd2);
        the2ndPassPanel.add (filler_e);
        the2ndPassPanel.add (txtPwd2);
        the2ndPassPanel.add (filler_f);
        // add to the top pass panel
        thePassTopPanel.add (the2ndPassPanel);

        // Setup the top passphrase panel's dimensions
        thePassTopPanel.setPreferredSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, 177));
        thePassTopPanel.setMinimumSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, 177));
        thePassTopPanel.setMaximumSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, 177));
        // Now add top panel to the main passphrase panel
        thePassphrasePanel.add (thePassTopPanel);


        // Bottom passphrase panel - just a next button.
        BrilevelJPanel thePassBottomPanel = new BrilevelJPanel ();
        thePassBottomPanel.setBackground (BrilevelDefines.DCR_BACKGROUND);
        thePassBottomPanel.setLayout (new BoxLayout (thePassBottomPanel, BoxLayout.X_AXIS));
        thePassBottomPanel.setPreferredSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, 38));
        thePassBottomPanel.setMinimumSize   (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, 38));
        thePassBottomPanel.setMaximumSize   (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, 38));
        // filler
        BrilevelJPanel spaceTaker99 = new BrilevelJPanel ();
        spaceTaker99.setBackground (BrilevelDefines.DCR_BACKGROUND);
        spaceTaker99.setPreferredSize (new Dimension (SecureCryptainerKeyExportWizard.DCR_WIZARD_WIDTH, 10));
        // The button
        BrilevelJButton thePassButton = new BrilevelJButton ("Choose Save Location");
        thePassButton.addActionListener 
            (new ActionListener () 
             {
                 public void actionPerformed (ActionEvent e)
                 {
                     // On a short or mismatched passphrase the handler returns before anything is
                     // cleared, so the wizard stays open with what was typed.
                     if (false ==
                         validatePasswords (new String (txtPwd1.getPassword ()),
                                            new String (txtPwd2.getPassword ())))
                         return;
                     
                     thePassphrase = new String (txtPwd1.getPassword ());

                     JFileChooser chooser = new JFileChooser ();
                     // new File(null) throws NullPointerException, so suggestedFileName must have
                     // been set by setTargetCryptainerKeys.
                     chooser.setSelectedFile    (new File (suggestedFileName));
                     chooser.setFileFilter      (new LTKMFileFilter (LTKMSystem.LKM_FILE_EXT));
                     // the return from the action handler is a code describing what the user hit.
                     if (JFileChooser.APPROVE_OPTION == 
                         chooser.showSaveDialog (null))
                     {
                         try
                         {
                             // writeDBExpFile encrypts with thePBEUtil, so it is built from the
                             // confirmed passphrase before the write starts.
                             thePBEUtil = new PBEUtil (thePassphrase);
                             // ask before overwriting an existing file
                             File f = new File (chooser.getSelectedFile ().getPath ());
                             if (f.exists ())
                             {                             
                                 int popUp = JOptionPane.showConfirmDialog
                                     (null, "A file with the speficied name already exists. Do you want to overwrite this file?", LTKMUI.TITLE_STRING, JOptionPane.YES_NO_OPTION);
                                 // Declining the overwrite returns without the clean-up below. The
                                 // wizard stays open with the passphrase still entered.
                                 if (JOptionPane.YES_OPTION != popUp)
                                     return;
                             }
                 
                             setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
                             writeDBExpFile (chooser.getSelectedFile ().getPath ());
                             setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
                             JOptionPane.showMessageDialog      (null, 
                                                                 "Secure Cryptainer Key Export completed.", 
                                                                 LTKMUI.TITLE_STRING, 
                                                                 JOptionPane.INFORMATION_MESSAGE);
                         }
                         catch (Exception ex) // catch it all.
                         {
                             // Any failure lands here, including one while building PBEUtil. The
                             // cursor is restored and the error is shown and logged, and the
                             // wizard then closes as it does on success.
                             setCursor      (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR)); 
                             JOptionPane.showMessageDialog
                                  (null, 
                                  "Error saving LKM Export File. Please try again.\n"+
                                  "Note: Ensure the free space on the local disk is at least  twice the estimated size of the export file.",
                                  LTKMUI.TITLE_STRING, 
                                  JOptionPane.ERROR_MESSAGE);
                             // also log the error and full stack trace
                             theUI.getAuditor().log (Level.WARNING, "Error saving LKM Export File.", ex);
                         }
                         
                     }
                     // reset the passphrase fields and close the wizard
                     resetAllText ();
                     setVisible     (false);
                     theUI.setEnabled (true);
                 }
             } 
            );
        thePassBottomPanel.add (spaceTaker99);
        thePassBottomPanel.add (thePassButton);
        // add bottom panel to MainPassphrasePanel
        thePassphrasePanel.add (thePassBottomPanel);
        wincloser.add          (thePassphrasePanel);
        getContentPane         ().add (wincloser);
    }

    /**
     * Validate the entered passwords.
     * @return true if both the passwords match and are long enough.
     */
    public boolean validatePasswords (String password1, String password2)
    {
        // minimum length for a password is 8.
        if (password1.length () < 8)
        {
            // Only the first passphrase is length-checked; the equality test below carries the
            // rule over to the second. Length is tested first, so a short mismatched pair reports
            // only the length. 8 characters pass and 7 fail. A dialog is shown before every false
            // return.
            JOptionPane.showMessageDialog        (null, "The passphrase should be at least 8 characters long.");
            return false;
        }

        if (false == password1.equals (password2))
        {
            JOptionPane.showMessageDialog        (null, "The passphrases are not identical. Please try again.");
            return false;
        }
        return true;
    }

    /**
    * Writing the cryptainer keys to a specified location
    * with a specified encryption password.
    * @param filename The filename of the DB backup file to create.
    */
    public void writeDBExpFile (String filename) throws Exception
    {
        // Generate the XML
        LTKMSecureCryptainerExportDOM out = new LTKMSecureCryptainerExportDOM (LTKMSystem.getSchemaVersion ());

        // For each cryptainer key get the SAN/iSCSI/Pool/NAS cryptainer info
        for (int i = 0; i < theCryptainerKeys.length; i++)
        {
            // retrieve corresponding cryptainers.
            String [] cryptids = theUI.parent.getKeyCatalog ().getCryptIDsGivenCKID (theCryptainerKeys[i].getID ());

            // a key without cryptainers is exported on its own
            if (cryptids.length == 0)
                out.addCryptainerKey (theCryptainerKeys[i].getKey (), 
                                      theCryptainerKeys[i].getEncryptingMasterKeyID (), 
                                      theCryptainerKeys[i].getID (), 
                                      theConfigDBID, 
                                      theDFID, 
                                      null,
                                      0);

            // must NOT assume that each key maps to only one cryptainer
            for (int j = 0; j < cryptids.length; j++)
            {
                // get SANCryptainer corresponding to current cryptainer
                SANCryptainer sanCryptainer = theUI.parent.getKeyCatalog ().getSANCryptainerInfoGivenCryptID (cryptids[j]);

                // Each cryptainer ID gives its own entry, so a key used by three cryptainers is
                // exported three times. The lookups run SAN, then iSCSI, then Pool, then the plain
                // cryptainer, and the first non-null result decides the entry type. An ID found as
                // SAN is never looked up further.
                if (sanCryptainer != null)
                {   // add the sancryptainer and corresponding ckey.
                    // The version is looked up per cryptainer and key pair, so one key can carry a
                    // different version for each of its cryptainers.
                    out.addSANCryptainerKey (theCryptainerKeys[i].getKey (), 
                                          theCryptainerKeys[i].getEncryptingMasterKeyID (),
                                          theCryptainerKeys[i].getID     (),
                                          theConfigDBID,
                                          theDFID,
                                          sanCryptainer,
                                          theUI.parent.getKeyCatalog ().getVersionGivenCryptIDAndCKID (cryptids[j], theCryptainerKeys[i].getID ()));
                }
                else
                {   // try ISCSICryptainer
                    ISCSICryptainer iscsiCryptainer = theUI.parent.getKeyCatalog ().getISCSICryptainerInfoGivenCryptID (cryptids[j]);
                    if (iscsiCryptainer != null)
                    {   // add the iscsicryptainer and corresponding ckey.
                        out.addISCSICryptainerKey (theCryptainerKeys[i].getKey (), 
                                                   theCryptainerKeys[i].getEncryptingMasterKeyID (),
                                                   theCryptainerKeys[i].getID     (),
                                                   theConfigDBID,
                                                   theDFID,
                                                   iscsiCryptainer,
                                                   theUI.parent.getKeyCatalog ().getVersionGivenCryptIDAndCKID (cryptids[j], theCryptainerKeys[i].getID ()));
                    }
                    else
                    {   // try PoolCryptainer
                        PoolCryptainer poolCryptainer = theUI.parent.getKeyCatalog ().getPoolCryptainerInfoGivenCryptID (cryptids[j]);
                        if (poolCryptainer != null)
                        {   // add the poolcryptainer and corresponding ckey.
                            out.addPoolCryptainerKey (theCryptainerKeys[i].getKey (), 
                                                      theCryptainerKeys[i].getEncryptingMasterKeyID (),
                                                      theCryptainerKeys[i].getID     (),
                                                      theConfigDBID,
                                                      theDFID,
                                                      poolCryptainer,
                                                      theUI.parent.getKeyCatalog ().getVersionGivenCryptIDAndCKID (cryptids[j], theCryptainerKeys[i].getID ()));
                        }
                        else
                        {   // get the cryptainer and add with corresponding ckey
                            // This is the fallback for any ID not matched as SAN, iSCSI or Pool.
                            // The entry is added with whatever this lookup returns.
                            Cryptainer nascry = theUI.parent.getKeyCatalog ().getCryptainerInfoGivenCryptID (cryptids[j]);
                            out.addCryptainerKey (theCryptainerKeys[i].getKey (), 
                                                  theCryptainerKeys[i].getEncryptingMasterKeyID (),
                                                  theCryptainerKeys[i].getID     (),
                                                  theConfigDBID,
                                                  theDFID,
                                                  nascry,
                                                  theUI.parent.getKeyCatalog ().getVersionGivenCryptIDAndCKID (cryptids[j], theCryptainerKeys[i].getID ()));
                        }
                    }
                }
            }
        }

        // first writes out the raw unencrypted XML to a temp location
        // Note: original or previously existing xml files with the same name
        // are silently overwritten. 
        FileInputStream         inFile  = null;
        CipherOutputStream      outFile = null;
        // thePBEUtil is set by the export button just before this method is called. If it is still
        // null, opening the output stream throws, and the finally block still removes the temp
        // file.
        try
        {
            // The XML is first written in plain form to the fixed temp path
            // ImportManager.DB_TEMPFILE_NAME and then copied through the cipher. During the copy,
            // the temp file and the encrypted output are both on disk at once. That is why the
            // error dialog asks for twice the export size in free space.
            DOMUtil.writeXmlToFile (ImportManager.DB_TEMPFILE_NAME, out.getDocument ());

            // now open this file back up and start writing out to the real file.
            // by reading chunks at a time from theDBFile and writing them encrypted.
            inFile  = new FileInputStream (ImportManager.DB_TEMPFILE_NAME);
            // initialize an encrypting stream on the provided file.
            outFile = 
                thePBEUtil.getPBEEncryptCipherStreamInstance (new FileOutputStream (filename));

            // The copy runs in 1024-byte chunks. A 2500-byte file goes as 1024, 1024 and 452
            // bytes, then read returns -1 and the loop ends. Only bytesread bytes of each buffer
            // are written, so a short read adds nothing extra.
            int maxSize = 1024;
            int offset  = 0;
            StringBuffer current = new StringBuffer ();
            // Copy the XML chunk by chunk
            do
            {
                byte[] transferarray = new byte[maxSize];
                int bytesread = inFile.read (transferarray);
                if (bytesread < 0)
                    break;
                // write out the chunk through the encrypting stream.
                outFile.write (transferarray, 0, bytesread);
                offset += bytesread;
            } while (true);
        }
        finally
        {
            // close the files, also when the copy fails
            if (inFile != null)
                inFile.close  ();
            // Closing the CipherOutputStream finishes the cipher and writes its last block. Until
            // then the output file is incomplete, so it is closed here even after a failed copy.
            if (outFile != null)
                outFile.close ();

            // delete the temp file: it holds the keys unencrypted.
            File del = new File (ImportManager.DB_TEMPFILE_NAME);
            // This runs in finally, so the temp file is removed whether the copy succeeded or
            // threw.
            del.delete ();
        }
    }

    /**
     * Indicate the target cryptainer keys for export.
     */
    public void setTargetCryptainerKeys (CryptainerKey[] thekeys, String suggestedFileName, String configdbid, String dfid)
    {
        // Call this before the export button is pressed. The file chooser needs suggestedFileName,
        // and writeDBExpFile loops over theCryptainerKeys, which throws NullPointerException while
        // it is null. The array is kept as passed, not copied.
        theCryptainerKeys    = thekeys;
        this.suggestedFileName = suggestedFileName;
        theConfigDBID        = configdbid;
        theDFID              = dfid;
    }

    /**
     * Resetting all text fields in the main and subwindows.
     */
    public void resetAllText ()
    {
        // This is called on every close of the wizard. Focus goes back to the first field for the
        // next use.
        txtPwd1.setText     ("");
        txtPwd2.setText     ("");
        txtPwd1.requestFocus ();
    }

    public static void main (String[] args)
    {
        SecureCryptainerKeyExportWizard test = new SecureCryptainerKeyExportWizard (null);
        test.setVisible (true);
    }

    /**
     * This is "LKM_Export" followed by LTKMSystem.LKM_FILE_EXT.
     */
    public static final String DEFAULT_EXPORTEDFILENAME              = new StringBuffer (new String ("LKM_Export")).append (LTKMSystem.LKM_FILE_EXT).toString ();
    public static final int    DCR_WIZARD_WIDTH                      = 370;
    public static final int    DCR_WIZARD_HEIGTH                     = 215;
    public static final int    DCR_COMBO_HEIGTH                      = 20;
}
