/*
 * Shows a two-step Swing window that inspects an encrypted file or directory and can then hand it
 * off to recovery. The first press of Next reads the CKID, MKID and any embedded key from the
 * path's metadata, builds a text report from the key and configuration catalogs reached through
 * theUI.parent, and swaps the path input for that report; the second press resets and hides the
 * window. The recovery button reuses the path and key stored by that first press. It gathers the
 * CKIDs involved, using a .brilevel.rekey file for partially rekeyed data, resolves Cryptainer
 * keys and a recovery type, and configures theUI.theCryptKeyGenWiz before showing it. The static
 * helpers walk directories recursively, either stopping at the first data file or collecting every
 * CKID.
 */
package com.brilevel.ltkm;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.ConfigDBBackup;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.CryptainerKey;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.RecoveryCard;
import com.brilevel.ltkm.unitobjects.Secret;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelJTextField;
import com.brilevel.ui.BrilevelWizardWindowPanel;
import com.brilevel.util.BrilevelArrayUtils;
import com.brilevel.util.BrilevelFileMetadataParser;
import com.brilevel.util.BrilevelRekeyFileMetadataParser;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * The two button listeners share state through fields: filelocation and key are written by the
 * first Next press and read by the recovery button, which only becomes visible at the end of that
 * press.
 */
public class FileDiagnosisTool extends BrilevelJFrame {

    public static final int DCR_WIZARD_WIDTH = 370;
    /**
     * The window height is split into a raised report area of 215 - 38 = 177 pixels and a 38-pixel
     * button strip below it.
     */
    public static final int DCR_WIZARD_HEIGTH = 215;
    public static final int DCR_COMBO_HEIGTH = 20;

    //-----------------------------------------------------------------
    // FileDiagnosisTool(LTKMUI ui) //Constructor for tool
    //
    // Builds the FileDiagnosisTool window
    //-----------------------------------------------------------------
    public FileDiagnosisTool( LTKMUI ui ) {
        super( LTKMUI.TITLE_STRING );
        theUI = ui;

        addWindowListener( new FileDiagnosisToolClosure( this ));
        
        // pack() must run after buildAndAttachUI so that the preferred sizes set there decide the
        // frame size; the frame is then fixed at that size.
        buildAndAttachUI();
        pack();
        setResizable( false );
    }

