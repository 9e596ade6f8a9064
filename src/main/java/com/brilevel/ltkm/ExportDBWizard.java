package com.brilevel.ltkm;

import com.brilevel.crypto.PBEUtil;
import com.brilevel.db.DatabaseManager;
import com.brilevel.ltkm.ui.LTKMFileFilter;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.ConfigDBBackup;
import com.brilevel.ltkm.unitobjects.DataFort;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.CipherOutputStream;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
* Class exports the Lifetime Key Manager Database to a
* passphrase encrypted Export File
* 
*/
public class ExportDBWizard extends BrilevelJFrame {
    /**
     * Class Constructor which takes LTKMUI
     * as an argument.
     * 
     * @param ui 
     */
    public ExportDBWizard(LTKMUI ui) {
        super(LTKMUI.TITLE_STRING);
        
        //Initialize Class with LTKMUI
        theUI = ui;
        
        //Close the Window on a window closing event.
        addWindowListener(new ExportDBWizardClosure(this));
        
        //Build UI and Render it
        buildAndAttachUI();
        pack();
        // The size is fixed after pack, so the fixed panel sizes stay as laid out.
        setResizable(false);
    }
    
    /**
     * Function to build and atttach UI
     * 
     */
    public void buildAndAttachUI() {
        BrilevelWizardWindowPanel wincloser = new BrilevelWizardWindowPanel();
        
        //Sets UI Components like Passphrase, Confirm Passphrase, etc....
        BrilevelJPanel thePassphrasePanel = new BrilevelJPanel();
        thePassphrasePanel.setLayout(new BoxLayout(thePassphrasePanel, BoxLayout.Y_AXIS));
        // Preferred, minimum and maximum sizes are equal, so BoxLayout keeps the panel at exactly
        // 370 x 215.
        thePassphrasePanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH));
        thePassphrasePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        
        //Initiate UI Components
        BrilevelJPanel thePassTopPanel = new BrilevelJPanel();
        thePassTopPanel.setLayout(new BoxLayout(thePassTopPanel, BoxLayout.Y_AXIS));
        thePassTopPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        
        //Instruction text
        BrilevelJPanel thePassInstrPanel = new BrilevelJPanel();
        BrilevelJTextArea theArea = new BrilevelJTextArea();
        theArea.setLineWrap(true);
        theArea.setBackground(BrilevelDefines.DCR_BACKGROUND);
        theArea.setText("\n"+
                "   Enter a passphrase to be used to encrypt the Lifetime Key\n"+
                "   Management Database Export File.\n\n"+
                "   Click 'Choose Save Location' when done.");
        thePassInstrPanel.add(theArea);
        // Half height is 215 / 2 = 107 pixels in integer division.
        thePassInstrPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH/2));
        theArea.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH/2));
        theArea.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH/2));
        thePassInstrPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH/2));
        thePassInstrPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH/2));
        thePassInstrPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        thePassTopPanel.add(thePassInstrPanel);
        
        //Passphrase and Confirm Passphrase rows
        txtPwd1 = new BrilevelJPasswordField();
        txtPwd2 = new BrilevelJPasswordField();
        thePassTopPanel.add(buildPassphraseRow(" Passphrase:                 ", txtPwd1));
        thePassTopPanel.add(buildPassphraseRow(" Confirm Passphrase:  ", txtPwd2));
        // 215 - 38 = 177 pixels go to the top panel, leaving 38 for the button row below.
        thePassTopPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH-38));
        thePassTopPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH-38));
        thePassTopPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, DCR_WIZARD_HEIGTH-38));
        
        //Add Object of Panel to Window
        thePassphrasePanel.add(thePassTopPanel);
        
        //Initiate UI Components
        BrilevelJPanel thePassBottomPanel = new BrilevelJPanel();
        thePassBottomPanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        thePassBottomPanel.setLayout(new BoxLayout(thePassBottomPanel, BoxLayout.X_AXIS));
        thePassBottomPanel.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 38));
        thePassBottomPanel.setMinimumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
        thePassBottomPanel.setMaximumSize(new Dimension(DCR_WIZARD_WIDTH, 38));
        BrilevelJPanel spaceTaker99 = new BrilevelJPanel();
        spaceTaker99.setBackground(BrilevelDefines.DCR_BACKGROUND);
        spaceTaker99.setPreferredSize(new Dimension(DCR_WIZARD_WIDTH, 10));
        BrilevelJButton thePassButton = new BrilevelJButton("Choose Save Location");
        
        //Add Listener to export to the chosen file
        thePassButton.addActionListener(new ActionListener() {
            /**
             * Function to process user input
             * 
             */
            public void actionPerformed(ActionEvent e) {
                //Validate passphrases
                String error = checkPasswords(new String(txtPwd1.getPassword()), new String(txtPwd2.getPassword()));
                if( error != null ) {
                    JOptionPane.showMessageDialog(null, error, LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                //Choose the file to export to
                JFileChooser chooser = new JFileChooser();
                chooser.setSelectedFile(new File(SecureCryptainerKeyExportWizard.DEFAULT_EXPORTEDFILENAME));
                chooser.setFileFilter(new LTKMFileFilter(LTKMSystem.LKM_FILE_EXT));
                if( JFileChooser.APPROVE_OPTION == chooser.showSaveDialog(null) ) {
                    String filepath = chooser.getSelectedFile().getPath();
                    // The extension is appended only when missing. The check is case-sensitive, so
                    // a name ending in the extension in another case gets it added again.
                    if( !filepath.endsWith(LTKMSystem.LKM_FILE_EXT) )
                        filepath += LTKMSystem.LKM_FILE_EXT;
                    
                    //Ask before overwriting an existing file
                    if( new File(filepath).exists() ) {
                        // The check uses the name with the extension, which is the file actually
                        // written.
                        int popUp = JOptionPane.showConfirmDialog(null, "A file with the specified name already exists. Do you want to overwrite this file?", LTKMUI.TITLE_STRING, JOptionPane.YES_NO_OPTION);
                        if( JOptionPane.YES_OPTION != popUp )
                            return;
                    }
                    
                    try {
                        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // Both fields matched in checkPasswords, so the first one serves as the
                        // passphrase.
                        writeDBExpFile(filepath, new String(txtPwd1.getPassword()));
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        JOptionPane.showMessageDialog(null, "LKM Database Export completed.", LTKMUI.TITLE_STRING, JOptionPane.INFORMATION_MESSAGE);
                    } catch( Exception ex ) {
                        // The cursor is reset on both paths so it does not stay busy after a
                        // failure.
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        JOptionPane.showMessageDialog(null, "Error saving LKM Export File. Please try again.\n"+
                                        "Note: Ensure the free space on the local disk is at least twice the estimated size of the export file.",
                                        LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE);
                        theUI.getAuditor().log(Level.WARNING, "Error saving LKM Export File.", ex);
                    }
                }
                // This is reached after an export, a failed export and a cancelled file chooser
                // alike: the fields are cleared, the wizard is hidden and the main window is
                // enabled. A passphrase error or a declined overwrite returns earlier and leaves
                // the wizard open with its text.
                resetAllText();
                setVisible(false);
                theUI.setEnabled(true);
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
     * Builds one row of a label and a passphrase field
     * 
     */
    private BrilevelJPanel buildPassphraseRow(String label, BrilevelJPasswordField field) {
        BrilevelJPanel thePanel = new BrilevelJPanel();
        thePanel.setBackground(BrilevelDefines.DCR_BACKGROUND);
        thePanel.setLayout(new BoxLayout(thePanel, BoxLayout.X_AXIS));
        BrilevelJPanel filler_a = new BrilevelJPanel();
        filler_a.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_a.setMinimumSize(new Dimension(10, 30));
        filler_a.setPreferredSize(new Dimension(10, 30));
        BrilevelJLabel lblPwd = new BrilevelJLabel();
        lblPwd.setBackground(BrilevelDefines.DCR_BACKGROUND);
        lblPwd.setText(label);
        BrilevelJPanel filler_b = new BrilevelJPanel();
        filler_b.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_b.setMinimumSize(new Dimension(10, 30));
        filler_b.setPreferredSize(new Dimension(10, 30));
        // Fields are 190 wide by 20 high, with 10-pixel fillers on each side.
        field.setPreferredSize(new Dimension(190, DCR_COMBO_HEIGTH));
        field.setMaximumSize(new Dimension(190, DCR_COMBO_HEIGTH));
        BrilevelJPanel filler_c = new BrilevelJPanel();
        filler_c.setBackground(BrilevelDefines.DCR_BACKGROUND);
        filler_c.setMinimumSize(new Dimension(10, DCR_COMBO_HEIGTH));
        filler_c.setPreferredSize(new Dimension(10, DCR_COMBO_HEIGTH));
        thePanel.add(filler_a);
        thePanel.add(lblPwd);
        thePanel.add(filler_b);
        thePanel.add(field);
        thePanel.add(filler_c);
        return thePanel;
    }
    
    /**
     * Method to Reset All Passphrase Text
     * 
     */
    void resetAllText() {
        txtPwd1.setText("");
        txtPwd2.setText("");
    }
    
    /**
     * Method checks the passphrases entered by the user:
     * at least 8 characters long and both the same.
     * 
     * @return null if valid, else the message to show
     * 
     */
    String checkPasswords(String password1, String password2) {
        // Length counts chars. It is checked before the match, so a short passphrase gets the
        // length message even when the two fields differ.
        if( password1.length() < 8 )
            return "The passphrase should be at least 8 characters long.";
        if( !password1.equals(password2) )
            return "The passphrases are not identical. Please try again.";
        return null;
    }
    
    /**
     * Method writes the database, encrypted with the passphrase,
     * to the Export File.
     * 
     * @param filename Name of the Export File
     * @param passphrase Passphrase to encrypt with
     * 
     */
    void writeDBExpFile(String filename, String passphrase) throws Exception {
        //Dump the database to the temporary export file
        ImportManager.dumpTableContents(theUI.parent);
        //Copy it through an encrypting stream; both are closed also when the copy fails
        try( FileInputStream inFile = new FileInputStream(ImportManager.DB_TEMPFILE_NAME);
             CipherOutputStream outFile = new PBEUtil(passphrase).getPBEEncryptCipherStreamInstance(new FileOutputStream(filename)) ) {
            // The last cipher block is written only when outFile closes at the end of the try, so
            // the export file is complete only after that close.
            byte[] transferarray = new byte[1024];
            int bytesread;
            // FileInputStream.read gives -1 at the end of the file, and a 0-byte read writes
            // nothing.
            while( (bytesread = inFile.read(transferarray)) >= 0 )
                outFile.write(transferarray, 0, bytesread);
        } finally {
            //The temporary file holds the keys unencrypted
            new File(ImportManager.DB_TEMPFILE_NAME).delete();
        }
    }
    
    /**
     * Method writes a table to the file <table>.txt in the working directory:
     * a line of column names, then one line per row, values separated by tabs,
     * NULL as an empty value.
     * 
     * @param dbm Database Manager
     * @param table Name of the table
     * 
     */
    static void exportTable(DatabaseManager dbm, String table) throws Exception {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(table + ".txt"), "UTF-8"));
        // The table name goes into the SQL as given, so it must be a plain table name.
        Statement stmt = dbm.executeQuery("SELECT * FROM " + table);
        ResultSet rs = stmt.getResultSet();
        int columns = rs.getMetaData().getColumnCount();
        for( int i = 1; i <= columns; i++ )
            out.print((i > 1 ? "\t" : "") + rs.getMetaData().getColumnName(i));
        out.print("\n");
        while( rs.next() ) {
            for( int i = 1; i <= columns; i++ )
                out.print((i > 1 ? "\t" : "") + (rs.getString(i) == null ? "" : rs.getString(i)));
            out.print("\n");
        }
        rs.close();
        stmt.close();
        out.close();
        // PrintWriter swallows write errors, so checkError after close is what turns a failed
        // write into an IOException.
        if( out.checkError() )
            throw new IOException("Error writing " + new File(table + ".txt").getAbsolutePath());
        System.out.println("Exported " + table + " to " + new File(table + ".txt").getAbsolutePath());
    }
    
    /**
     * Method writes the LKM appliance file <dir>/keylist: the DataForts, keys and
     * cryptainers of the database as LKM command lines, one per line, in the order in which
     * LKMCommandProcessor rebuilds them. Values cannot hold white space in a command line,
     * so it is written as '_'; empty values are left out.
     * 
     * @param kc Key Catalog
     * @param dbm Database Manager
     * @param dir Directory to write to
     * 
     */
    void writeLKMApplianceFile(KeyCatalog kc, DatabaseManager dbm, String dir) throws Exception {
        LKMCommandProcessor p = kc.getParent().getCmdProcessor();
        // A LinkedHashSet keeps lines in the order added and drops exact duplicates, such as a key
        // and config DB pair that appears under several versions.
        LinkedHashSet lines = new LinkedHashSet();
        String dfAdd = p.LKM_CMD_ENTITY_INFO + " " + p.LKM_CMD_ENTITY_DATAFORT + " " + p.LKM_CMD_ACTION_ADD + " ";
        String ckAdd = p.LKM_CMD_ENTITY_INFO + " " + p.LKM_CMD_ENTITY_CRYKEY + " " + p.LKM_CMD_ACTION_ADD + " ";
        
        //DataForts; the type last, as the other properties set type 7
        DataFort[] dfs = kc.getParent().getCDBCatalog().getAllDataForts();
        for( int i = 0; i < dfs.length; i++ ) {
            String dfid = dfs[i].getID();
            addLine(lines, dfAdd + p.LKM_CMD_INFO_PROP_DFNAME + " " + dfid, dfs[i].getName());
            addLine(lines, dfAdd + p.LKM_CMD_INFO_PROP_HOSTNAME + " " + dfid, dfs[i].getHostname());
            addLine(lines, dfAdd + p.LKM_CMD_INFO_PROP_DESCRIPTION + " " + dfid, dfs[i].getDescription());
            addLine(lines, dfAdd + p.LKM_CMD_INFO_PROP_PRODUCTNAME + " " + dfid, dfs[i].getProductName());
            addLine(lines, dfAdd + p.LKM_CMD_INFO_PROP_TYPE + " " + dfid, Integer.toString(dfs[i].getType()));
            // Each config DB backup gives its own line for the same DataFort.
            ConfigDBBackup[] cdbs = kc.getParent().getCDBCatalog().getConfigDBBackupsGivenDataFortID(dfid);
            for( int j = 0; j < cdbs.length; j++ )
                addLine(lines, dfAdd + p.LKM_CMD_INFO_PROP_CONFIGDBID + " " + dfid, cdbs[j].getID());
        }
        
        //Keys with their master keys: key add <ckid> <mkid> <alg> <flags> <timestamp> <meta> <key> <signature> <r1r2>
        List ckids = new ArrayList();
        // Ordering by kid makes the key lines come out in kid order.
        Statement stmt = dbm.executeQuery("SELECT ckid, mkid, kid FROM encryptedcktable ORDER BY kid");
        ResultSet rs = stmt.getResultSet();
        while( rs.next() ) {
            BrilevelKey key = kc.getBrilevelKeyGivenID(rs.getLong(3));
            // Keys the catalog cannot find are skipped, and because their ckid is never collected
            // they get no SAN lines.
            if( key == null )
                continue;
            // This is a positional line. A null meta leaves an empty field, white space inside
            // meta becomes '_', and absent key bytes are written as "null".
            lines.add(p.LKM_CMD_ENTITY_KEY + " " + p.LKM_CMD_ACTION_ADD + " " + rs.getString(1) + " " + rs.getString(2) + " " +
                      key.getAlgVersion() + " " + key.getFlags() + " " + key.getTimestamp() + " " +
                      (key.getMeta() == null ? "" : key.getMeta().replaceAll("\\s", "_")) + " " +
                      getHex(key.getKey()) + " " + getHex(key.getSignature()) + " " + getHex(key.getR1R2()));
            // ckids keeps each key once, in the order of its first kid.
            if( !ckids.contains(rs.getString(1)) )
                ckids.add(rs.getString(1));
        }
        rs.close();
        stmt.close();
        
        //Keys in config databases and cryptainers
        stmt = dbm.executeQuery("SELECT ckid, configdbid FROM configdbcktable ORDER BY version");
        rs = stmt.getResultSet();
        while( rs.next() )
            addLine(lines, ckAdd + p.LKM_CMD_INFO_PROP_CONFIGDBID + " " + rs.getString(1), rs.getString(2));
        rs.close();
        stmt.close();
        stmt = dbm.executeQuery("SELECT ckid, cryptainerid FROM cryptainercktable ORDER BY version");
        rs = stmt.getResultSet();
        while( rs.next() )
            addLine(lines, ckAdd + p.LKM_CMD_INFO_PROP_CRYPTAINERID + " " + rs.getString(1), rs.getString(2));
        rs.close();
        stmt.close();
        
        //SAN properties 200-210 of the first cryptainer of a key; the type first, as it resets the others
        String[] sanProps = { p.LKM_CMD_INFO_PROP_HOST_PORT_WWN, p.LKM_CMD_INFO_PROP_PORT_WWN, p.LKM_CMD_INFO_PROP_LUN,
            p.LKM_CMD_INFO_PROP_INFO, p.LKM_CMD_INFO_PROP_CRY_FLAGS, p.LKM_CMD_INFO_PROP_CRY_STATUS, p.LKM_CMD_INFO_PROP_CRY_TYPE,
            p.LKM_CMD_INFO_PROP_SAN_DISK_START_LBA, p.LKM_CMD_INFO_PROP_SAN_DISK_END_LBA,
            p.LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_START_LBA, p.LKM_CMD_INFO_PROP_SAN_DISK_CLRTXT_END_LBA };
        for( Iterator it = ckids.iterator(); it.hasNext(); ) {
            String ckid = (String)it.next();
            // Only the first cryptainer of the key is read for SAN properties.
            String[] cryptids = kc.getCryptIDsGivenCKID(ckid);
            if( cryptids.length == 0 )
                continue;
            String[] values = new String[sanProps.length];
            // attributeid 200..210 map to values[0..10] in the order of sanProps. For example, 206
            // - 200 = 6 is the cryptainer type.
            stmt = dbm.executeQuery("SELECT attributeid, attributevalue FROM cryptainerpropertiestable WHERE cryptainerid='" +
                                    cryptids[0] + "' AND attributeid >= 200 AND attributeid <= 210");
            rs = stmt.getResultSet();
            while( rs.next() )
                values[rs.getInt(1) - 200] = rs.getString(2);
            rs.close();
            stmt.close();
            // Without a type (attribute 206), the first cryptainer is taken as not SAN and the key
            // gets no SAN lines.
            if( values[6] == null )
                continue;
            //the WWNs are stored reversed, with ':' between the bytes
            for( int i = 0; i < 2; i++ )
                if( values[i] != null )
                    values[i] = getReversedBytes(values[i]);
            addLine(lines, ckAdd + sanProps[6] + " " + ckid, values[6]);
            // Index 6, the type, was already written just above.
            for( int i = 0; i < sanProps.length; i++ )
                if( i != 6 )
                    addLine(lines, ckAdd + sanProps[i] + " " + ckid, values[i]);
        }
        
        //Write the lines
        new File(dir).mkdirs();
        // The directory is created first. The file is always named keylist, and an existing one is
        // replaced.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, LKM_APPLIANCE_FILENAME)), "UTF-8"));
        for( Iterator it = lines.iterator(); it.hasNext(); )
            out.print(it.next() + "\n");
        out.close();
        if( out.checkError() )
            throw new IOException("Error writing " + new File(dir, LKM_APPLIANCE_FILENAME).getAbsolutePath());
        System.out.println("Wrote " + lines.size() + " LKM commands to " + new File(dir, LKM_APPLIANCE_FILENAME).getAbsolutePath());
    }
    
    /**
     * Adds a command line ending in value, unless the value is empty
     * 
     */
    private static void addLine(LinkedHashSet lines, String command, String value) {
        // Null, empty and all-blank values give no line. Each inner white space char becomes '_',
        // so "my host" gives "my_host".
        if( value != null && value.trim().length() > 0 )
            lines.add(command + " " + value.trim().replaceAll("\\s", "_"));
    }
    
    /**
     * Hex of the bytes; "null" for none, which the command processor reads back as none
     * 
     */
    private static String getHex(byte[] bytes) {
        // An empty array is written as "null", the same as a missing one.
        return (bytes == null || bytes.length == 0) ? "null" : KeyCatalog.stringify(bytes);
    }
    
    /**
     * Undoes BrilevelStringUtils.convertToEthernetFormat: "DD:CC:BB:AA" gives "AABBCCDD"
     * 
     */
    private static String getReversedBytes(String value) {
        // A value without ':' comes back unchanged.
        String[] bytes = value.split(":");
        StringBuffer sb = new StringBuffer();
        for( int i = bytes.length - 1; i >= 0; i-- )
            sb.append(bytes[i]);
        return sb.toString();
    }
    
    //Reference Variables
    LTKMUI theUI;
    private BrilevelJPasswordField txtPwd1, txtPwd2;
    static boolean mExportLKMApplianceFile = false;
    
    //Constants
    public static final String LKM_APPLIANCE_FILENAME = "keylist";
    public static final int DCR_WIZARD_WIDTH = 370;
    public static final int DCR_WIZARD_HEIGTH = 215;
    public static final int DCR_COMBO_HEIGTH = 20;
}
