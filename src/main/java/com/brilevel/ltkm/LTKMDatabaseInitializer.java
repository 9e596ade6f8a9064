/*
 * Sets up the brilevel database for LTKM on MySQL or MS SQL. It loads connection details from
 * DatabaseImplementationDetails, grants the application user its rights, drops and recreates the
 * database, then runs the engine-specific CREATE TABLE, CREATE INDEX and seed INSERT statements.
 * initDBParameters must run first because it sets theImpl and the grant statements that every
 * other instance method reads; initializeLKMDB then calls the four database steps in a fixed
 * order. Per-engine statements sit in static arrays indexed by theImpl.getIndex(), with 0 for
 * MySQL and 1 for MS SQL. Each database step opens its own connection, closes it in finally, and
 * reports an SQLException by printing a stack trace and returning false.
 */
package com.brilevel.ltkm;

import com.brilevel.db.DatabaseImplementationDetails;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The class is final, and its instance state is only the two fields filled by initDBParameters, so
 * one object carries one engine's settings through the whole initialization sequence.
 */
public final class LTKMDatabaseInitializer
{
/* initDBParameters
 *
 * Description :
 *     loads the database implementation details, registers the JDBC driver
 *     and prepares the statements granting the LTKM user its privileges
 * Returns : true in case of success
 */

    public boolean initDBParameters()
    {
        // Any exception from loading the details or the driver class is caught by the single
        // handler, so a missing driver on the classpath yields false rather than a thrown
        // ClassNotFoundException.
        try
        {
        // Every later call reads its URLs, credentials and engine index from this object, so no
        // other instance method can work before this assignment.
        theImpl = new DatabaseImplementationDetails();
        // Loading the class runs the driver's static initializer, which registers it with
        // DriverManager; that registration is what lets the later getConnection calls find a
        // driver for the URL.
        Class.forName(theImpl.getDriver()).newInstance();
        // Exactly two statements are prepared, and createBrilevelUser sends them in array order.
        initLTKMUser = new String[2];
        // The host part '%' matches connections from any host; the same user and password taken
        // from theImpl are the ones createTables later uses to connect, so this grant is what lets
        // that step reach the brilevel database.
        initLTKMUser[0] = "GRANT ALL PRIVILEGES ON brilevel.* TO '" + theImpl.getDBUser() + "'@'%' IDENTIFIED BY '" + theImpl.getDBPassword() + "'";
        // Sent after the GRANT so the server reloads its privilege tables and the new rights take
        // effect before the tables are created.
        initLTKMUser[1] = "FLUSH PRIVILEGES";
        return true;
        }
        catch(Exception e)
        {
        // The message goes to standard output while the other methods print only stack traces, so
        // the single word marks a failure of this step specifically.
        System.out.println("Error");
        e.printStackTrace();
        }    
        return false;
    }
/* createTables
 *
 * Returns : true in case of success
 */

    public boolean createTables()
    {
        // Declared outside the try so the catch block can name the statement that failed; if the
        // connection itself fails, the message shows an empty statement.
        String sql = "";
        Connection con = null;
        try
        {     
        // Connects with the application URL and user, not the init credentials, so this step
        // depends on the database existing and on the grant having been applied.
        con     = DriverManager.getConnection(theImpl.getDBUrl(), theImpl.getDBUser(), theImpl.getDBPassword());
        Statement  stmt    = con.createStatement();  
        // The row is chosen by engine index and its own length bounds the loop: the MySQL row
        // declares indexes inline in each CREATE TABLE, while the MS SQL row follows each table
        // with separate CREATE INDEX statements, so the two rows differ in length. An index
        // outside 0..1 throws ArrayIndexOutOfBoundsException, which this method does not catch.
        for (int i=0; i < brilevelLTKMTables[theImpl.getIndex()].length; i++)
        {
        // Statements run strictly in array order, so each INSERT into session_typetable or
        // session_resulttable comes after its CREATE TABLE, and each MS SQL CREATE INDEX after the
        // table it names. The first failing statement ends the loop, and tables already created
        // stay in place.
        sql = brilevelLTKMTables[theImpl.getIndex()][i];
        stmt.executeUpdate(sql);
        }      
        stmt.close();
        return true;
        }
        catch(SQLException e)
        {
        // Uses the statement recorded before executeUpdate, so for example a failure on the third
        // MySQL statement prints the configdbtable CREATE text.
        System.err.println("Failed to execute '" + sql + "'");
        e.printStackTrace();
        }
        finally
        {
        // Closing in finally releases the connection on both the success and failure paths; any
        // exception from close is discarded, so it cannot replace the method's return value.
        try { con.close(); } catch(Exception e) { }
        }
        return false;
    }
/* dropBrilevelDB
 *
 * Returns : true in case of success
 */

