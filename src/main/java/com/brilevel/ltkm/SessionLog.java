package com.brilevel.ltkm;

import com.brilevel.db.DatabaseManager;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A SessionLog object holds information about a logged activity such as
 * spooling or import.  It also supports forming a chain of related logs to hold entire
 * activity groups such as spooling and importing in one chain.
 *
 * NOTE: A log object is not expected to be passed between threads in different managers.
 */
public class SessionLog
{
    /**
     * Type codes go into the type column at start, and the RC_ codes go into the result column
     * through finish.
     */
    public static final short TYPE_SPOOL_CFGDB  = 1;
    public static final short TYPE_IMPORT_CFGDB = 2;
    public static final short RC_OK        = 0;
    public static final short RC_ERR_NETWORK = 1;
    public static final short RC_ERR_DATA  = 2;
    public static final short RC_ERR_UNKNOWN = 999;

    private Connection m_con; // connection used for logging
    private Logger     m_logger; // optional auditor
    /**
     * This is the row id read back after the insert. It stays 0 if init fails, and later updates
     * then match only a row with id 0.
     */
    private int        m_id; // this sessions id in the session_logtable

    /**
     * Logs the exception to the auditor, if there is one.
     */
    private void handleException (Exception e)
    {
        if (null != m_logger)
            m_logger.log (Level.WARNING, "Cannot log to database: ", e);
    }


    /**
     * Initialize the DB connection,
     * initialize session information
     */
    private void init (short type, Connection con, Logger logger)
    {
        // A connection passed in is shared, not owned. startNext hands this log's connection to
        // the new log, so close() on either log closes it for both.
        m_logger = logger;
        m_con    = con;
        Statement stmt = null;
        try
        {
            // If a connection source is not provided, create the connection to be used by this logging session.
            if (null == m_con)
                m_con = DatabaseManager.createConnection ();


            stmt = m_con.createStatement();
            SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
            // Start and finish times use this pattern, formatted in the JVM's default time zone.
            dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            // Start the session at this moment
            stmt.executeUpdate ("INSERT INTO session_logtable (start, state, type) VALUES ('"+
                                dateFormat.format (new Date (System.currentTimeMillis())) +"','started', "+type+")");

            // This reads the id generated by the insert above, on the same statement and therefore
            // the same connection.
            ResultSet rs = stmt.executeQuery(DatabaseManager.getLastIncrementSQLStatement ("session_logtable"));
            rs.next();
            m_id = rs.getInt(1);
        }
        catch (Exception e)
        {
            // Failures are only logged, never thrown, so a constructor always returns a log even
            // when no row was written.
            handleException (e);
        }
        finally
        {
            try
            {
                stmt.close ();
            }
            catch (Exception e)
            {
            }
        }
        
    }


    /**
     * Creates new session log and starts it in database.
     * This is useful when you're creating a top-level log.
     */
    public SessionLog (short type, Logger logger)
    {
        init (type, null, logger);
    }

    /**
     * Creates new session log using opened connection in database.
     * It reuses connection from previous session log.
     */
    public SessionLog (short type, Connection con, Logger logger)
    {
        init (type, con, logger);
    }

    /**
     * Set human readable reason of error.
     */
    public void setNote (String s)
    {
        try
        {
            PreparedStatement stmt = m_con.prepareStatement ("UPDATE session_logtable SET note=?"+
                                                             " WHERE id="+m_id);
            stmt.setString (1, s);
            stmt.executeUpdate ();

            stmt.close ();
        }
        catch (Exception e)
        {
            handleException (e);
        }
    }

    
    /**
     * Set groups to which this session belongs (e.g serial number of every
     * LAN key involved in session).
     */
    public void setGroup (String s)
    {
        try
        {
            PreparedStatement stmt = m_con.prepareStatement ("UPDATE session_logtable SET group_name=?"+
                                                             " WHERE id="+m_id);
            stmt.setString (1, s);
            stmt.executeUpdate ();

            stmt.close ();
        }
        catch (Exception e)
        {
            handleException (e);
        }
    }


    /**
     * Marks session as finished with return code.
     */
    public void finish (short result)
    {
        try
        {
            Statement stmt = m_con.createStatement();
            SimpleDateFormat dateFormat = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance();
            dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
            stmt.executeUpdate ("UPDATE session_logtable SET state='finished', finish='"+
                                dateFormat.format (new Date (System.currentTimeMillis())) +"',"+
                                "result="+result+
                                " WHERE id="+m_id);

            stmt.close ();
        }
        catch (Exception e)
        {
            handleException (e);
        }
    }

    
    /**
     * Starts new SessionLog object and links it to current one.
     */
    public SessionLog startNext (short type)
    {
        // The new log shares this log's connection. This row's next column is then pointed at the
        // new row, which forms the chain. If the new log failed to start, next is set to 0.
        SessionLog newLog = new SessionLog (type, m_con, m_logger);

        // Link the this and newLog
        try
        {
            Statement stmt = m_con.createStatement();
            stmt.executeUpdate ("UPDATE session_logtable SET next="+newLog.m_id+
                                " WHERE id="+m_id);

            stmt.close ();
        }
        catch (Exception e)
        {
            handleException (e);
        }

        return newLog;
    }

    /**
     * Closes DB connection. Note that this does not finish session or do anything
     * else. You must explicitly finish session with finish().
     */
    public void close ()
    {
        // This closes the connection shared by every log chained through startNext.
        if (null != m_con)
            try { m_con.close (); } catch (Exception ignore) {/*ignore*/}
    }

    public static void main (String[] args)
    {
        try
        {
            Logger logger = Logger.getLogger ("SessionLogTest");
            SessionLog sl1 = new SessionLog (TYPE_SPOOL_CFGDB, logger);
            sl1.finish (RC_OK);

            SessionLog sl2 = sl1.startNext (TYPE_IMPORT_CFGDB);
            sl2.finish (RC_ERR_NETWORK);
            sl2.close ();
        }
        catch (Exception e)
        {
            e.printStackTrace (System.err);
        }
    }
}
