/*
 * Runs the key-management back end without the desktop UI. The constructor builds the auditor,
 * database manager, catalogs, command processor and network communicator in dependency order, then
 * starts the communicator on the configured base port. It registers a shutdown hook that stops the
 * communicator and schedules a timer that clears expired keys. It then deletes temp files in the
 * working directory and runs a crypto self-test that ends the process if it fails. Any exception
 * during setup is logged, or printed if the auditor was never made, and the JVM exits with -1.
 */
package com.brilevel.ltkm;

import com.brilevel.db.DatabaseManager;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.net.DataFortCommunicator;
import com.brilevel.util.DebugInfo;

import java.io.File;
import java.util.Timer;
import java.util.logging.Level;

public class LTKMService extends LTKMSystem
{
    /**
     * The implicit super() runs the empty LTKMSystem constructor, so no UI or cron parts are
     * built. This class keeps its own private fields and overrides the getters to return them.
     */
    public LTKMService()
    {
	try
	{
	    // Created first so that later failures can be logged through it. The null checks below
	    // cover the case where this line itself threw.
	    theAuditor = new Auditor(this);
	    DebugInfo.dumpProperties();
	    theDBManager = new DatabaseManager();
	    theConfigCatalog = new ConfigurationCatalog(theDBManager,theAuditor);
	    theCDBCruncher = new ConfigDBCruncher(this);
	    theCDBCatalog = new ConfigDBCatalog(this);
	    theKeyCatalog = new KeyCatalog(this);
	    theCmdProcessor = new LKMCommandProcessor(this);
	    // The port comes from the configuration catalog, so the catalog must already exist here.
	    theDataFortCommunicator = new
	       DataFortCommunicator(theConfigCatalog.getBasePort(),this);
	    theDataFortCommunicator.start();
	    // The hook runs on any normal JVM exit, including every System.exit call in this class.
	    Runtime.getRuntime().addShutdownHook(new LTKMShutDownThread(this));
	    theLKMTimer = new Timer();

	    // periodically clean up expired keys
	    theLKMTimer.schedule(theKeyCatalog.new ExpiredKeysCleanupTask(
		theKeyCatalog), 0, 
		10*CronManager.MINUTE_DELAY);

	    // clean up temp files
	    this.cleanUp();

	    if (false == KeyTranslationWizard.testCrypto())
	    {
		if (null != theAuditor)
		    theAuditor.severe("Error verifying Crypto!!");

		System.exit(-1);
	    }
	}
	catch(Exception e)
	{
	    if (null != theAuditor)
		theAuditor.log(Level.SEVERE, "Did not initialize ok.", e);
	    else
	    {
		System.out.println("Exiting LKM");
		e.printStackTrace();
	    }
	    System.exit(-1);
	}
    }

    /**
     * Stops the communicator during JVM shutdown. A BrilevelException thrown while stopping is
     * dropped silently; any other exception is logged as a warning through the auditor.
     */
    public static class LTKMShutDownThread extends Thread
    {
	private final LTKMService service;
	public LTKMShutDownThread(LTKMService service)
	{
	    super("LTKMShutDownThread");
	    this.service = service;
	}
	public void run()
	{
	    try
	    {
		System.out.println("Exiting LKM...");
		service.theCDBCruncher = null;
		service.theDataFortCommunicator.stop();
	    }
	    catch(Exception e)
	    {
		if (!(e instanceof BrilevelException))
		{
		    service.theAuditor.
			    log(Level.WARNING,
				"Exception during shutdown.", e);
		}
	    }
	}
    }

    /**
     * Lists the current working directory and deletes each regular file whose name starts with
     * "temp"; directories are skipped. Each child name is resolved against that same working
     * directory. The method is static, so it can run without a service instance.
     */
    public static void cleanUp()
    {
	File currentDir = new File(".");
	String[] children = currentDir.list();
	for (int i = 0; i < children.length; i++)
	{
	    File file = new File(children[i]);
	    if (file.isFile())
	    {
		if (children[i].startsWith("temp"))
		    file.delete();
	    }
	}
    }

    /**
     * Stops the communicator and exits 0, or exits -1 if stop throws. Either way the shutdown hook
     * still runs and calls stop again.
     */
    public void stopService()
    {
	try
	{
	    theDataFortCommunicator.stop();
	    System.exit(0);
	}
	catch(Exception e)
	{
	    System.exit(-1);
	}
    }

    public static void main(String[] args)
    {

	// instantiate service and effectively start
	new LTKMService();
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

    public DataFortCommunicator getCommunicator()
    {
	return theDataFortCommunicator;
    }

    public LKMCommandProcessor getCmdProcessor()
    {
	return theCmdProcessor;
    }

    /**
     * Returns 2 here, against 1 from LTKMSystem.getRootIdentifier.
     */
    public int getRootIdentifier()
    {
	return LTKMSystem.LTKM_SERVICE_IDENTIFIER;
    }

    private ConfigDBCruncher theCDBCruncher;
    private ConfigDBCatalog theCDBCatalog;
    private KeyCatalog theKeyCatalog;
    private ConfigurationCatalog theConfigCatalog;
    private Auditor theAuditor;
    private DataFortCommunicator theDataFortCommunicator;
    private DatabaseManager theDBManager;
    private LKMCommandProcessor theCmdProcessor;
    private Timer theLKMTimer;
    public static String LTKM_WINDOWS_SERVICE_NAME = new String("Brilevel_LKM");
}
