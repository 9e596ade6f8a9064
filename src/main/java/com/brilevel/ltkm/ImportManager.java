package com.brilevel.ltkm;

import com.brilevel.db.DatabaseManager;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.xml.LTKMExportDOM;
import com.brilevel.ltkm.xml.LTKMExport_FilePrepProcess;
import com.brilevel.ltkm.xml.LTKMExport_ImportXMLProcess;
import com.brilevel.ltkm.xml.LTKMExport_Importer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
* Import Manager Class which imports and reloads
* resources from Database File.
* 
*/
public class ImportManager implements LTKMExport_Importer {
    /**
     * Constructor creates a new object of class
     * by accepting an LTKMSystem
     * 
     * @param sys LTKMSystem Reference
     * 
     */
    public ImportManager(LTKMSystem sys) {
        theSystem = sys;
    }
    
    /**
     * Method purges information in database
     * 
     */
    public void resetDB() throws BrilevelException {
        //Refresh Database
        try {
            // Empties every table listed in brilevelLTKMTableNames in array order. Any
            // SQLException is rethrown as a BrilevelException.
            for(int i=0; i<LTKMDatabaseInitializer.brilevelLTKMTableNames.length; i++) {
                theSystem.getDBManager().executeUpdate("delete from "+LTKMDatabaseInitializer.brilevelLTKMTableNames[i]);
            }
        } catch( SQLException e ) { 
            throw new BrilevelException(e);
        }
    }
    
    /**
     * Method dumps the database tables to the temporary export file
     * 
     * @param sys LTKMSystem Reference
     * 
     */
    public static void dumpTableContents(LTKMSystem sys) {
        //Invokes method dumpDbInXML to dump the tables
        try{
            // The export runs in two steps. The XML goes to the intermediate file, and
            // LTKMExport_FilePrepProcess then writes DB_TEMPFILE_NAME. The import side also uses
            // this name as its decryption target.
            dumpDbInXML(DB_INTER_FILE, sys);
            new LTKMExport_FilePrepProcess( DB_INTER_FILE, DB_TEMPFILE_NAME );
        } catch( Exception e ) {
            //throw exception, wrapped if not instace of BrilevelException
            if( !(e instanceof BrilevelException) )
                throw new BrilevelException(e);
            // The method declares no checked exceptions, so everything leaves as a
            // BrilevelException, wrapped only when needed.
            throw (BrilevelException)e;
        } finally {
            //finally delete Files
            File del = new File(DB_INTER_FILE);
            del.delete();
        }
    }
    
    /**
     * Private method which writes
     * the database tables to an XML file
     * 
     * @param filename String filename
     * @param sys Reference to Ltkmsystem
     * 
     */
    private static void dumpDbInXML(String filename, LTKMSystem sys) throws Exception {
        //Dump Database to XML
        DatabaseManager theDBManager = null;
        // A null system gets its own DatabaseManager, as in main below.
        if( null == sys )
            theDBManager = new DatabaseManager();
        else
            theDBManager = sys.getDBManager();
        
        //Start Write OutputStream
        OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(filename),"UTF-8");
 
        //Add XML Headers
        out.write("<?xml version='1.0' encoding='UTF-8'?>\n");
        // Layout: sqldump > database > table name=... > row > field name=..., one table element
        // per listed table.
        out.write("<sqldump>\n");
        out.write("<database name=\"brilevel\">\n");
        
        //Declarations
        Statement stmt;
        ResultSet rs;

        for(int i=0; i<LTKMDatabaseInitializer.brilevelLTKMTableNames.length; i++) {
            //Write to XML
            out.write("\t<table name=\""+LTKMDatabaseInitializer.brilevelLTKMTableNames[i]+"\">\n");
            stmt = theDBManager.executeQuery("SELECT * FROM "+LTKMDatabaseInitializer.brilevelLTKMTableNames[i]);
            rs = stmt.getResultSet();
            while( rs.next() ) {
                out.write("\t\t<row>\n");
                // Column list i belongs to table i. Field j is read from result column j+1 because
                // JDBC columns start at 1, so SELECT * must return columns in the listed order.
                for(int j=0; j<LTKMDatabaseInitializer.brilevelLTKMColumnNames[i].length; j++) {
                    // A SQL NULL is written as <field name="c" null="true"></field>, which keeps
                    // it distinct from an empty string.
                    out.write("\t\t\t<field name=\""+LTKMDatabaseInitializer.brilevelLTKMColumnNames[i][j]+
                                    (rs.getString(j+1) == null ? "\" null=\"true\">" : "\">"+rs.getString(j+1))+"</field>\n");
                }
                out.write("\t\t</row>\n");
            }
            //Once session is completed, close everything
            rs.close();
            stmt.close();
            out.write("\t</table>\n");
        }
        
