package com.brilevel.db;

import com.brilevel.error.BrilevelException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
 * This class provides methods to establish and work with a JDBC database
 * connection. It also provides a file based modification lock shared
 * by all instances.
 * 
 */

public class DatabaseManager
{

    private boolean kPrintStrings = false;


    /**
     * Construct a database connection using the current configuration data.
     */
    public DatabaseManager() throws BrilevelException {
    	try {
    		theImpl = new DatabaseImplementationDetails();
			// Loading and instantiating the driver class registers it with DriverManager before
			// connecting. Any failure is wrapped as a BrilevelException.
			Class.forName(theImpl.getDriver()).newInstance();
	    	conn = DriverManager.getConnection(theImpl.getDBUrl(), theImpl.getDBUser(), theImpl.getDBPassword());
    	}
    	catch(Exception e) {
    		throw new BrilevelException("DB init error", e);
    	}
    }

    /**
     * Creates a new database connection using current configuration
     * data.
     * 
     * @return The <code>Connection</code> to the database.
     */
    public static Connection createConnection()
            throws SQLException, ClassNotFoundException, 
            InstantiationException, IllegalAccessException
    {
        DatabaseImplementationDetails temp = new DatabaseImplementationDetails();
        Class.forName(temp.getDriver()).newInstance();
        return DriverManager.getConnection(temp.getDBUrl(), temp.getDBUser(), temp.getDBPassword());
    }


    /** 
     * Returns the Connection being managed.
     *
     * @return The connection being managed.
     */
    public Connection getConnection()
    {
        return conn;
    }

    /**
     * Executes the given statement and returns.  Does not return
     * a <code>ResultSet</code>.  Closes the statement when done.
     *
     * @param sql - The sql string to execute.
     * @throws SQLException Thrown if issues executing the query.
     */
    public void executeUpdate(String sql) throws SQLException {
    	if(kPrintStrings) {
    		System.out.println("executeUpdate: " + sql);
    	}
    	Statement stmt = null;
    	try {
    		stmt = conn.createStatement();
			stmt.executeUpdate(sql);
		}
    	finally  {
			// Close errors are swallowed so they cannot replace an exception from the update.
			try {
	    		stmt.close();
			}
			catch (Exception ex) {}
		}
    }

    
    /** 
     * Runs a query against a JDBC database and returns the Statement that 
     * was used.
     * It is the CALLER's responsibility to close the statement when
     * done working with it, and closing the statement will close
     * the result set associated with it.
     *
     * @param query - The sql string to execute.
     * @return Statement - The statement created and executed.
     * @throws SQLException - Thrown if issues executing the query.
     */
     public Statement execute(String query) throws SQLException
     {
    	// A scroll-insensitive, read-only result lets the caller move freely over the rows. The
    	// statement stays open for the caller to close.
    	Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
 	 	stmt.execute(query);
    	return stmt;
     }
    
    /** 
     * Runs a query against a JDBC database and returns the Statement that 
     * was used.
     * It is the CALLER's responsibility to close the statement when
     * done working with it, and closing the statement will close
     * the result set associated with it.
     *
     * @param sql - The sql string to execute.
     * @return Statement - The statement created and executed.
     * @throws SQLException - Thrown if issues executing the query.
     */
    public Statement executeQuery(String sql) throws SQLException
    {
    	if(kPrintStrings) {
    		System.out.println("executeQuery: " + sql);
    	}
    	Statement stmt = null;
    	stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
    	// The result set is not returned. Callers reach it through the statement's getResultSet().
    	stmt.executeQuery(sql);
    	return stmt;
	}
    
    /**
     * Inserts or updates
     * setKey to setValue where whereKey=whereValue.
     * 
     * @param 	table   name to insert/update in
     * @param	insert	Whether to perform insert
     * @param 	update	Whether to perform update
     * @param 	setKey	name of key to set
     * @param  	setValue value to set it to
     * @param 	whereKey the key to match (where foo="bar")
     * @param 	whereValue the value to match (where foo="bar")
     * @throws	SQLException if bind fails
     */
    public void update(String table, boolean insert, boolean update, String setKey, String setValue, String whereKey, String whereValue) 
    		throws SQLException
    {
    	DBAttributes dba = new DBAttributes(whereKey, whereValue);
    	// The value's own attribute is added with the flag false. The where pair from the
    	// DBAttributes constructor is attribute 0.
    	dba.addAttribute(setKey, setValue, false);
    	update(table, insert, update, dba);
    	
    }
    