    public boolean dropBrilevelDB()
    {
        Connection con = null;
        try
        {     
        // Uses the init URL and credentials because dropping a database is done outside the
        // application user's rights.
        con     = DriverManager.getConnection(theImpl.getInitUrl(), theImpl.getInitUser(), theImpl.getInitPassword());
        Statement  stmt    = con.createStatement();       
        // For MySQL the row holds one statement. For MS SQL it holds two: "use tempdb" first
        // switches the session away from brilevel, because SQL Server will not drop the database
        // the session is currently using.
        for(int i=0; i<dropLTKMDatabase[theImpl.getIndex()].length;i++)
        stmt.executeUpdate(dropLTKMDatabase[theImpl.getIndex()][i]);
        // Reached only when every statement in the row succeeded; when the database does not exist
        // yet, the drop raises an SQLException and the method returns false.
        return true;
        }
        catch(SQLException e)
        {
        e.printStackTrace();
        }
        finally
        {
        try { con.close(); } catch(Exception e) { }
        }
        return false;
    }
    
 /* createBrilevelDB
 *
 * Returns : true in case of success
 */

    public boolean createBrilevelDB()
    {
        Connection con = null;
        try
        {     
        // Same init connection as the drop step, since the database is created before the
        // application user works inside it.
        con     = DriverManager.getConnection(theImpl.getInitUrl(), theImpl.getInitUser(), theImpl.getInitPassword());
        Statement  stmt    = con.createStatement();        
        // A single statement serves both engines; if brilevel still exists because the drop
        // failed, this fails and returns false.
        stmt.executeUpdate(createLTKMDatabase);
        return true;   
        }
        catch(SQLException e)
        {
        e.printStackTrace();
        }
        finally
        {
        try { con.close(); } catch(Exception e) { }
        }
        return false;
    }
 /* createBrilevelUser
 *
 * Returns : true in case of success
 */

    public boolean createBrilevelUser()
    {
        Connection con = null;
        try
        {     
        // The grant runs over the init connection because the application user cannot grant itself
        // privileges.
        con     = DriverManager.getConnection(theImpl.getInitUrl(), theImpl.getInitUser(), theImpl.getInitPassword());
        Statement  stmt    = con.createStatement();        
        // The same two statements are sent whatever getIndex returns; if the GRANT fails, FLUSH
        // PRIVILEGES is never reached.
        for(int i=0; i<initLTKMUser.length;i++)
        stmt.executeUpdate(initLTKMUser[i]);
        return true;
        }
        catch(SQLException e)
        {
        e.printStackTrace();
        }    
        finally
        {
        try { con.close(); } catch(Exception e) { }
        }
        return false;
    }    
  
/* createConfigDBDir
 *
 * Description :
 *     creates the configdbstore directory if it does not exist yet
 */

