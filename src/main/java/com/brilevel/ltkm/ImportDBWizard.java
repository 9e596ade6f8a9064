/*
 * A Swing window that asks for a passphrase and an export file, decrypts that file with a
 * password-based cipher into a temporary file, and hands the result to the import manager to load
 * into the database. Pressing the button checks the passphrase, opens a file chooser and calls
 * doImport. doImport builds the PBEUtil in thePBEUtil, which readDBDumpFile needs before it is
 * called; main sets that field directly instead. Whether or not an import ran, the handler then
 * clears the passphrase, hides the window, re-enables the main UI and refreshes its tree.
 */
package com.brilevel.ltkm;

import com.brilevel.crypto.PBEUtil;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.net.MessageQueue;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ui.BrilevelDefines;
import com.brilevel.ui.BrilevelJButton;
import com.brilevel.ui.BrilevelJFrame;
import com.brilevel.ui.BrilevelJLabel;
import com.brilevel.ui.BrilevelJPanel;
import com.brilevel.ui.BrilevelJPasswordField;
import com.brilevel.ui.BrilevelJTextArea;
import com.brilevel.ui.BrilevelWizardWindowPanel;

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
* Class imports the Lifetime Key Manager Export File
* 
*/
public class ImportDBWizard extends BrilevelJFrame {
    /**
     * Class Constructor which takes LTKMUI
     * as an argument.
     * 
     * @param ui 
     */
    public ImportDBWizard(LTKMUI ui) {
        // The frame takes the main application title; theUI is kept so the window can re-enable it
        // and refresh its tree when it closes.
        super(LTKMUI.TITLE_STRING);
        
        //Initialize Class with LTKMUI
        theUI = ui;
        
        //Add Listener to close Window
        //on a window closing event.
        addWindowListener(new WindowAdapter() {
            /**
             * Event Callback Function
             * 
             */
            public void windowClosing(WindowEvent e) {
                // Closing the window re-enables the main UI and clears the typed passphrase, so it
                // is not shown when the wizard is next opened.
                theUI.setEnabled(true);
                setVisible(false);
                resetAllText();
            }
        });
        
        //Build UI and Render it
        buildAndAttachUI();
        // pack runs after the UI is attached, so the frame size comes from the fixed preferred
        // sizes set on the panels.
        pack();
        setResizable(false);
    }
    
