/*
 * Builds and holds the desktop application's parts. The auditor, database manager, catalogs,
 * command processor, import manager, UI and cron manager are created in that order, and each
 * receives this object so it can reach the others through the getters. Once the crypto self-test
 * passes, the UI is shown unless running as a service. main can also run one-off exports, chosen
 * by system properties, and then exit. Static helpers show directory and file choosers, and the
 * class carries shared file extensions, system identifiers and schema version numbers.
 */
package com.brilevel.ltkm;

import com.brilevel.db.DatabaseManager;
import com.brilevel.ltkm.net.DataFortCommunicator;
import com.brilevel.util.DebugInfo;

import java.awt.Frame;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class LTKMSystem
{
    /**
     * Does nothing, so a subclass such as LTKMService can build its own parts instead.
     */
    public LTKMSystem()
    {
    }

    public LTKMSystem(LTKMLauncher theLauncher)
    {
	this(theLauncher, false);
    }

    /**
     * Any exception while building parts, or a failed crypto self-test, ends the JVM with -1, so a
     * caller only ever gets back a fully built system.
     */
    public LTKMSystem(LTKMLauncher theLauncher, boolean isWinService)
    {
	this.theLauncher = theLauncher;
	try
	{
	    // Created first so later failures can be logged. The crypto branch and the catch still
	    // check it for null in case this line itself threw.
	    theAuditor = new Auditor(this);
	    theDBManager = new DatabaseManager();
	    theConfigCatalog = new ConfigurationCatalog(theDBManager,theAuditor);
	    theCDBCruncher = new ConfigDBCruncher(this);
	    theCDBCatalog = new ConfigDBCatalog(this);
	    theKeyCatalog = new KeyCatalog(this);
	    theCmdProcessor = new LKMCommandProcessor(this);
	    theImportManager = new ImportManager(this);
	    // The UI exists before the self-test, which uses it as the parent of the error dialog.
	    theUI = new LTKMUI(this);
	    theCronManager = new CronManager(this);
	    // Records the working directory at construction; getStartDir returns this saved value.
	    startAppDirectory = System.getProperty("user.dir");

	    if (false == KeyTranslationWizard.testCrypto())
	    {
		JOptionPane.showMessageDialog(getUI(),
		    "Error verifying Crypto! The LKM UI will "+
		    "now exit. Please contact Brilevel support.",
		    LTKMUI.TITLE_STRING, JOptionPane.ERROR_MESSAGE);

		if (null != theAuditor)
		    theAuditor.severe("Error verifying Crypto.");
		else
		    System.err.println("Error verifying Crypto.");

		System.exit(-1);
	    }
	}
	catch(Exception e)
	{
	    if (null != theAuditor)
		theAuditor.log(Level.SEVERE, "Did not initialize ok.", e);
	    else
	    {
		System.err.println("Exiting LKM");
		e.printStackTrace();
	    }
	    System.exit(-1);
	}
	// Reached only on success, since every failure path above calls System.exit.
	if (!isWinService)
	    theUI.setVisible(true);
    }

    /**
     * Helper-method which shows a direcotry-picker dialog box in which
     *  the user picks a directory.
     *
     * The name of the directory selected is returned.
     *
     * If the user hits Cancel, null is returned.
     */
    public static String getDirectory(String currentSelection)
    {
	JFileChooser chooser = new JFileChooser();
	chooser.setDialogTitle("Select Directory");
	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	chooser.setApproveButtonText("Select");
	chooser.setSelectedFile(new File(currentSelection));

	// The parameter only preselects a path; it is then reused for the result, so Cancel, or
	// approval with no file, returns null.
	currentSelection = null;

	// The save-style dialog is modal over a new Frame. On approval, the chosen directory is
	// returned as an absolute path.
	int approval = chooser.showSaveDialog(new Frame());
	if (approval == JFileChooser.APPROVE_OPTION)
	{
	    File f = chooser.getSelectedFile();
	    if (f != null)
	    {
		currentSelection = f.getAbsolutePath();
	    }
	}

	return currentSelection;
    }

    /**
     * Helper-method which shows a file-picker dialog box in which
     *  the user picks a file to input.
     *
     * The name of the file selected is returned.
     *
     * If the user hits Cancel, null is returned.
     */
    public static String getInputFile(String currentSelection)
    {
	JFileChooser chooser = new JFileChooser();
	chooser.setDialogTitle("Select File");
	// Unlike getDirectory, the selection mode is left at the chooser default, so files are picked,
	// and an open dialog is used.
	chooser.setSelectedFile(new File(currentSelection));

	currentSelection = null;

	int approval = chooser.showOpenDialog(new Frame());
	if (approval == JFileChooser.APPROVE_OPTION)
	{
	    File f = chooser.getSelectedFile();
	    if (f != null)
	    {
		currentSelection = f.getAbsolutePath();
	    }
	}

	return currentSelection;
    }

    /**
     * The DebugInfo check runs before anything is built. A null launcher still shows the UI. main
     * exits only inside an export branch that completes; otherwise it returns and the program
     * carries on with the UI.
     */
    public static void main(String[] args)
    {
	DebugInfo.checkDumpProperties();
	try
	{
	    LTKMSystem app = new LTKMSystem(null, false);

	    // export information in the db if requested
	    if (System.getProperty("kExportDB", "false").equals("true"))
	    {
		DatabaseManager dbm = app.theKeyCatalog.getParent().getDBManager();

		ExportDBWizard.exportTable(dbm, "cryptainercktable");
		ExportDBWizard.exportTable(dbm, "cryptainerpropertiestable");
		ExportDBWizard.exportTable(dbm, "keytable");
		System.exit(0);
	    }

	    // generate an lkm appliance import file
	    if (System.getProperty("kExportLKMApplianceFile", "false").equals("true"))
	    {
		String s = getDirectory("keylist.25");
		if (s != null)
		{
		    // The static flag is set before the write call and is not cleared afterwards.
		    ExportDBWizard.mExportLKMApplianceFile = true;
		    app.theUI.theExportDBWizard.
			    writeLKMApplianceFile(app.theKeyCatalog,
				app.theKeyCatalog.getParent().getDBManager(), s);
		    System.exit(0);
		}
	    }

	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }

    public LTKMUI getUI()
    {
	return theUI;
    }

    public KeyCatalog getKeyCatalog()
    {
	return theKeyCatalog;
    }

    public DatabaseManager getDBManager()
    {
	return theDBManager;
    }

    public Auditor getAuditor()
    {
	return theAuditor;
    }

    public ConfigDBCruncher getCDBCruncher()
    {
	return theCDBCruncher;
    }

    public ConfigDBCatalog getCDBCatalog()
    {
	return theCDBCatalog;
    }

    public ConfigurationCatalog getConfigCatalog()
    {
	return theConfigCatalog;
    }

    /**
     * LTKMSystem itself never assigns this field, so for a plain desktop system this returns null;
     * LTKMService overrides the getter.
     */
    public DataFortCommunicator getCommunicator()
    {
	return theDataFortCommunicator;
    }

    public ImportManager getImportManager()
    {
	return theImportManager;
    }

    public CronManager getCronManager()
    {
	return theCronManager;
    }

    public LKMCommandProcessor getCmdProcessor()
    {
	return theCmdProcessor;
    }

    /**
     * Returns 1 here; LTKMService returns 2.
     */
    public int getRootIdentifier()
    {
	return LTKM_SYSTEM_IDENTIFIER;
    }

    public String getStartDir()
    {
	return startAppDirectory;
    }

    /**
     * Returns LTKM_SCHEMA_START + 4 = 4004, the 2.0 schema, not the higher 2.5 value.
     */
    public static int getSchemaVersion()
    {
	return LTKM_SCHEMA_VER_2_0;
    }

    protected LTKMUI theUI;
    private ConfigDBCruncher theCDBCruncher;
    private ConfigDBCatalog theCDBCatalog;
    private KeyCatalog theKeyCatalog;
    private ConfigurationCatalog theConfigCatalog;
    private Auditor theAuditor;
    private DataFortCommunicator theDataFortCommunicator;
    private DatabaseManager theDBManager;
    private CronManager theCronManager;
    private ImportManager theImportManager;
    protected LTKMLauncher theLauncher;
    private LKMCommandProcessor theCmdProcessor;
    protected static String[] toolNames =
    {
	"Recover Data",
	"Load Configuration Database",
	"Identify Recovery Card"
    };

    public static String CKF_FILE_EXT = new String(".ckf");
    public static String MKA_FILE_EXT = new String(".mka");
    public static String LKM_FILE_EXT = new String(".lkm");
    public static String CDB_FILE_EXT = new String(".df");
    public static String CDB_XML_FILE_EXT = new String(".xdf");

    public static int LTKM_SYSTEM_IDENTIFIER = 1;
    public static int LTKM_SERVICE_IDENTIFIER = 2;

    /**
     * Schema versions count up from 4000: 1.0 is 4001, 1.5 is 4002, 1.6 is 4003, 2.0 is 4004 and
     * 2.5 is 4005, so later versions compare greater.
     */
    public static int LTKM_SCHEMA_START = 4000;
    public static int LTKM_SCHEMA_VER_1_0 = LTKMSystem.LTKM_SCHEMA_START + 1;
    public static int LTKM_SCHEMA_VER_1_5 = LTKMSystem.LTKM_SCHEMA_START + 2;
    public static int LTKM_SCHEMA_VER_1_6 = LTKMSystem.LTKM_SCHEMA_START + 3;
    public static int LTKM_SCHEMA_VER_2_0 = LTKMSystem.LTKM_SCHEMA_START + 4;
    public static int LTKM_SCHEMA_VER_2_5 = LTKMSystem.LTKM_SCHEMA_START + 5;

    protected String startAppDirectory;
}