    /**
     * Function to perform insert and/or update; the insert is skipped if a row with the same primary key already exists
     * @param table
     * @param insert
     * @param update
     * @param dba
     * @throws SQLException
     */
    public void update(String table, boolean insert, boolean update, DBAttributes dba) 
    throws SQLException
    {
    	// The insert runs before the update. With both flags set, a missing row is inserted and
    	// then updated with the same values.
    	if (insert) {
    		insert(table, dba);
    	}
    	if (update) {
    		update(table, dba);
    	}
    }
    
    private boolean isEmpty(ResultSet rs)
    {
    	boolean hasNext = false;
    	try {
    		// This consumes the first row, so rs is only good for the existence check. A failure
    		// in next() counts as empty, so the insert goes ahead.
    		hasNext = rs.next();
    	}
    	catch (Exception e) {
    		// ignore it
    	}
    	return !hasNext;
    }
    
 
    /**
     * Private function to perform insert
     * @param table
     * @param dba
     * @throws SQLException
     */
    private void insert(String table, DBAttributes dba) 
    	throws SQLException
    {
		PreparedStatement ps = null;
		ResultSet rs = null; 
		try {
			// Attribute 0 is always in the existence check, whatever its key flag. Later
			// attributes join only when flagged as primary key.
			String s = "SELECT " + dba.getKey(0) + " FROM " + table + " WHERE " + dba.getKey(0) + "=?";
			for (int i=1; i < dba.size(); i++) {
				if (dba.isPrimaryKey(i)) {
					s = s.concat(" AND " + dba.getKey(i) + "=?");
				}
			}
			ps = conn.prepareStatement(s);
			int index = 1;
			ps.setString(index, dba.getValue(0));
			// Binding order must follow the SQL above: attribute 0 at index 1, then each key
			// attribute in order.
			for (int i=1; i < dba.size(); i++) {
				if (dba.isPrimaryKey(i)) {
					ps.setString(++index, dba.getValue(i));
				}
			}
			rs = ps.executeQuery();
			if (isEmpty(rs)) {				// do insert
				// There is no column list, so values bind by position. The attributes must match
				// the table's columns in count and order.
				s = "INSERT INTO " + table + " VALUES (";
				for (int i=0; i < dba.size(); i++) {
					s = s.concat("?");
					if (i == dba.size()-1) {
						s = s.concat(")");
					}
					else {
						s = s.concat(", ");
					}
				}
				// rs belongs to this first statement and closes with it. The second statement
				// reuses the variable so the finally block closes it.
				ps.close();
				ps = conn.prepareStatement(s);
				for (int i=0; i < dba.size(); i++) {
					ps.setString(i+1, dba.getValue(i));
				}
				ps.execute();
			}
		}
		finally {
			try {
				rs.close();
				ps.close();
			}
			catch (Exception ex) {
				// ignore
			}
		}
    }
    