    /**
     * Show or hide the window
     * 
     * 
     * @param visible 
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);     
    }
    
    /**
     * Function to build and atttach UI
     * 
     */
    public void buildAndAttachUI() {		
        // Every panel built below ends up inside this panel, which is the only component added to
        // the content pane.
        BrilevelWizardWindowPanel wincloser = new BrilevelWizardWindowPanel();
        
        //Sets UI Components like Passphrase, Choose File, etc....
        BrilevelJPanel thePassphrasePanel = new BrilevelJPanel();
        thePassphrasePanel.setLayout(new BoxLayout(thePassphrasePanel, BoxLayout.Y_AXIS));
        // Preferred, minimum and maximum are all 370 by 215, so BoxLayout cannot stretch or shrink
        // the outer panel.
        thePassphrasePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        
        //Initiate UI Components
        BrilevelJPanel thePassTopPanel = new BrilevelJPanel();
        thePassTopPanel.setLayout(new BoxLayout(thePassTopPanel, BoxLayout.Y_AXIS));
        thePassTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        thePassTopPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        
        //Instruction text
        BrilevelJPanel thePassInstrPanel = new BrilevelJPanel();
        BrilevelJTextArea theArea = new BrilevelJTextArea();
        theArea.setLineWrap(true);
        theArea.setBackground(BrilevelDefines.DCR_BACKGROUND);
        // The two leading newlines push the instructions down inside the fixed 107-pixel-high
        // area.
        theArea.setText("\n\n"+
                "   Enter a passphrase to be used to decrypt the Lifetime Key\n"+
                "   Management Database Export File.\n\n"+
                "   Click 'Choose File Location' when done.");
        thePassInstrPanel.add(theArea);
        thePassInstrPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
        theArea.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
        theArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 107));
        thePassInstrPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 107));
        thePassInstrPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 107));
        thePassTopPanel.add(thePassInstrPanel);
        thePassInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        
        //Initiate UI Components
        BrilevelJPanel the1stPassPanel = new BrilevelJPanel();
        the1stPassPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        the1stPassPanel.setLayout(new BoxLayout(the1stPassPanel, BoxLayout.X_AXIS));
        BrilevelJPanel filler_a = new BrilevelJPanel();
        filler_a.setBackground(BrilevelDefines.DCR_BACKGROUND);
        // Fillers on each side of the label are 10 pixels wide; with DCR_COMBO_HEIGTH at 20, those
        // before and after the label are 30 pixels high.
        filler_a.setMinimumSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        filler_a.setPreferredSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        BrilevelJLabel lblPwd = new BrilevelJLabel();
        lblPwd.setBackground(BrilevelDefines.DCR_BACKGROUND);
        lblPwd.setText(" Passphrase:                 ");
        BrilevelJPanel filler_b = new BrilevelJPanel();
        filler_b.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_b.setMinimumSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        filler_b.setPreferredSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        txtPwd1 = new BrilevelJPasswordField();
        // Width is 370 - 180 = 190 pixels and height 20, leaving room in the 370-pixel row for the
        // label and fillers.
        txtPwd1.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH-180, DCR_COMBO_HEIGTH));
        txtPwd1.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH-180, DCR_COMBO_HEIGTH));
        BrilevelJPanel filler_c = new BrilevelJPanel();
        filler_c.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_c.setMinimumSize(new Dimension(10, DCR_COMBO_HEIGTH*1));
        filler_c.setPreferredSize(new Dimension(10, DCR_COMBO_HEIGTH*1));
        the1stPassPanel.add(filler_a);
        the1stPassPanel.add(lblPwd);
        the1stPassPanel.add(filler_b);
        the1stPassPanel.add(txtPwd1);
        the1stPassPanel.add(filler_c);
        thePassTopPanel.add(the1stPassPanel);
        
        //Initiate UI Components
        BrilevelJPanel the2ndPassPanel = new BrilevelJPanel();
        the2ndPassPanel.setLayout(new BoxLayout(the2ndPassPanel, BoxLayout.X_AXIS));
        the2ndPassPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        BrilevelJPanel filler_d = new BrilevelJPanel();
        filler_d.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_d.setMinimumSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        filler_d.setPreferredSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        BrilevelJLabel lblPwd2 = new BrilevelJLabel();
        lblPwd2.setBackground(BrilevelDefines.DCR_BACKGROUND);
        lblPwd2.setText(" Confirm Passphrase:  ");
        BrilevelJPanel filler_e = new BrilevelJPanel();
        filler_e.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_e.setMinimumSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        filler_e.setPreferredSize(new Dimension(10, DCR_COMBO_HEIGTH*1+10));
        BrilevelJPanel filler_f = new BrilevelJPanel();
        filler_f.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_f.setMinimumSize(new Dimension(10, DCR_COMBO_HEIGTH*1));
        filler_f.setPreferredSize(new Dimension(10, DCR_COMBO_HEIGTH*1));
        the2ndPassPanel.add(filler_d);
        the2ndPassPanel.add(lblPwd2);
        the2ndPassPanel.add(filler_e);
        the2ndPassPanel.add(filler_f);
        // The top panel is capped at 215 - 38 = 177 pixels, so together with the 38-pixel button
        // row below it fills the 215-pixel wizard exactly.
        thePassTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH-38));
        thePassTopPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH-38));
        thePassTopPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH-38));
        
        //Add Object of Panel to Window
        thePassphrasePanel.add(thePassTopPanel);
        
        //Initiate UI Components
        BrilevelJPanel thePassBottomPanel = new BrilevelJPanel();
        thePassBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        thePassBottomPanel.setLayout(new BoxLayout(thePassBottomPanel, BoxLayout.X_AXIS));
        // This row is fixed at 38 pixels, the same amount taken off the top panel.
        thePassBottomPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
        thePassBottomPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
        thePassBottomPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
        BrilevelJPanel spaceTaker99 = new BrilevelJPanel();
        spaceTaker99.setBackground(BrilevelDefines.DCR_BACKGROUND);
        // The spacer is placed before the button in the same row and asks for the full wizard
        // width at half the combo height (10 pixels).
        spaceTaker99.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_COMBO_HEIGTH/2));
        BrilevelJButton thePassButton = new BrilevelJButton("Choose File Location");
        
        //Add Listener to store user input
        thePassButton.addActionListener(new ActionListener() {
            /**
             * Function to process user input
             * 
             * 
             */
            public void actionPerformed(ActionEvent e) {
                //Validate password
                if(false == validatePassword( new String(txtPwd1.getPassword())) ) {
                    // An empty passphrase stops here: the window stays open and nothing else in
                    // the handler runs.
                    JOptionPane.showMessageDialog(null, "The passphrase is invalid. Please enter another passphrase and try again.", LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                //Save Passphrase
                thePassphrase = new String( txtPwd1.getPassword() );
                
                //Choose the file to import
                JFileChooser jf = new JFileChooser();
                // The filter only limits which files the chooser lists; a file with another
                // extension can still be picked, and doImport then warns about it.
                jf.setFileFilter( new LTKMFileFilter( LTKMSystem.LKM_FILE_EXT ) );
                int status = jf.showOpenDialog(null);
                // If the chooser is cancelled no import is done, but the cleanup below still runs,
                // so the wizard closes in either case.
                if( JFileChooser.APPROVE_OPTION == status ) {
                    String filepath = jf.getSelectedFile().getPath();
                    doImport( filepath, thePassphrase );
                }
                // The wizard is cleared and hidden, the main UI re-enabled, and the tree selection
                // moved to row 0 before the tree is refreshed.
                resetAllText();
                setVisible(false);
                theUI.setEnabled(true);
                theUI.theTree.clearSelection();
                theUI.theTree.setSelectionRow(0);
                theUI.refreshTree();
            }//actionPerformed
        });
        
        //Add Object Components to Window
        thePassBottomPanel.add(spaceTaker99);
        thePassBottomPanel.add(thePassButton);
        thePassphrasePanel.add(thePassBottomPanel);
        
        //Render Panel
        wincloser.add(thePassphrasePanel);
        
        //Attach to the content pane
		getContentPane().add(wincloser);
    }
    
    /**
     * Method to Reset All File Text
     * 
     */
    public void resetAllText() {
        // Only the password field is cleared; thePassphrase and thePBEUtil keep their last values.
        txtPwd1.setText("");
    }
    
    /**
     * Method which accepts a String
     * Argument to open a Database File
     * 
     * @param filename Name of DB File
     * 
     */
    public void readDBDumpFile(String filename) throws Exception {
        //Open Database Dump File by giving
        //the String as argument
        //(both are closed also when reading or decrypting fails)
        try {
            // Both streams are closed when this inner try ends, so closing the cipher stream
            // writes its final block before loadTableContents reads the temporary file.
            try( FileInputStream inFile = new FileInputStream(filename);
                 CipherOutputStream outFile = thePBEUtil.getPBEDecryptCipherStreamInstance( new FileOutputStream(ImportManager.DB_TEMPFILE_NAME) ) ) {
                // The file is copied in chunks of at most 1024 bytes.
                int maxSize = 1024;
                int offset = 0;
                StringBuffer sb = new StringBuffer();
                
                //Read from Database Dump File
                while( true ) {
                    byte[] transferarray = new byte[maxSize];
                    // read returns -1 at end of file, otherwise the number of bytes read into the
                    // array.
                    int bytesread = inFile.read(transferarray);
                    if( bytesread < 0 )
                        break;		
                    // Only the bytes actually read are passed to the cipher stream; a 2348-byte
                    // file is written as 1024, 1024, then 300 bytes.
                    outFile.write(transferarray, 0, bytesread);
                    offset += bytesread;
                }
            }

            //Fetch information after decryption
            theUI.parent.getImportManager().loadTableContents( ImportManager.DB_TEMPFILE_NAME );
        } finally {
            //The temporary file holds the keys unencrypted
            new File(ImportManager.DB_TEMPFILE_NAME).delete();
        }
    }
    
    /**
     * Method validates the password entered by the user.
     * 
     * @param password Password Entered by User
     * @return true/false Valid/Invalid String
     * 
     */
    private boolean validatePassword(String password) {
        // Only the empty string is rejected; a passphrase made of spaces passes.
        if( password.equals("") )
            return false;
        return true;
    }
    
    /**
     * Method to Import File, with User Options.
     * 
     * @param filepath Location of File
     * @param passphrase Password Entered by User
     * 
     */
    private void doImport(String filepath, String passphrase) {
        // Any exception from building the PBEUtil, reading and decrypting the file, or loading its
        // contents ends up in the catch below.
        try {
            //Set PasswordBasedEncryption variable
            thePBEUtil = new PBEUtil(passphrase);

            //Change Mouse Cursor
            setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );

            //Warn if the file does not have the expected extension
            if( !filepath.endsWith( LTKMSystem.LKM_FILE_EXT ) ) {
                // This is only a warning; once the dialog is dismissed the import goes on with the
                // chosen file.
                JOptionPane.showMessageDialog(null, "File does not have an expected extension ("
                                +LTKMSystem.LKM_FILE_EXT+"). This may not be a valid file.",
                                LTKMUI.TITLE_STRING, JOptionPane.WARNING_MESSAGE );
            }

            //Read from Database Dump File and
            //then send message to Modify
            readDBDumpFile( filepath );
            // A restart command is queued only after readDBDumpFile returns without throwing.
            MessageQueue.SERVICE.sendMessage( new MessageQueue.Message( MessageQueue.Message.CMD_RESTART ), 10 );
            // The cursor is set back to normal on success here and on failure in the catch block.
            setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
        } catch( Exception f ) {
            //Change Mouse Cursor,Show Dialog for Import Error
            //if Import Fails
            setCursor( Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR) );
            // Every failure gets the same message, since a wrong passphrase and a damaged file are
            // not told apart here.
            JOptionPane.showMessageDialog(null, "Either the passphrase is incorrect or " +
                            "the file is corrupted. Please try again.\n" +
                            "Note: Ensure the free space on the local disk is at least twice the size of the import file.",
                            LTKMUI.TITLE_STRING,JOptionPane.ERROR_MESSAGE );
            // A BrilevelException is shown to the user but not sent to the auditor; any other
            // exception is also logged at WARNING level.
            if( !(f instanceof BrilevelException) )
                theUI.getAuditor().log( Level.WARNING, "Either the passphrase is incorrect or the file is corrupted.", f);
        }//end_catch
    }
    
    /**
     * Main function to test.
     * 
     * 
     */
    public static void main(String[] args) {
        //Create a new object with user LTKMSystem
        //and get LTKMUI
        ImportDBWizard test = new ImportDBWizard( (new LTKMSystem(null, true)).getUI() );
        
        //Reference Variables
        String pwd = null;
        // The first argument is the file to import and the optional second is the passphrase.
        String readloc = null;

        //Get file to import
        if( args.length > 0 )
            readloc = args[0];
        else {
            // With no file argument the program prints a hint and exits with status 0.
            System.out.println("Please specify a file to import.");
            System.exit(0);
        }

        //Get Password
        if( args.length > 1 )
            pwd = args[1];

        //Set Password String to Default
        if( pwd == null )
            pwd = PBEUtil.DEFAULT_PWD;
        
        //Initialize Password Based Encryption
        try {
            // readDBDumpFile uses thePBEUtil, so it must be set first; without a second argument
            // it is built from PBEUtil.DEFAULT_PWD.
            test.thePBEUtil = new PBEUtil(pwd);
            test.readDBDumpFile(readloc);
            // The success line is printed only when reading and loading returned without an
            // exception.
            System.out.println("Import from " + (new File(readloc)).getAbsolutePath() + " successful.");
        } catch( Exception e ) {
            // Any exception is reduced to this one line; its details are not printed.
            System.out.println("Import from " + (new File(readloc)).getAbsolutePath() + " unsuccessful.");
        }
        
        //Exit
        System.exit(0);
    }
    
    //Reference Variables
    LTKMUI theUI;
    /**
     * The passphrase field whose text is read by the button handler and cleared by resetAllText.
     */
    private BrilevelJPasswordField txtPwd1;
    private String thePassphrase;
    /**
     * Set by doImport or by main before readDBDumpFile, which uses it to get the decrypting
     * stream.
     */
    private PBEUtil thePBEUtil;
    
    //Constants
    public static final int DCR_WIZARD_WIDTH = 370;
    /**
     * The top panel height is derived from this value as 215 - 38, so changing it changes the
     * space for the instructions and passphrase rows.
     */
    public static final int DCR_WIZARD_HEIGTH = 215;
    /**
     * Used as the height of the passphrase field and as the base for filler heights, 20 or 20 +
     * 10.
     */
    public static final int DCR_COMBO_HEIGTH = 20;
}