    public static void createConfigDBDir()
    {
        // A relative path, so the directory is made under the process's working directory.
        String dir = "configdbstore";
        File f = new File(dir);
        // The existence check skips mkdirs when the path is already present, whether it is a
        // directory or a file.
        if (!f.exists())
        {
            try
            {
                // mkdirs reports failure by returning false rather than throwing, so the catch
                // only sees exceptions such as a SecurityException.
                f.mkdirs();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
/* createTmpDir
 *
 * Description :
 *     creates a tmp directory
 */

    public static void createTmpDir()
    {
         try
         {
             // No existence check: mkdirs returns false for an existing directory and leaves it
             // unchanged, so repeated calls do no harm.
             new File("tmp").mkdirs();
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
    }
	
/* initializeLKMDB
 *
 * Description :
 *     grants the user its privileges, recreates the database
 *     and creates the tables in it
 */

 	public void initializeLKMDB() 
	{
        // Runs first and uses its own connection. The step return values are not checked, so every
        // later step runs even when an earlier one returned false.
        createBrilevelUser();
        // Removes any earlier brilevel database with all its tables, so the next two steps start
        // from an empty database; on a first install this returns false and the sequence
        // continues.
        dropBrilevelDB();
        // Must come after the drop, because creating brilevel while it still exists fails.
        createBrilevelDB();
        // Last, because it connects through the application URL to the database that
        // createBrilevelDB just made.
        createTables(); 
    }
    
    /**
     * Runs the full sequence once, with the connection settings supplied by
     * DatabaseImplementationDetails.
     */
    public static void main(String[] args)
    {
        LTKMDatabaseInitializer test = new LTKMDatabaseInitializer();
        // Called before initializeLKMDB because it sets theImpl and initLTKMUser, which every step
        // of that method reads; its boolean result is not checked here.
        test.initDBParameters();
        test.initializeLKMDB();
    }
 

    /*
     * The supported DBs have the same column names, table names and tables layout, but
     * differ in some column types and in how indexes are created.
     */    
    
    /*
     * brilevelLTKMTables[][]: Contains the LTKM Tables creation Strings, indexed by the
     * database implementation:
     * [0] = MySQL
     * [1] = MS SQL
     */
    public static final String [][] brilevelLTKMTables = 
    {		
    {
    "CREATE TABLE dataforttable(dfid VARCHAR(128) NOT NULL, type INT UNSIGNED, dfname VARCHAR(245),hostname VARCHAR(245), description TEXT, status INT UNSIGNED, productname VARCHAR(245),PRIMARY KEY (dfid), INDEX datafort_index (dfid), INDEX dfname_index(dfname))",
    "CREATE TABLE configdbbackuptable(configdbid VARCHAR(128) NOT NULL, dfid VARCHAR(128), time BIGINT UNSIGNED NOT NULL, copylocation VARCHAR(245), vaultkey TEXT, vaultr1r2 TEXT, signingkey TEXT, PRIMARY KEY (configdbid, dfid, time), INDEX cdb_index (configdbid), INDEX df_index(dfid))",
    "CREATE TABLE configdbtable(configdbid VARCHAR(128) NOT NULL, primarydbid VARCHAR(128), PRIMARY KEY (configdbid), INDEX cdb_index (configdbid))",	
    "CREATE TABLE configdbmktable(configdbid VARCHAR(128) NOT NULL, mkid VARCHAR(128) NOT NULL, version BIGINT UNSIGNED, PRIMARY KEY (configdbid, mkid),INDEX mk_index(mkid), INDEX cdb_index(configdbid))",
    "CREATE TABLE secrettable(secretid BIGINT UNSIGNED NOT NULL, mkid VARCHAR(128), quorum INT UNSIGNED,  INDEX  secret_index (secretid))",	
    "CREATE TABLE sharecombinationtable(combinationid BIGINT UNSIGNED NOT NULL, secretid BIGINT UNSIGNED, PRIMARY KEY (combinationid), INDEX cb_id(combinationid), INDEX secret_index(secretid))",
    "CREATE TABLE secretsharestable(rcid VARCHAR(128) NOT NULL, combinationid BIGINT UNSIGNED NOT NULL, cardindex INT UNSIGNED, secretshare TEXT, PRIMARY KEY (rcid, combinationid), INDEX rcid_index(rcid), INDEX cb_id(combinationid))",	
    "CREATE TABLE rcardstable(rcid VARCHAR(128) NOT NULL, label VARCHAR(245), username VARCHAR(245), comment VARCHAR(245), PRIMARY KEY (rcid), INDEX rcid_index(rcid))",
    "CREATE TABLE keyarchivetable(kaid BIGINT UNSIGNED NOT NULL, mkid VARCHAR(128), dfid VARCHAR(128), name VARCHAR(245), time BIGINT UNSIGNED, PRIMARY KEY (kaid), INDEX rcid_index(kaid), INDEX dfid_index(dfid))",	
    "CREATE TABLE oldencryptedmktable(mkid VARCHAR(128) NOT NULL, emkid VARCHAR(128) NOT NULL, kid BIGINT UNSIGNED, PRIMARY KEY (mkid, emkid), INDEX mkid_index(mkid), INDEX emkid_index(emkid))",	
    "CREATE TABLE encryptedcktable(ckid VARCHAR(128) NOT NULL, mkid VARCHAR(128) NOT NULL, kid BIGINT UNSIGNED, PRIMARY KEY (ckid, mkid, kid), INDEX ckid_index(ckid), INDEX mkid_index (mkid), INDEX joint_index (ckid,mkid))",    
    "CREATE TABLE keytable(kid BIGINT UNSIGNED NOT NULL, algversion INTEGER UNSIGNED, flags INTEGER UNSIGNED, dcrkey TEXT, signature TEXT, r1r2 TEXT, timestamp BIGINT UNSIGNED, meta TEXT, PRIMARY KEY (kid), INDEX kid_index (kid))",	
    "CREATE TABLE cryptainertable(cryptainerid VARCHAR(128) NOT NULL,  cryptainername TEXT, PRIMARY KEY (cryptainerid), INDEX cryptainerid_index (cryptainerid))",
    "CREATE TABLE cryptainerpropertiestable(cryptainerid VARCHAR(128) NOT NULL, attributeid INT UNSIGNED NOT NULL, attributevalue TEXT, PRIMARY KEY (cryptainerid, attributeid), INDEX cry_index(cryptainerid))",    
    "CREATE TABLE cryptainercktable(cryptainerid VARCHAR(128) NOT NULL, ckid VARCHAR(128) NOT NULL, version BIGINT UNSIGNED, PRIMARY KEY (cryptainerid, ckid), INDEX cryptainerid_index(cryptainerid), INDEX ckid_index (ckid))", 
    "CREATE TABLE cryptainerkeytable(ckid VARCHAR(128) NOT NULL, PRIMARY KEY (ckid))", 
    "CREATE TABLE masterkeytable(mkid VARCHAR(128) NOT NULL, PRIMARY KEY (mkid))",
    "CREATE TABLE configdbcktable(configdbid VARCHAR(128) NOT NULL, dfid VARCHAR (128), ckid VARCHAR(128) NOT NULL, version BIGINT UNSIGNED, status INT UNSIGNED, PRIMARY KEY (configdbid, dfid,ckid), INDEX configdbid_index(configdbid,dfid), INDEX ckid_index (ckid))",
    "CREATE TABLE tasks(datafortid VARCHAR(128) NOT NULL, timeinterval BIGINT UNSIGNED, dblocation VARCHAR(245), PRIMARY KEY (datafortid), INDEX dataforttasks_index(datafortid) )",	
    "CREATE TABLE clusterinfotable(dfid VARCHAR(128) NOT NULL, memberdfid VARCHAR(128) NOT NULL, PRIMARY KEY (dfid, memberdfid), INDEX dfid_index (dfid), INDEX memberdfid_index (memberdfid) )",
    "CREATE TABLE translatedcryptainerstable(configdbid VARCHAR(128) NOT NULL, cryptainerid VARCHAR(128) NOT NULL, PRIMARY KEY (configdbid, cryptainerid), INDEX cdbid_index (configdbid), INDEX cryptid_index(cryptainerid))",	 
    "CREATE TABLE sharecombination_2_0table(combinationid VARCHAR(128) NOT NULL, secretid BIGINT UNSIGNED, PRIMARY KEY (combinationid), INDEX cb_id(combinationid), INDEX secret_index(secretid))",   
    "CREATE TABLE secretshares_2_0table(rcid VARCHAR(128) NOT NULL, combinationid VARCHAR(128) NOT NULL, secretshare TEXT, PRIMARY KEY (rcid, combinationid), INDEX rcid_index(rcid), INDEX cb_id(combinationid))",    
    "CREATE TABLE domainkeyencryptor_2_0table(rpid VARCHAR(128) NOT NULL, dkid VARCHAR(128) NOT NULL,  domainkey TEXT)", 
    "CREATE TABLE configurationtable(configname VARCHAR(245) NOT NULL, configvalue TEXT, PRIMARY KEY(configname))",
    "CREATE TABLE session_typetable (  type SMALLINT UNSIGNED PRIMARY KEY,  description TINYTEXT NOT NULL)",
    "INSERT INTO session_typetable VALUES (1,'Spool config database')",
    "INSERT INTO session_typetable VALUES (2,'Import config database')",
    "CREATE TABLE session_resulttable (  type SMALLINT UNSIGNED PRIMARY KEY,  description TINYTEXT NOT NULL)",
    "INSERT INTO session_resulttable VALUES (0,'OK')",
    "INSERT INTO session_resulttable VALUES (1,'Network error')",
    "INSERT INTO session_resulttable VALUES (2,'Input data error')",    
    "CREATE TABLE session_logtable (  id INT UNSIGNED AUTO_INCREMENT PRIMARY KEY,  type SMALLINT UNSIGNED NOT NULL,  state ENUM('started','finished') NOT NULL,  result SMALLINT UNSIGNED,  start DATETIME,  finish DATETIME,  next INT UNSIGNED,  group_name TINYTEXT,  note TINYTEXT)"
    },  
    /* MS SQL*/                                  
	{
    "CREATE TABLE dataforttable(dfid VARCHAR(128) NOT NULL, type INT, dfname NVARCHAR(245),hostname NVARCHAR(245), description NVARCHAR(1000), status INT , productname NVARCHAR(245),PRIMARY KEY (dfid))",
    "CREATE INDEX datafort_index ON dataforttable (dfid)",
    "CREATE INDEX df_index on dataforttable(dfname)",
    "CREATE TABLE configdbbackuptable(configdbid VARCHAR(128) NOT NULL, dfid VARCHAR(128), time BIGINT NOT NULL, copylocation NVARCHAR(245), vaultkey TEXT, vaultr1r2 TEXT, signingkey TEXT, PRIMARY KEY (configdbid, dfid, time))",    
    "CREATE INDEX cdb_index on configdbbackuptable (configdbid)",
    "CREATE INDEX df_index on configdbbackuptable(dfid)",    
    "CREATE TABLE configdbtable(configdbid VARCHAR(128) NOT NULL, primarydbid VARCHAR(128), PRIMARY KEY (configdbid))",
    "CREATE INDEX cdb_id_index on configdbtable (configdbid)",
    "CREATE TABLE configdbmktable(configdbid VARCHAR(128) NOT NULL, mkid VARCHAR(128) NOT NULL, version BIGINT, PRIMARY KEY (configdbid, mkid))",
	"CREATE INDEX mk_index on configdbmktable (mkid)",
	"CREATE INDEX cdb_index on configdbmktable (configdbid)",    		
    "CREATE TABLE secrettable(secretid BIGINT NOT NULL, mkid VARCHAR(128), quorum INT)",
    "CREATE INDEX  secret_index on secrettable (secretid)",        
    "CREATE TABLE sharecombinationtable(combinationid BIGINT NOT NULL, secretid BIGINT, PRIMARY KEY (combinationid))",
	"CREATE INDEX cb_id on sharecombinationtable(combinationid)",
	"CREATE INDEX secret_index on sharecombinationtable (secretid)",    	    
    "CREATE TABLE secretsharestable(rcid VARCHAR(128) NOT NULL, combinationid BIGINT NOT NULL, cardindex INT, secretshare TEXT, PRIMARY KEY (rcid, combinationid))",
    "CREATE INDEX rcid_index on secretsharestable (rcid)",
	"CREATE INDEX cb_id on secretsharestable (combinationid)",    
    "CREATE TABLE rcardstable(rcid VARCHAR(128) NOT NULL, label NVARCHAR(245), username NVARCHAR(245), comment NVARCHAR(245), PRIMARY KEY (rcid))",
    "CREATE INDEX rcid_index on rcardstable (rcid)",    
    "CREATE TABLE keyarchivetable(kaid BIGINT NOT NULL, mkid VARCHAR(128), dfid VARCHAR(128), name VARCHAR(245), time BIGINT,PRIMARY KEY (kaid))",
    "CREATE INDEX rcid_index on keyarchivetable (kaid)",
    "CREATE INDEX dfid_index on keyarchivetable (dfid)",
    "CREATE TABLE oldencryptedmktable(mkid VARCHAR(128) NOT NULL, emkid VARCHAR(128) NOT NULL, kid BIGINT, PRIMARY KEY (mkid, emkid))",
	"CREATE INDEX mkid_index on oldencryptedmktable (mkid)",
	"CREATE INDEX emkid_index on oldencryptedmktable (emkid)",    	
	"CREATE TABLE encryptedcktable(ckid VARCHAR(128) NOT NULL, mkid VARCHAR(128) NOT NULL, kid BIGINT, PRIMARY KEY (ckid, mkid))",
	"CREATE INDEX ckid_index on encryptedcktable (ckid)",
	"CREATE INDEX mkid_index on encryptedcktable (mkid)",
	"CREATE INDEX joint_index on  encryptedcktable (ckid,mkid)",                 
    "CREATE TABLE keytable(kid BIGINT NOT NULL, algversion INTEGER , flags INTEGER, dcrkey TEXT, signature TEXT, r1r2 TEXT, timestamp BIGINT, meta TEXT, PRIMARY KEY (kid))",
	"CREATE INDEX kid_index on keytable(kid)",    
    "CREATE TABLE cryptainertable(cryptainerid VARCHAR(128) NOT NULL,  cryptainername NVARCHAR(255), PRIMARY KEY (cryptainerid))",
    "CREATE INDEX cryptainerid_index  on cryptainertable(cryptainerid)",    
    "CREATE TABLE cryptainerpropertiestable(cryptainerid VARCHAR(128) NOT NULL, attributeid INT NOT NULL, attributevalue NVARCHAR(1000), PRIMARY KEY (cryptainerid, attributeid)) ",
	"CREATE INDEX cry_index on cryptainerpropertiestable (cryptainerid)",	
	"CREATE TABLE cryptainercktable(cryptainerid VARCHAR(128) NOT NULL, ckid VARCHAR(128) NOT NULL, version BIGINT,PRIMARY KEY (cryptainerid, ckid))",	
	"CREATE INDEX cryptainerid_index on cryptainercktable(cryptainerid)",	
	"CREATE INDEX ckid_index on cryptainercktable (ckid)",    
    "CREATE TABLE cryptainerkeytable(ckid VARCHAR(128) NOT NULL, PRIMARY KEY (ckid))",	
	"CREATE TABLE masterkeytable(mkid VARCHAR(128) NOT NULL, PRIMARY KEY (mkid))",
    "CREATE TABLE configdbcktable(configdbid VARCHAR(128) NOT NULL, dfid VARCHAR (128), ckid VARCHAR(128) NOT NULL, version BIGINT, status INT, PRIMARY KEY (configdbid, dfid,ckid))",
    "CREATE INDEX configdbid_index on configdbcktable (configdbid,dfid)",
    "CREATE  INDEX ckid_index on configdbcktable (ckid)",
    "CREATE TABLE tasks(datafortid VARCHAR(128) NOT NULL, timeinterval BIGINT, dblocation NVARCHAR(245), PRIMARY KEY (datafortid))",
	"CREATE INDEX dataforttasks_index on tasks(datafortid)",	
    "CREATE TABLE clusterinfotable(dfid VARCHAR(128) NOT NULL, memberdfid VARCHAR(128) NOT NULL, PRIMARY KEY (dfid, memberdfid))",
	"CREATE INDEX dfid_index on clusterinfotable(dfid)",
	"CREATE INDEX memberdfid_index on clusterinfotable(memberdfid)",
    "CREATE TABLE translatedcryptainerstable(configdbid VARCHAR(128) NOT NULL, cryptainerid VARCHAR(128) NOT NULL, PRIMARY KEY (configdbid, cryptainerid))",
	"CREATE INDEX cdbid_index on translatedcryptainerstable (configdbid)",
	"CREATE INDEX cryptid_index on translatedcryptainerstable (cryptainerid)",    
    "CREATE TABLE sharecombination_2_0table(combinationid VARCHAR(128) NOT NULL, secretid BIGINT, PRIMARY KEY (combinationid))",
	"CREATE INDEX cb_id on sharecombination_2_0table(combinationid)",
	"CREATE INDEX secret_index on sharecombination_2_0table(secretid)",    	    
	"CREATE TABLE secretshares_2_0table(rcid VARCHAR(128) NOT NULL, combinationid VARCHAR(128) NOT NULL, secretshare TEXT, PRIMARY KEY (rcid, combinationid))",	
	"CREATE INDEX rcid_index on secretshares_2_0table(rcid)",
    "CREATE INDEX cb_id on secretshares_2_0table (combinationid)",
    "CREATE TABLE domainkeyencryptor_2_0table(rpid VARCHAR(128) NOT NULL, dkid VARCHAR(128) NOT NULL,  domainkey TEXT)",
    "CREATE TABLE configurationtable(configname VARCHAR(245) NOT NULL, configvalue TEXT, PRIMARY KEY(configname))",
    "CREATE TABLE session_typetable (  type SMALLINT PRIMARY KEY,  description TEXT NOT NULL)",
    "INSERT INTO session_typetable VALUES (1,'Spool config database')",
    "INSERT INTO session_typetable VALUES (2,'Import config database')",
    "CREATE TABLE session_resulttable (  type SMALLINT PRIMARY KEY,  description TEXT NOT NULL)",
    "INSERT INTO session_resulttable VALUES (0,'OK')",
    "INSERT INTO session_resulttable VALUES (1,'Network error')",
    "INSERT INTO session_resulttable VALUES (2,'Input data error')",    
    "CREATE TABLE session_logtable (  id INT PRIMARY KEY IDENTITY(1, 1),  type SMALLINT NOT NULL,  state  VARCHAR(100) NOT NULL,  result SMALLINT ,  start DATETIME,  finish DATETIME,  next INT,  group_name TEXT,  note TEXT)"   

	}
    };

	/**
	 * Holds 28 names, in the same order as the CREATE TABLE statements of the MySQL row, and each
	 * position i pairs with row i of brilevelLTKMColumnNames. Adding a table means adding its name
	 * here and its columns there at the same index.
	 */
	public static final String [] brilevelLTKMTableNames =
	{
		"dataforttable",    
		"configdbbackuptable",
        "configdbtable",
        "configdbmktable",
		"secrettable",
		"sharecombinationtable",
		"secretsharestable",        
        "rcardstable",
        "keyarchivetable",
		"oldencryptedmktable",
		"encryptedcktable",
        "keytable",
        "cryptainertable",
        "cryptainerpropertiestable",
        "cryptainercktable",
        "cryptainerkeytable",
		"masterkeytable",
        "configdbcktable",
		"tasks",
        "clusterinfotable",
        "translatedcryptainerstable",
        "sharecombination_2_0table",
        "secretshares_2_0table",
        "domainkeyencryptor_2_0table",
        "configurationtable",
        "session_typetable",
        "session_resulttable",
        "session_logtable"
	};
    
    /**
     * Row i lists the columns of brilevelLTKMTableNames[i] in declaration order; for example,
     * index 11 is keytable, and row 11 gives its eight columns from kid to meta. The last three
     * rows are session_typetable, session_resulttable and session_logtable.
     */
    public static final String [][] brilevelLTKMColumnNames =
    {

		{"dfid", "type", "dfname", "hostname", "description", "status", "productname"},        
		{"configdbid", "dfid", "time", "copylocation", "vaultkey", "vaultr1r2", "signingkey"},
        {"configdbid", "primarydbid"},
		{"configdbid", "mkid", "version"},
		{"secretid", "mkid", "quorum"},
		{"combinationid", "secretid"},
		{"rcid", "combinationid", "cardindex", "secretshare"},        
        {"rcid","label", "username","comment"},
        {"kaid", "mkid", "dfid","name" , "time"},
        {"mkid" ,"emkid", "kid"},
        {"ckid","mkid", "kid"},
        {"kid" , "algversion" ,"flags", "dcrkey","signature","r1r2","timestamp","meta"},
        {"cryptainerid", "cryptainername"},
        {"cryptainerid", "attributeid","attributevalue"},
        {"cryptainerid", "ckid", "version"},
        {"ckid"},
        {"mkid"},
        {"configdbid", "dfid", "ckid", "version", "status"},
		{"datafortid", "timeinterval", "dblocation"},	
        {"dfid","memberdfid"},
        {"configdbid","cryptainerid"},
        {"combinationid", "secretid"},
        {"rcid","combinationid","secretshare"},
        {"rpid", "dkid", "domainkey"},
        {"configname", "configvalue"},
        {"type", "description"},
        {"type", "description"},
        {"id", "type",  "state", "result", "start", "finish", "next", "group_name", "note"}
    };

    /**
     * The name brilevel here must match the database named in the drop statements and in the
     * brilevel.* grant, or those steps act on different databases.
     */
    private static final String   createLTKMDatabase    ="create database brilevel";	
	/**
	 * Rows are indexed by engine the same way as brilevelLTKMTables: row 0 holds the single MySQL
	 * drop, row 1 the MS SQL tempdb switch followed by the drop.
	 */
	private static final String[][] dropLTKMDatabase  = {{"drop database brilevel"}, {"use tempdb","drop database brilevel"}};
    /**
     * Stays null until initDBParameters fills it with the GRANT and FLUSH statements.
     */
    private String [] initLTKMUser;
    /**
     * Set once by initDBParameters; it supplies the driver class, both URL and credential pairs,
     * and the engine index used to pick rows.
     */
    private DatabaseImplementationDetails theImpl;	
}