    /**
     * Private function to perform update
     * @param table
     * @param dba
     * @throws SQLException
     */
    private void update(String table, DBAttributes dba) 
    throws SQLException
    {
		String s;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String suffix = " WHERE ";
			int primaryKeysWritten = 0;
			for (int i=0; i < dba.size(); i++) {
				if (dba.isPrimaryKey(i)) {
					if (primaryKeysWritten != 0) {
						suffix = suffix.concat(" AND ");
					}
					suffix = suffix.concat(dba.getKey(i) + "=?");
					primaryKeysWritten++;
				}
			}

			// do update
			s = "UPDATE " + table + " SET ";
			int valuesWritten = 0;
			for (int i=0; i < dba.size(); i++) {
				if (!dba.isPrimaryKey(i)) {
					if (valuesWritten != 0) {
					s = s.concat(", ");
					}
					s = s.concat(dba.getKey(i) + "=?");
					valuesWritten++;
				}
			}
			s = s.concat(suffix);
			ps = conn.prepareStatement(s);
			// SET parameters come first, the WHERE (primary key) parameters follow
			int keysBound = 0;
			for (int i=0; i < dba.size(); i++) {
				// Non-key values bind first, then keys. With [id(key), name, age],
				// valuesWritten=2: i=0 binds 3, i=1 binds 1-1+1=1, i=2 binds 2. This matches
				// UPDATE t SET name=?, age=? WHERE id=?.
				int index = i - keysBound + 1;
				if (dba.isPrimaryKey(i)) {
					index = valuesWritten + ++keysBound;
				}
				ps.setString(index, dba.getValue(i));
			}
			ps.execute();
		}
		finally {
			try {
				if (rs != null) {
					rs.close();
				}
				ps.close();
			}
			catch (Exception ex) {
				// ignore
			}
		}
    }

    
    /**
     * Removes where key0 = value0
     * @param 	table   name to delete from
     * @param 	whereKey0 the key to match (where foo="bar") (item to delete is 0).
     * @param 	whereValue0 the value to match (where foo="bar") (item to delete is 0).
     * @throws	SQLException if bind fails
     */
    public void delete(String table, String whereKey0, String whereValue0) 
    		throws SQLException
    {
    	delete(table, whereKey0, whereValue0, null, null);
    }
    
    /**
     * Removes where key0 = value0 and key1=value1
     * @param 	table   name to delete from
     * @param 	whereKey0 the key to match (where foo="bar") (item to delete is 0).
     * @param 	whereValue0 the value to match (where foo="bar") (item to delete is 0).
     * @param 	whereKey1 the key to match (where foo="bar") (item to delete is 0).
     * @param 	whereValue1 the value to match (where foo="bar") (item to delete is 0).
     * @throws	SQLException if bind fails
     */
    public void delete(String table, String whereKey0, String whereValue0, String whereKey1, String whereValue1) 
    		throws SQLException
    {
    	// Without a first key and value, nothing is deleted.
    	if (whereKey0 == null || whereValue0 == null) {
    		return;
    	}
    	
    	String s = "DELETE FROM " + table + " WHERE " + whereKey0 + "=?";
    	if (whereKey1 != null) {
    		s = s.concat(" AND " + whereKey1 + "=?"); 
    	}
    	PreparedStatement ps = conn.prepareStatement(s);
    	ps.setString(1, whereValue0);
    	// whereValue1 is ignored when whereKey1 is null.
    	if (whereKey1 != null) {
    		ps.setString(2, whereValue1);
    	}
    	ps.execute();
    	ps.close();
    }
    
    
    /**
     * Determines whether there is currently a transaction in process.
     *
     * @return A <code>boolean</code> indicating whether a transaction 
     * is in process.
     * @throws BrilevelException if the SQL command fails
     */
    public boolean inTransaction() throws BrilevelException {
       	try {
    		// Auto-commit off is the only marker of an open transaction. startTransaction clears
    		// it and endTransaction/tryRollback restore it.
    		return !conn.getAutoCommit();
    	}
    	catch(SQLException e) {
    		throw new BrilevelException("SQL inTransaction failed: ", e);
    	}
    }

    
    /**
     * Ends a transaction, implies a commit.
     * It is an error to end a transaction without having started
     * it.
     *
     * @throws BrilevelException Thrown if SQL issues.
     */
    public void endTransaction() throws BrilevelException {
    	try {
    		// Commit comes before auto-commit is turned back on, which ends the transaction.
    		conn.commit();
			conn.setAutoCommit(true);
    	}
		catch(Exception e) {
    		String message = "Transaction commit failed: " + e.getMessage();
			try {
	    		// On this path auto-commit is left as it was. The rollback error is added to the
	    		// message, and the commit failure stays the cause.
	    		conn.rollback();
			}
			catch(Exception ex) {
	    		message = message + " [Rollback failed: " + ex.getMessage() + "]"; 
			}
    		throw new BrilevelException(message, e);
    	}
    }
    
    
    /**
     * Rollback a transaction.
     * It is an error to rollback without having started
     * a transaction.
     *
     * @throws BrilevelException Thrown if SQL issues.
     */
    public void tryRollback() throws BrilevelException {
    	try {
    		conn.rollback();
			conn.setAutoCommit(true);
    	}
		catch(SQLException e) {
    		throw new BrilevelException("Transaction rollback failed: ", e);
    	}
    }
    
    /**
     * Rollback a transaction. In this case no exception is thrown. This method is intended to be used
     * in the finally clause.
     */
    public void rollback () {
    	try {
    		// Every exception is swallowed, so this can run in a finally block without replacing
    		// one already in flight.
    		tryRollback();
    	}
    	catch (Exception ex) {
    		
    	}
    }
    
    /**
     * Begins a transaction by turning off auto-commit.
     *
     * @throws BrilevelException Thrown if SQL issues.
     */
    public void startTransaction() throws BrilevelException {
    	try {
    		conn.setAutoCommit(false);
    	}
    	catch(Exception e) {
    		throw new BrilevelException("Transaction start failed: ", e);
    	}
   }

    /**
     * Returns the database user.
     *
     * @return The database user.
     */
    public String getDBUser() 
    {
        return theImpl.getDBUser();
    }


    /**
     * Returns the database password.
     *
     * @return The database password.
     */
    public String getDBPassword() 
    {
        return theImpl.getDBPassword();
    }


    /**
     * Returns the database type index.
     *
     * @return The database type index.
     */

    public int getDBType() {
    	return this.theImpl.getIndex();
    }
    
    public String getDuplicateErrorSubstring() {
    	return theImpl.getDuplicateErrorSubstring();
    }

    public String getUnicodePrefix() {
    	return theImpl.getUnicodePrefix();
    }

    // Returns the appropriate SQL Unicode prefix, if any, for the column at 'whichAttribute'.
    public String getUnicodePrefix(DBAttributes dba, int whichAttribute) {
		String unicode = "";
		if (dba.isUnicodePrefixRequired(whichAttribute)) {
			// If the attribute needs no prefix, the result is an empty string.
			unicode = getUnicodePrefix();
		}
    	return unicode;
	}

	public static String LOCK_FILE_NAME = ".modlock";
	private static FileLock lock = null;
	private static RandomAccessFile lockfile = null;
	private static Object setupLock = new Object();
	private static Object waitLock = new Object();
	
	private static void setupLockfile() {
		synchronized(setupLock) {
			try {
				if (lockfile == null) {
					// The name is relative to the working directory. If that path is a directory,
					// opening fails with FileNotFoundException, which the message below refers to.
					lockfile = new RandomAccessFile(LOCK_FILE_NAME, "rws");
					lockfile.getChannel();
				}
			}
			catch(FileNotFoundException e) {
				throw new BrilevelException("Please delete the " + LOCK_FILE_NAME + " directory from the LKM directory.", e);
			}
		}
	}
    
	/**
	 * Obtain a modification lock.
	 * @param id String used to identify the requester; written to the lockfile.
	 * @throws BrilevelException If an IOException or InterruptedException is thrown.
	 */
	public static void getModificationLock(String id) {
		// setupLockfile re-checks under setupLock, so only one file is opened.
		if (lockfile == null) {
			setupLockfile();
		}
		synchronized(waitLock) {
			id = id + ": " + new Date();
			try {
				// The loop re-tests after every wake-up, since wait() can return without a
				// release. A released FileLock reports invalid, and that is what lets the next
				// caller through.
				while (lock != null && lock.isValid()) {
					waitLock.wait();
				}
				// This blocks while another process holds the file lock. The in-process wait above
				// keeps this JVM from asking for an overlapping lock twice.
				lock = lockfile.getChannel().lock();
				// The id is written from offset 0 and the file is not truncated. Text from an
				// earlier, longer entry can remain after it.
				lockfile.seek(0);
				lockfile.write(id.getBytes());
			}
			catch(IOException e) {
				throw new BrilevelException("Fatal error writing lock.");
			}
			catch(InterruptedException e) {
				throw new BrilevelException("Fatal error waiting lock.");
			}
		}
	}
	
	/**
	 * Release a modification lock.
	 * @throws BrilevelException If no lock is held or an IOException is thrown while writing to the lockfile.
	 */
	public static void releaseModificationLock() {
		synchronized(waitLock) {
			// A lock already released stays referenced but invalid, so a second release also
			// throws here.
			if (lock == null || !lock.isValid()) {
				throw new BrilevelException("Trying to release unknown lock");
			}
			String release = ". released: " + new Date();
			try {
				// This writes at the position left after the id, giving "id: date. released:
				// date".
				lockfile.write(release.getBytes());
				lock.release();
				// notify wakes one waiter, so each release admits one requester.
				waitLock.notify();
			}
			catch(IOException e) {
				throw new BrilevelException("Error releasing lock.");
			}
		}
    }
	
	/**
	 * Returns the database specific sql statement which, when run with an executeQuery, 
	 * will return the last column value that was inserted by an autoincrement insert.
	 */    
	public static String getLastIncrementSQLStatement(String tablename) {
		// Configuration is read anew on each call.
		DatabaseImplementationDetails dbi = new DatabaseImplementationDetails();
		return dbi.getLastIncrementSQLStatement(tablename);
	}
	
	private boolean isValid(String s)
	{
		boolean result = true;
		
		if((s == null) || (s.equals("")))
		{
			result = false;
		}
		
		return(result);
	}

	DatabaseImplementationDetails theImpl;
    Connection conn;
    
    public static void main(String args[]) {
    	try {
    		// This opens both kinds of connection once and prints any failure.
    		new DatabaseManager();
    		DatabaseManager.createConnection();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
 


}