    //-----------------------------------------------------------------
    // void buildAndAttachUI()
    //
    // Here the panels and their contents are created and sized for
    // the File recovery tool
    //-----------------------------------------------------------------
    public void buildAndAttachUI() {

        /*
         * Create all of the GUI components for the wizard
         */
        
        // overall layout/panel
        BrilevelWizardWindowPanel outerpanel = new BrilevelWizardWindowPanel();
        // The raised area sits above the button strip in a vertical box.
        outerpanel.setLayout( new BoxLayout( outerpanel, BoxLayout.Y_AXIS ));
        
        // outer panel that provides a "raised area", then an extra panel
        //  below for the "buttons"
        BrilevelJPanel raisedArea = new BrilevelJPanel();
        BrilevelJPanel buttonsBelow = new BrilevelJPanel();
        
        // set raised area size
        raisedArea.setPreferredSize( new Dimension( DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH -38 ));
        // Setting the maximum as well as the preferred size keeps the vertical BoxLayout from
        // stretching the raised area into the button strip's 38 pixels.
        raisedArea.setMaximumSize( new Dimension( DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH -38 ));
        raisedArea.setBorder( BorderFactory.createRaisedBevelBorder() );
        raisedArea.setBackground( BrilevelDefines.DCR_BACKGROUND );

        // set bottom panel size
        buttonsBelow.setPreferredSize( new Dimension( DCR_WIZARD_WIDTH, 38 ));
        buttonsBelow.setBackground( BrilevelDefines.DCR_BACKGROUND );

        outerpanel.add( raisedArea );
        outerpanel.add( buttonsBelow );

        // bottom panel series of buttons
        BrilevelJPanel firstBottomPanel = new BrilevelJPanel();
        firstBottomPanel.setPreferredSize( new Dimension( DCR_WIZARD_WIDTH, 38 ));
        firstBottomPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
        firstBottomPanel.setLayout( new BoxLayout( firstBottomPanel, BoxLayout.X_AXIS ));
        
        // used for centering buttons
        BrilevelJPanel spacetaker1 = new BrilevelJPanel();
        spacetaker1.setBackground( BrilevelDefines.DCR_BACKGROUND );
        
        nextButton = new BrilevelJButton( "Next"  );
        recoveryButton = new BrilevelJButton( "Start File Recovery" );
        // The recovery button stays hidden while the path is being entered and is shown only once
        // a report has been produced.
        recoveryButton.setVisible( false );

        // used for spacing buttons
        BrilevelJPanel spacetaker2 = new BrilevelJPanel();
        spacetaker2.setBackground( BrilevelDefines.DCR_BACKGROUND );
        // Fixing all three sizes makes this a rigid 10-pixel gap, because BoxLayout honours
        // minimum and maximum sizes.
        spacetaker2.setPreferredSize( new Dimension( 10, 10 ));
        spacetaker2.setMinimumSize( new Dimension( 10, 10 ));
        spacetaker2.setMaximumSize( new Dimension( 10, 10 ));

        firstBottomPanel.add( spacetaker1 );
        firstBottomPanel.add( recoveryButton );
        firstBottomPanel.add( spacetaker2 );
        firstBottomPanel.add( nextButton );
        
        buttonsBelow.add( firstBottomPanel );

        /*
         * Build the panel for the first window (file location window)
         */
        firstTopPanel = new BrilevelJPanel();
        // This panel holds the instruction text above the path field and Browse button; it is
        // hidden when the report is shown and restored by Close.
        firstTopPanel.setLayout( new BoxLayout( firstTopPanel, BoxLayout.Y_AXIS ));
        firstTopPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
        
        BrilevelJPanel InstrPanel = new BrilevelJPanel();
        InstrPanel.setLayout( new BoxLayout( InstrPanel, BoxLayout.X_AXIS ));
        InstrPanel.setBackground( BrilevelDefines.DCR_BACKGROUND );

        /*
         * Panel 1 in which the user can enter the location of the file
         */
        BrilevelJTextArea text = new BrilevelJTextArea();
        text.setMinimumSize( new Dimension( DCR_WIZARD_WIDTH, 70 ));
        text.setEditable( false );
        InstrPanel.add( text );
        
        text.setBackground( BrilevelDefines.DCR_BACKGROUND );
        text.setText( "\n\n      Enter the path to the file or directory to be analyzed\n\n" );
        InstrPanel.add( text );

        BrilevelJPanel browsePanel = new BrilevelJPanel();
        browsePanel.setPreferredSize( new Dimension( 354, 30 ));
        browsePanel.setMaximumSize( new Dimension( DCR_WIZARD_WIDTH, 30 ));
        browsePanel.setBackground( BrilevelDefines.DCR_BACKGROUND );
        browsePanel.setLayout( new BoxLayout( browsePanel, BoxLayout.X_AXIS ));
        textField = new BrilevelJTextField();
        textField.setPreferredSize( new Dimension( 230, 20 ));
        textField.setMinimumSize( new Dimension( 230, 20 ));
        // The text field is pinned at 230 pixels so that the horizontal box does not resize it as
        // the path text changes.
        textField.setMaximumSize( new Dimension( 230, 20 ));

        BrilevelJPanel spaceTaker11 = new BrilevelJPanel();
        spaceTaker11.setBackground( BrilevelDefines.DCR_BACKGROUND );
        spaceTaker11.setPreferredSize( new Dimension( 1, 5 ));
        BrilevelJPanel spaceTaker12 = new BrilevelJPanel();
        spaceTaker12.setBackground( BrilevelDefines.DCR_BACKGROUND );
        spaceTaker12.setPreferredSize( new Dimension( 1, 15 ));
        BrilevelJPanel spaceTaker13 = new BrilevelJPanel();
	spaceTaker13.setBackground( BrilevelDefines.DCR_BACKGROUND );
	spaceTaker13.setPreferredSize( new Dimension( 1, 5 ));

        BrilevelJButton browseButton = new BrilevelJButton( "Browse...");
        browseButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {

                // create file chooser
                JFileChooser chooser = new JFileChooser();

                // Both files and directories may be picked, because the analysis and recovery
                // handle either.
                chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );

		// current dir, if we have one
		chooser.setCurrentDirectory( new File( theChooserDir ));

                // let user choose file or directory
		if ( JFileChooser.APPROVE_OPTION == chooser.showOpenDialog( null )) {
		    textField.setText( chooser.getSelectedFile().getPath() );
                    // The chosen path becomes the starting point for the next dialog; when it
                    // names a file, JFileChooser opens at that file's parent directory instead.
                    theChooserDir = new String( chooser.getSelectedFile().getPath() );
                }
            }
        });
        browsePanel.add( spaceTaker13 );
        browsePanel.add( textField );
        browsePanel.add( spaceTaker11 );
        browsePanel.add( browseButton );
        browsePanel.add( spaceTaker12 );

        firstTopPanel.add( InstrPanel );
        firstTopPanel.add( browsePanel );
        raisedArea.add( firstTopPanel );
        
        //create a scroll panel by using JTextArea
        final BrilevelJTextArea reportField = new BrilevelJTextArea();
        reportField.setBackground( BrilevelDefines.DCR_BACKGROUND );       
        pane = new JScrollPane( reportField );
        pane.setPreferredSize( new Dimension( 370, 172 ));
        pane.setMaximumSize( new Dimension( 370, 172 ));
        // The scroll pane takes the place of firstTopPanel in the raised area; exactly one of the
        // two is visible at a time.
        pane.setVisible( false );
        raisedArea.add( pane );

        nextButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {

                try {
                    // timeToGo false means the window is in its input state, so this press
                    // analyses the path; true means a report is showing, so this press acts as
                    // Close.
                    if ( timeToGo == false ) {

                        // validate file location
                        if ( false == validateFileLocation( textField.getText() )) {
                            // Only existence is checked here, so unreadable metadata fails later
                            // and ends in the catch block below.
                            JOptionPane.showMessageDialog( null, "The file specified is not accessible. Please try again.",  LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE );
                            
                            return;
                        }
                    
                        // set file location, get ck id and mk id from source
                        filelocation = new String( textField.getText() );
                        // For a directory, each of these three lookups walks the tree on its own;
                        // CKID comes from the first data file that yields one, while MKID and key
                        // come from the first data file reached, even when it has none.
                        String ckid = getCKIDFromSrc( new File( filelocation ));
                    
                        String mkid = getMKIDFromSrc( new File( filelocation ));
                    
                        // Kept in a field so that the recovery button can choose between the
                        // catalog path and the embedded-key path.
                        key = getKeyFromSrc( new File( filelocation ));
                        firstTopPanel.setVisible( false );
                    
                        // The report may disable recoveryButton when it has no recommendation; the
                        // button is still shown below but stays disabled until Close re-enables
                        // it.
                        reportField.setText( generateReportGivenCKIDAndMKID( ckid, mkid, key, filelocation ));
                    
                        // Moving the caret to 0 scrolls the pane to the start of the report
                        // instead of its end.
                        reportField.setCaretPosition( 0 );

                        pane.setVisible( true );
                        // Clearing the field leaves the input state empty for the next time the
                        // window is shown.
                        textField.setText( "" );
                    
                        nextButton.setText( "Close" );
                        recoveryButton.setVisible( true );
                        // Set last, so an exception thrown by the lookups above leaves the window
                        // in its input state.
                        timeToGo = true;
                    } else {
                        // Close re-enables theUI, hides this frame and restores the input state,
                        // including recoveryButton that the report may have disabled, so the same
                        // frame can be reused for another path.
                        theUI.setEnabled( true );
                        setVisible( false );
                        timeToGo = false;
                        firstTopPanel.setVisible( true );
                        pane.setVisible( false );
                        recoveryButton.setEnabled( true );
                        recoveryButton.setVisible( false );
                        nextButton.setText( "Next" );
                    }
                } catch ( Exception f ) {

                    // BrilevelExceptions are not written to the auditor; every failure, logged or
                    // not, ends in the same message dialog.
                    if ( false == ( f instanceof BrilevelException ) ) {
                        theUI.getAuditor().log( Level.WARNING, "Error retrieving information for specified cryptainer.", f );
                    }

                    JOptionPane.showMessageDialog( null,  "Error retrieving information for specified cryptainer." );
                }
            }
        });

        // Works out which CKIDs are needed, resolves Cryptainer keys for them and a recovery type,
        // then hands them to the Cryptainer key file wizard and closes this window.
        recoveryButton.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent e ) { try {
            
            String[] ckids;
            // The source path is given to the software recovery wizard before any checks, so it is
            // set even when the handler returns early with an error.
            theUI.theSWRecoveryWizard.setSourceFileForSWRecovery( filelocation );
            File rekeyfile = null;

            // findRekeyFile looks in this path and then in each ancestor directory, so a rekey
            // file above the chosen path also counts here.
            rekeyfile = findRekeyFile( new File( filelocation ));
           

            // Without a rekey file the data is treated as encrypted under a single CKID.
            if ( null == rekeyfile ) {
                // Determine recovery type.
                
                ckids = new String[ 1 ];
                File tempFile = new File( filelocation );
                
                if ( tempFile.isFile() ) {
                    BrilevelFileMetadataParser temp = new BrilevelFileMetadataParser( tempFile.getAbsolutePath() );
                    
                    // A volatile file with no rekey file anywhere above it cannot be decrypted
                    // with one key, so the handler stops before isPartial is set.
                    if ( temp.isFileVolatile() ) {
                        
                        JOptionPane.showMessageDialog( null, "The .brilevel.rekey file for this partially encrypted file cannot be found.\nTo successfully decrypt this file, copy the .brilevel.rekey file to the same directory as the file.",  LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE );
                        
                        return;
                    } 
                }
                
                // For a directory this is the CKID of the first data file found depth-first.
                ckids[ 0 ] = getCKIDFromSrc( tempFile );
                
                theUI.theSWRecoveryWizard.isPartial = false; // a single ckid implies a non partial cryptainer
            } else {

                // isPartial starts as true and is cleared below when the file turns out not to be
                // volatile.
                theUI.theSWRecoveryWizard.isPartial = true; // sets value till user makes final verification of 
                // it being a partial or complete decryption.

                if ( ( new File( filelocation )).isFile() ) {
                    BrilevelFileMetadataParser temp = new BrilevelFileMetadataParser( ( new File( filelocation )).getAbsolutePath() );
                    
                    // For a volatile file the rekey target CKID goes to index 0 and the file's own
                    // CKID to index 1; later steps take the recovery type, crypt IDs and the
                    // embedded-key entry from index 0 only.
                    if ( temp.isFileVolatile() ) {
                        
                        ckids = new String[ 2 ];
                        
                        BrilevelRekeyFileMetadataParser rkT;
                        
                        if ( null == rekeyfile ) {
                            JOptionPane.showMessageDialog( null, "The .brilevel.rekey file cannot be found. Please ensure it is present in the cryptainer to decrypt.\n If you are attempting to decrypt a single file, copy the .brilevel.rekey file into the same directory as the file.",  LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE );
                            
                            return;
                        }
                        
                        rkT = new BrilevelRekeyFileMetadataParser( rekeyfile.getAbsolutePath() );
                        ckids[ 0 ] = rkT.getTargetCKID();
                        ckids[ 1 ] = getCKIDFromSrc( ( new File( filelocation )));

                    } else {
                        // regular decrpt file not partially encrypted.

                        ckids = new String[ 1 ];
                        
                        ckids[ 0 ] = getCKIDFromSrc( ( new File( filelocation )));
                        // A non-volatile file is decrypted with its own CKID even though a rekey
                        // file was found above it.
                        theUI.theSWRecoveryWizard.isPartial = false; // implies a non partial cryptainer
                    }
                } else {
                    // filelocation is not a file.

                    // find out if filelocation has a rekeyfile just below it.

                    ArrayList ckidList = new ArrayList();

                    BrilevelRekeyFileMetadataParser rkT;
                    
                    boolean foundFile = false;
                    
                    // Only the direct children are checked here, so a directory whose rekey file
                    // sits in an ancestor ends in the error dialog below.
                    String[] children = ( new File( filelocation )).list();
                    
                    for ( int i = 0; i < children.length; i++ ) {
                    
                        // Names within one directory are unique, so at most one child matches and
                        // ckidList holds at most one target CKID before the tree walk.
                        if ( ( new File( filelocation, children[ i ] )).getName().equals( ".brilevel.rekey" ) ) {

                            foundFile = true;
                            rkT = new BrilevelRekeyFileMetadataParser( ( new File( filelocation, children[ i ] )).getAbsolutePath() );
                            ckidList.add( rkT.getTargetCKID() );
                        }
                    }

                    if ( false == foundFile ) {
                        // helpful error message to the user.
                        JOptionPane.showMessageDialog( null, "The .brilevel.rekey file cannot be found in this directory. Please ensure it is present in the cryptainer to decrypt.\n Please choose the top-level directory of the cryptainer and try again.",  LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE );
                        
                        return;
                    }

                    // The walk appends each further CKID found under the directory and skips ones
                    // already present, so the rekey target found above stays at index 0.
                    getAllCKIDsFromSrc( ckidList, new File( filelocation ));
                    
                    ckids = ( String[]) ckidList.toArray( ( new String[ ckidList.size() ] ));
                    
                }
            }
            
            // With no key in the metadata, Cryptainer keys must come from the key catalog for each
            // CKID.
            if ( null == key ) {

                String[] cdbs = theUI.parent.getKeyCatalog().getCDBIDsGivenCKIDs( ckids );
                
                ArrayList temparr = new ArrayList();
                CryptainerKey [] temp;
                int index = 0;
                CryptainerKey testck;

                // Every CDB ID is tried against every CKID; for example, 2 CDB IDs and CKIDs {A,
                // B} make 4 lookups, and key A found under both CDBs with the same encrypting
                // master key ID is kept only once.
                for ( int i = 0; i < cdbs.length; i++ ) {
                    for ( int j = 0; j < ckids.length; j++ ) {
                        testck = theUI.parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID( ckids[ j ], cdbs[ i ] );
                        
                        if ( testck != null ) {
                            // ensure ck is not already present
                            
                            boolean exists = false;

                            for ( int k = 0; k < temparr.size(); k++ ) {
                                CryptainerKey comparekey = ( CryptainerKey ) temparr.get( k );

                                // Two keys count as the same only when both the CKID and the
                                // encrypting master key ID match, so one CKID under two different
                                // master keys gives two entries.
                                if ( comparekey.getID().equals( testck.getID()) && 
                                     comparekey.
                                     getEncryptingMasterKeyID().
                                     equals( testck.
                                             getEncryptingMasterKeyID())) {

                                    exists = true;
                                    break;
                                }
                            }

                            if ( !exists ) {
                                temparr.add( testck );
                            }
                        }
                        else {
                            
                            String zeroPrefix = new String( "00000000" );

                            // CKIDs that start with eight zeros and are missing from the catalog
                            // get the entry built below; other CKIDs missing from the catalog add
                            // nothing to temparr.
                            if ( ckids[ j ].startsWith( zeroPrefix )) {
                                
                                // insert fake CK object for dummy ckid
                                
                                temparr.add( new CryptainerKey( ckids[ j ], "00000000000000000000000000000000", new BrilevelKey( 0, 0, 0, new byte[ 64 ], null, null, 0, null )));
                            }
                        }
                    }
                }
                
                temp = ( CryptainerKey[]) temparr.toArray( new CryptainerKey[ temparr.size()]); 
                
                String[] tempCIDs = theUI.parent.getKeyCatalog().getCryptIDsGivenCKID( ckids[ 0 ] );
                
                // The recovery type is taken from the first CKID only, even when several keys were
                // collected.
                int ck_recovery_type = theUI.parent.getKeyCatalog().getRecoveryTypeGivenCKID( ckids[ 0 ] );
                
                // Type 1999 is resolved by asking the user: the first option (index 0, equal to
                // YES_OPTION) gives 1501, and the second option or closing the dialog (-1) gives
                // 1502.
                if ( ck_recovery_type == 1999 ) {
                    
                    Object[] options = { "1.6 Generation",
                                         "2.0 Generation" };
                    
                    int t = JOptionPane.showOptionDialog( null , 
                                                          "It appears more than one generation of Recovery Cards can be used to recover this data.\nSelect the generation of Recovery Cards you will be presenting. The process will fail if an incorrect generation is chosen.",
                                                          LTKMUI.TITLE_STRING , 
                                                          JOptionPane.YES_NO_OPTION, 
                                                          JOptionPane.QUESTION_MESSAGE, 
                                                          null, 
                                                          options, 
                                                          "2.0 Generation");
                    
                    if ( t == JOptionPane.YES_OPTION ) {
                        ck_recovery_type = 1501;
                    } else {
                        ck_recovery_type = 1502;
                    }
                }
                
                // The key file name comes from the first Cryptainer registered for ckids[0] as
                // server_share plus the extension, or is RecoveryKey plus the extension when the
                // CKID maps to no Cryptainer.
                if ( ( null == tempCIDs ) || ( tempCIDs.length == 0 ) ) {

                    theUI.theCryptKeyGenWiz.setTargetCryptainerKeys( temp, new StringBuffer().append( "RecoveryKey" ).append( LTKMSystem.CKF_FILE_EXT ).toString(), ck_recovery_type );
                } else {

                    Cryptainer crypt = theUI.parent.getKeyCatalog().getCryptainerInfoGivenCryptID( tempCIDs[ 0 ] );
                
                    theUI.theCryptKeyGenWiz.setTargetCryptainerKeys( temp, new StringBuffer().append( crypt.getRealServerName()).append( "_" ).append( crypt.getRealShareName()).append( LTKMSystem.CKF_FILE_EXT ).toString(), ck_recovery_type );
                }
                // timeToGo is true at this point, so the simulated click runs the Close branch,
                // resetting and hiding this window before the key file wizard is prepared and
                // shown.
                nextButton.doClick();
                theUI.theCryptKeyGenWiz.prepForSWRecovery();
                theUI.theCryptKeyGenWiz.setVisibleAtFrameLocation( theUI.theFileDiag );
            } else {
                /* Key is present.
                   - Nothing to do but create a file with just the key and open up a recovery wizard*/
                File f = new File( filelocation );
                String mkid = getMKIDFromSrc( f );
                if ( null == mkid ) { // 3.0 metadata has no MKID: take the one the LKM has for this CKID
                    // The MKID is taken from the key stored under the first CDB ID listed for
                    // ckids[0].
                    mkid = theUI.parent.getKeyCatalog().getCryptainerKeyGivenIDAndCDBID( ckids[ 0 ], theUI.parent.getKeyCatalog().getCDBIDsGivenCKID( ckids[ 0 ] )[ 0 ] ).getEncryptingMasterKeyID();
                }
                CryptainerKey[] temp = new CryptainerKey[ 1 ];
                // The key read from the metadata is wrapped in a single CryptainerKey for
                // ckids[0], which in the partial case is the rekey target CKID.
                temp[ 0 ] = new CryptainerKey( ckids[ 0 ], mkid, new BrilevelKey( 0, 0, 0, key, null, null, 0, null ));

                // Source version 11 selects recovery type 1503; every other version uses 1502.
                if ( SWRecoveryWizard.getVersionFromSrc( f ) == 11 ) {
                    theUI.theCryptKeyGenWiz.setTargetCryptainerKeys( temp, new StringBuffer().append( "dummy_file." ).append( LTKMSystem.CKF_FILE_EXT ).toString(), 1503 );
                } else {
                    theUI.theCryptKeyGenWiz.setTargetCryptainerKeys( temp, new StringBuffer().append( "dummy_file." ).append( LTKMSystem.CKF_FILE_EXT ).toString(), 1502 );
                }
                nextButton.doClick();
                theUI.theCryptKeyGenWiz.prepForSWRecovery();
                theUI.theCryptKeyGenWiz.setVisibleAtFrameLocation( theUI.theFileDiag );
            }
        } catch ( Exception f ) {
            
            // As with Next, only non-Brilevel exceptions are logged, and the dialog sends the user
            // to the report to start recovery from the Cryptainer instead.
            if ( false == ( f instanceof BrilevelException ) ) {
                theUI.getAuditor().log( Level.WARNING, "Error in recovery process.", f );
            }

            JOptionPane.showMessageDialog( null,  "Error initiating recovery process from here. Use the information provided in the report to initiate the procedure by clicking on the appropriate Cryptainer.\n If the file is partially rekeyed, it is possible one of the encryption keys may not be present in the LKM.",  LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE );
        } }});

        getContentPane().add( outerpanel );
    }

    /**
     * Builds the report for one CKID by listing the DataFort appliances that held it and, for
     * each, the Recovery Cards that can rebuild its master key. It disables recoveryButton when
     * nothing can be recommended. The key and mkid arguments are used only when no configuration
     * database knows the CKID.
     */
    public String generateReportGivenCKIDAndMKID( String ckid, String mkid, byte[] key, String filelocation ) throws BrilevelException {
        
        // A CKID starting with eight zeros is replaced by the target CKID of the nearest rekey
        // file, when one exists above the path; otherwise it is kept as given.
        if ( ( null != ckid ) && ( ckid.startsWith( "00000000" ))) {
            File rekeyfile = findRekeyFile( ( new File( filelocation )));
            
            if ( null != rekeyfile ) {

                BrilevelRekeyFileMetadataParser temp = new BrilevelRekeyFileMetadataParser( rekeyfile.getAbsolutePath() );
                
                ckid = temp.getTargetCKID();
            }
        }

        // cdbinfo and dfinfo are parallel to cdbs: entry i is the configuration backup with ID
        // cdbs[i] and the DataFort that backup belongs to, so an empty cdbs gives empty arrays.
        String[] cdbs = theUI.parent.getKeyCatalog().getCDBIDsGivenCKID( ckid );
        
        ConfigDBBackup[] cdbinfo = new ConfigDBBackup[ cdbs.length ];
        DataFort[] dfinfo = new DataFort[ cdbs.length ];
        
        for ( int i = 0; i < cdbs.length; i++ ) {
            cdbinfo[ i ] = theUI.parent.getCDBCatalog().getConfigDBBackupGivenID( cdbs[ i ] );
            dfinfo[ i ] = theUI.parent.getCDBCatalog().getDataFortGivenID( cdbinfo[ i ].getDataFortID() );
        }
        
        StringBuffer report = new StringBuffer( "\n                                     File Analysis Results \r\n" ); 
        report.append( "                                  --------------------------------- \r\n\r\n" );

        // An unknown CKID with no embedded key leaves nothing to recover with, so the recovery
        // button is disabled.
        if ( ( dfinfo.length == 0 ) && ( key == null )) {
            report.append( " No recommendations can be made for the recovery of this file.\n\n Either the file has not been encrypted by a DataFort or \n the LKM System does not have information about\n this particular Cryptainer." );
            recoveryButton.setEnabled( false );
            return report.substring( 0 );
        }

        else if ( ( dfinfo.length == 0 ) && ( key != null )) { 
                            
            // With an embedded key but no CDB for the CKID, the DataFort is found through the
            // latest configuration database recorded for the MKID.
            String cdb = theUI.parent.getKeyCatalog().getLatestConfigDBIDGivenMKID( mkid );

            if ( null != cdb ) {

                report.append( " The Cryptainer chosen has the encrypting key in it's metadata.\n\n You can try to recover the Cryptainer using this key.\n NOTE: This may not succeed if the Cryptainer Key has been\n corrupted.\n\n" );
                        
                // The arrays are replaced by single-entry ones for the one configuration database
                // found through the MKID.
                cdbinfo = new ConfigDBBackup[ 1 ];
                dfinfo = new DataFort[ 1 ];
                cdbinfo[ 0 ] = theUI.parent.getCDBCatalog().getConfigDBBackupGivenID( cdb );
                dfinfo[ 0 ] = theUI.parent.getCDBCatalog().getDataFortGivenID( cdbinfo[ 0 ].getDataFortID() );
                report.append( " This Cryptainer seems to have existed one of the following \n DataFort appliances:\r\n" );

                for ( int i = 0; i < dfinfo.length; i++ ) {
                    report.append( new StringBuffer().append( "\n - Name: " ).append( dfinfo[ i ].getName()).append( "\n    ID:" ).append( dfinfo[ i ].getID()).append( "\n" ).toString() );
                }

                report.append( " \nYou will need to present Recovery Cards or a Disaster Recovery\n  Key Archive for one of the above DataFort appliances.\n\n" );
            } else {
                report.append( " No recommendations can be made for the recovery of this file.\n\n Either the file has not been encrypted by a DataFort or \n the LKM System does not have information about\n this particular Cryptainer." );
                // This path also disables the recovery button, even though the metadata holds a
                // key.
                recoveryButton.setEnabled( false );
            } 
            
            return report.substring( 0 );
        } else {
            
            // Reached whenever at least one DataFort is known for the CKID, with or without an
            // embedded key.
            report.append( " If you are trying to recover an entire Cryptainer "
                           + " you can do a\n Cryptainer Restore on any of these DataFort appliances:\r\n" );
            
            for ( int i = 0; i < dfinfo.length; i++ ) { 
                report.append( new StringBuffer().append( "\n - Name: " ).append( dfinfo[ i ].getName()).append( "\n    ID:" ).append( dfinfo[ i ].getID()).append( "\n" ).toString() );
            }
            
            report.append( "\n If you are trying to recover a part of a Cryptainer "
                           + "or if a\n DataFort is not available, you can proceed by"
                           + " clicking the\n button below.\n You will need \n\n   - A "
                           + "Cryptainer Key File, obtained from the Cryptainer Key File\n"
                           + "     Wizard.  To use the wizard you need either a Disaster\n"
                           + "     Recovery Key Archive for a DataFort appliance "
                           + "named above,\n     or any of the sets of Recovery Cards"
                           + " specified below.\n" );
            
            for ( int k = 0; k < cdbinfo.length; k++ ) {
                
                // Only the first master key ID returned for the configuration database is used to
                // find secrets and Recovery Cards.
                String tempmkid = theUI.parent.getKeyCatalog().getLatestMasterKeyIDGivenConfigDBID( cdbinfo[ k ].getID())[ 0 ];
                
                Secret[] theSecrets = theUI.parent.getKeyCatalog().getSecretsGivenMasterKeyID( tempmkid );
                
                // recovery cards are listed only once per cluster: skip them if an
                // earlier DataFort is in the same cluster as this one

                boolean skipRCards = false;

                // Recovery Cards are printed only for the first configuration database of each
                // cluster; for example, with three entries where DataFort 2 shares a cluster with
                // DataFort 0, entry 2 lists its appliance above but adds no cards here.
                for ( int l = 0; l < k; l++ )
                    if ( theUI.parent.getCDBCatalog().areInTheSameCluster( cdbinfo[ k ].getDataFortID(), cdbinfo[ l ].getDataFortID() )) {
                        skipRCards = true;
                        break;
                    }
                // A master key with no secrets prints no Recovery Card section.
                if ( !skipRCards && theSecrets.length > 0 ) {
                    RecoveryCard[] theRCards = theUI.parent.getKeyCatalog().getRecoveryCardsGivenMKID( tempmkid );
                    
                    // The number of cards needed comes from the first secret's quorum alone.
                    report.append( new StringBuffer().append( "\n      - " ).append( getMinimumNumberOfTokens( theSecrets[ 0 ].getQuorum())).append( " of the following Recovery Cards.\n\n" ).toString() );
                    for ( int j = 0; j < theRCards.length; j++ ) {
                        report.append( new StringBuffer().append( "         - Label: " ).append( theRCards[ j ].getLabel()).append( "\r\n" ).toString() );
                        report.append( new StringBuffer().append( "           ID: " ).append( theRCards[ j ].getID()).append( "\r\n" ).toString() );
                        report.append( new StringBuffer().append( "           Domain: " ).append( theRCards[ j ].getComment()).append( "\r\n" ).toString() );
                        report.append( "\n" );
                    }
                    report.append( "\n" );
                }
            }
            return report.substring( 0 );
        }
    }
    
    /**
     * Delegates to ConfigDBCruncher so that the report and that class count required tokens the
     * same way.
     */
    public static int getMinimumNumberOfTokens( int quorum ) {
        return ConfigDBCruncher.getMinimumNumberOfTokens( quorum );
    }

    /**
     * Collects the Recovery Cards of every combination of one secret, keeping each card ID once in
     * first-seen order; for example, combinations [R1, R2] and [R2, R3] give [R1, R2, R3].
     */
    public RecoveryCard[] getNoRepeatRecoveryCards( long secretid ) throws BrilevelException {
        
        long[] combinationids = theUI.parent.getKeyCatalog().getCombinationIDsGivenSecretID( secretid );
        
        ArrayList tempList = new ArrayList();
        
        RecoveryCard[] temp;
        
        for ( int i = 0; i < combinationids.length; i++ ) {
            
            temp = theUI.parent.getKeyCatalog().getRecoveryCardsGivenCombinationID( combinationids[ i ] );
            
            for ( int j = 0; j < temp.length; j++ ) {
                
                boolean isPresent = false;
                
                RecoveryCard r;
                
                for ( int k = 0; k < tempList.size(); k++ ) {
                    
                    r = ( RecoveryCard ) tempList.get( k );
                    
                    // Cards are compared by ID, so two distinct objects with equal IDs count as
                    // one card.
                    if ( r.getID().equals( temp[ j ].getID())) {
                        
                        isPresent = true;
                        
                    }
                }
                if ( !isPresent ) {
                    tempList.add( temp[ j ] );
                }
            }
        }
        // The presized array makes toArray return a RecoveryCard[] instead of an Object[].
        RecoveryCard[] theHack = new RecoveryCard[ tempList.size() ];
        return ( RecoveryCard[] ) tempList.toArray( theHack );
    }
    
    /**
     * Returns the CKID from a file's metadata, or searches a directory depth-first and returns the
     * first non-null CKID. It returns null for a path that is neither a file nor a directory, or
     * when no data file yields a CKID.
     */
    public String getCKIDFromSrc( File file ) throws BrilevelException {
        String test;
        
        if ( file.isFile() ) {
            
            BrilevelFileMetadataParser theMetaP = new BrilevelFileMetadataParser( file.getAbsolutePath());
            
            test = theMetaP.getCKID();

            return test;
        } else if ( file.isDirectory() ) {
            
            String[] children = file.list();

            for ( int i = 0; i < children.length; i++ ) {
                // Metadata and rekey files are skipped so that only data files supply the CKID.
                if ( children[ i ].equals( ".brilevel" ) || children[ i ].equals( ".brilevel.rekey" ) ) continue;
                test = getCKIDFromSrc( new File( file, children[ i ]));
                
                if ( test != null ) {
                    return test;
                }
            }
        }
        return null;
    }

   

    /**
     * Adds to the caller's list the distinct CKIDs under a path: rekey files add their target
     * CKID, other data files add their own CKID, and files named .brilevel add nothing.
     * Directories are walked recursively. Entries already in the list are never added again, so a
     * caller can seed it with an entry that must stay first.
     */
    public static void getAllCKIDsFromSrc( ArrayList ckids, File file ) throws BrilevelException {
    
        if ( file.isFile()) {
        
            if ( file.getName().equals( "." ) || file.getName().equals( "." ) || file.getName().equals( ".brilevel" )) {

                // ignore these files
            
            }
            else if ( file.getName().equals( ".brilevel.rekey" )) {

                BrilevelRekeyFileMetadataParser theMetaP = new BrilevelRekeyFileMetadataParser( file.getAbsolutePath());
                
                String ck = theMetaP.getTargetCKID();
            
                // The presence check keeps each CKID once even when many files share one
                // Cryptainer key.
                if ( false == BrilevelArrayUtils.isStringPresentInArrayList( ck, ckids )) {
                    ckids.add( ck );
                }
            }  
            else {
                
                BrilevelFileMetadataParser theMetaP = new BrilevelFileMetadataParser( file.getAbsolutePath() );
                
                String ck = theMetaP.getCKID();
            
                if ( false == BrilevelArrayUtils.isStringPresentInArrayList( ck, ckids )) {
                    ckids.add( ck );
                }                
            }
        } if ( file.isDirectory() ) {
            
            // This is a separate if rather than an else, but a path is never both a file and a
            // directory, so only one branch runs.
            String[] children = file.list();
            

            for ( int i = 0; i < children.length; i++ ) {
                getAllCKIDsFromSrc( ckids, new File( file, children[ i ]));
            }
        }
        return;
    }
    
    /**
     * Walks upward from a path and returns the first .brilevel.rekey found in that directory or in
     * any ancestor; for a file the search begins in its parent. For example, /a/b/f with a rekey
     * file only in /a checks /a/b and then /a, returning /a/.brilevel.rekey.
     */
    public static File findRekeyFile( File file ) throws BrilevelException {

        // getParentFile() returns null above the root, which ends the upward search with no
        // result.
        if ( null == file ) return null;

        if ( file.isDirectory()) {
            
            String[] children = file.list();

            for ( int i = 0; i < children.length; i++ ) {
                if ( ( new File( file, children[ i ])).getName().equals( ".brilevel.rekey" )) {
                    return new File( file, children[ i ] );
                }
            }
            file = file.getParentFile();

            return findRekeyFile( file );
        }
        else if ( file.isFile()) {
            if ( file.getName().equals( ".brilevel.rekey" )) {
                return file;
            }
            else {
                return findRekeyFile( file.getParentFile() );
            }
        }
        else {
            // A path that does not exist yields null without searching its parents.
            return null;
        }
    }

    
    /**
     * Returns the key embedded in a file's metadata, or null when there is none. For a directory
     * the first data file reached decides the result, even when it holds no key; subdirectories
     * that yield null are passed over.
     */
    public byte[] getKeyFromSrc( File file ) throws BrilevelException {
        if ( file.isFile()) {
            
            BrilevelFileMetadataParser theMetaP = new BrilevelFileMetadataParser( file.getAbsolutePath() );
            
            return theMetaP.getKeyIfPresent();
        } 
        else if ( file.isDirectory()) {
            
            String[] children = file.list();
            
            for ( int i = 0; i < children.length; i++ ) {
                
                if ( false == children[ i ].equals( ".brilevel" ) ) {
                    if ( false == children[ i ].equals( ".brilevel.rekey" ) ) {
                        // the first data file decides: a directory without one is passed over
                        byte[] test = getKeyFromSrc( new File( file, children[ i ]));

                        // Returning on a file even when test is null makes one keyless file stop
                        // the search instead of moving on to its siblings.
                        if ( ( test != null ) || ( new File( file, children[ i ] )).isFile() ) {
                            return test;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the MKID from a file's metadata; for a directory the first data file reached
     * decides, as in getKeyFromSrc, and subdirectories that yield null are passed over.
     */
    public String getMKIDFromSrc( File file ) throws BrilevelException {
        if ( file.isFile()) {
            
            BrilevelFileMetadataParser theMetaP = new BrilevelFileMetadataParser( file.getAbsolutePath());
            
            return theMetaP.getMKID();
        }
        else if ( file.isDirectory()) {
            
            String[] children = file.list();
            
            for ( int i = 0; i < children.length; i++ ) {
                if ( children[ i ].equals( ".brilevel" ) || children[ i ].equals( ".brilevel.rekey" ) ) continue;
                String test = getMKIDFromSrc( new File( file, children[ i ]));
            
                if ( ( test != null ) || ( new File( file, children[ i ] )).isFile() ) {
                    return test;
                }
            }
        }
        return null;
    }

    /**
     * Checks only that the path exists; readability and metadata format are not tested here.
     */
    public boolean validateFileLocation( String path ) {
        File test = new File( path );
        return test.exists();
    }
    
    public static void main( String args[]) {
        // Shows the frame without an LTKMUI, so theUI is null in this instance.
        FileDiagnosisTool test = new FileDiagnosisTool( null );
        test.setVisible( true );
    }

    /**
     * Last path picked in the Browse dialog, used as the dialog's starting location next time.
     */
    private String theChooserDir = new String( "" );

    LTKMUI theUI;
    /**
     * False while the path is being entered and true while a report is showing; Next and
     * recoveryButton rely on it to choose their branch.
     */
    boolean timeToGo = false;
    private boolean partialEncryption = false;
    /**
     * Path analysed by the last successful Next press; the recovery button builds all of its
     * lookups from it.
     */
    private String filelocation; 
   
    BrilevelJPanel firstTopPanel;

    JScrollPane pane;
    
    /* all needed buttons*/
    
    BrilevelJButton nextButton;
    BrilevelJButton recoveryButton;
    
    BrilevelJTextField textField;

    /**
     * Key embedded in the analysed path's metadata, or null when it has none; null sends the
     * recovery button to the key catalog lookup instead.
     */
    byte[] key = null;
}