        //Close Write OutputStream tags
        out.write("</database>\n");
        out.write("</sqldump>\n");
        out.close();
    }
    
    /**
     * Method which creates a
     * new Thread using LTKMExport_ImportXMLProcess
     * to Import File
     * 
     * @param filename String Name of File
     * 
     */
    public void loadTableContents(String filename) {
        //Get a new Database Lock
        //and create a new Thread
        DatabaseManager.getModificationLock("LTKMExport_ImportXMLProcess");
        try {
            // These are the same catalog values that modifyDataForImport adds, so the process and
            // the DOM offsets agree.
            LTKMExport_ImportXMLProcess theProcess = 
                new LTKMExport_ImportXMLProcess(
                    filename, 
                    theSystem.getKeyCatalog().getBaseCombinationID(), 
                    theSystem.getKeyCatalog().getNextKeyArchiveID(), 
                    theSystem.getKeyCatalog().getNextSecretID(),
                    theSystem.getKeyCatalog().getBaseKeyIDToUse(),
                    this,
                    theSystem.getCDBCatalog()); //Pass reference to CDBCatalog
            //Start a new Thread
            theProcess.start();
        } finally {
            DatabaseManager.releaseModificationLock();
        }
    }
    
    /**
     * Method which offsets the IDs in the DOM by the
     * current values of the key catalog.
     * 
     * @param theDOM LTKMExportDOM Reference
     * 
     */
    public void modifyDataForImport(LTKMExportDOM theDOM) throws BrilevelException {
        // Each imported ID is shifted by the current catalog value. For example, imported key
        // archive ID 3 with next archive ID 100 becomes 103, which keeps it clear of existing
        // rows.
        theDOM.addValueToCombinationID(theSystem.getKeyCatalog().getBaseCombinationID());
        theDOM.addValueToKeyArchiveID(theSystem.getKeyCatalog().getNextKeyArchiveID());
        theDOM.addValueToSecretID(theSystem.getKeyCatalog().getNextSecretID());
        theDOM.addValueToKeyID(theSystem.getKeyCatalog().getBaseKeyIDToUse());
    }
    
    /**
     * Main function to demonstrate
     * the use of ImportManager
     * 
     */
    public static void main(String[] args) {
        try {
            // Writes the dump to the file "oooo" in the working directory, using a new
            // DatabaseManager.
            dumpDbInXML("oooo", null);
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Simple function that will get called by import process
     * 
     */
    public void ready1000Strings(List statements) throws SAXException {
        // Each element is one SQL statement string; null entries are skipped.
        Iterator i = statements.iterator();
        while( i.hasNext() ) {
            String statement = (String)i.next();
            if( statement == null )
                continue;

            try {
                //Update Database using SQLCommand
                theSystem.getDBManager().executeUpdate(statement);
            } catch( Exception e ) {
                //Duplicate entries are skipped, other errors are thrown
                if( e.getMessage().indexOf( theSystem.getDBManager().getDuplicateErrorSubstring() ) != -1 ) {
                } else {
                    //Throw a SAXException
                    e.printStackTrace();
                    // Throwing SAXException from this callback aborts the rest of this batch and
                    // hands the error to the XML import process.
                    throw new SAXException( "lkm brilevel error", e );
                }
            }
        }
    }
    
    /**
     * A function call to KeyCatalog's
     * validation method
     * 
     */
    public void validateDB() {
        //Validate the Import's KeyAttributes
        try {
            theSystem.getKeyCatalog().validateDB();
        }
        catch( BrilevelException e ) { }
    }
    
    //Reference Variables 
    protected static String DB_INTER_FILE = new String("temp-intermediate-lkmexport");
    /**
     * Both temporary names are relative, so they resolve against the working directory.
     */
    protected static String DB_TEMPFILE_NAME = new String("temp-lkmexport");
    private LTKMSystem theSystem;
    
    //Constants
    public static int LTKM_EXPORT_VERSION_1 = 1;
    public static int LTKM_EXPORT_VERSION_2 = 2;
    /**
     * New exports are written as version 2.
     */
    public static int LTKM_EXPORT_VERSION = ImportManager.LTKM_EXPORT_VERSION_2;
}
