/*
 * Maps rows of the dataforttable, configdbbackuptable, configdbtable and clusterinfotable tables
 * to DataFort and ConfigDBBackup objects, and writes new or changed rows back. Each call asks the
 * parent system for its DatabaseManager. Most readers build one SQL string with quoted,
 * quote-doubled values and run it. They then count rows by jumping to the last row and walk the
 * result set from the start. Writers either send raw INSERT or UPDATE text or fill a DBAttributes
 * set and hand it to the manager's update. Most methods turn failures into BrilevelException, and
 * key byte arrays are stored as strings via KeyCatalog and decoded again on read.
 */
package com.brilevel.ltkm;

import com.brilevel.db.DBAttributes;
import com.brilevel.db.DatabaseManager;
import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.ConfigDBBackup;
import com.brilevel.ltkm.unitobjects.DataFort;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The ConfigDBCatalog mediates access to DataForts, their configDBs and ConfigDBBackups.
 */
public class ConfigDBCatalog {

    /* create a new catalog instance and attach it to the given DMS */
    public ConfigDBCatalog(LTKMSystem parent) {
        // The parent is kept for the catalog's lifetime and is asked for its DatabaseManager on
        // each call, so the manager itself is not held in a field here.
        this.parent = parent;
    }

    /* doubles single quotes so a value can be embedded in an SQL string literal */
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien, which the database reads back as O'Brien inside the
        // surrounding quotes; a null value is passed through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Retrieve a DataFort given its unique ID.
     *
     * @param dfid The unique ID of the target DataFort.
     * @return The called-for DataFort object or null if it isn't in the catalog.
     */
    public DataFort getDataFortGivenID(String dfid) throws BrilevelException{
    	Statement stmt = null;
        ResultSet rs = null;
        DataFort df=null;
    	try {
        	DatabaseManager dbm = parent.getDBManager();
            // The ID is quote-doubled and embedded as a string literal; several rows could match,
            // but only the first one is turned into a DataFort.
            stmt = dbm.executeQuery("SELECT * from dataforttable WHERE dfid = '"+escapeSql(dfid)+"'");
            rs = stmt.getResultSet();
            // Moving before the first row and then calling next positions on the first match; when
            // next returns false no row matched and null is returned, while the finally block
            // still runs.
            rs.beforeFirst();
            if (!rs.next())
            	return null;
            // Columns are read by position 1 to 7, so the constructor arguments follow the table's
            // column order; getAllDataForts reads the same positions.
            df = new DataFort (rs.getString(1),rs.getInt(2),rs.getString(3),
            		rs.getString(4),rs.getString(5),
            		rs.getInt(6), rs.getString(7));
        }
        catch (BrilevelException de) {
            // A BrilevelException from the manager is rethrown as is, so it is not wrapped a
            // second time by the generic handler below.
            throw de;
        }
        catch(Exception ex) {
        	// Any other failure, such as an SQLException from a bad column index, is wrapped with
        	// a short message and kept as the cause.
        	throw new BrilevelException ("SQL Error single df.", ex);
        }
        finally {
            // Close failures are ignored so that they do not replace the returned value or an
            // exception already propagating.
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
        return df;
    }

    /**
     * Determine if a ConfigDB is in the catalog (as a backup)
     *
     * @param configdbid The configdbid to check on
     * @return true if the catalog contains a ConfigDBBackup for the specified ConfigDB id. false if not.
     */
    public boolean isConfigDBIDKnown(String configdbid) throws BrilevelException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm = parent.getDBManager();
            stmt = dbm.executeQuery("SELECT * from configdbbackuptable WHERE configdbid = '"+escapeSql(configdbid)+"'");
            rs = stmt.getResultSet();
            // Jumping to the last row makes getRow return the row count: with two matching backups
            // it returns 2, and with none there is no current row, so it returns 0. This relies on
            // the manager returning a scrollable result set.
            rs.last();
            if (rs.getRow()!=0)
            	return true;
            else
            	return false;
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException("SQL Error single cdb query.", ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
    }

    /**
     * Determine if a DataFort ID is in this catalog.
     *
     * @param dfid DataFort ID to query on
     * @return TRUE if this catalog knows about a DataFort with the given ID. False if not.
     */
    public boolean isDFIDKnown(String dfid) throws BrilevelException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm = parent.getDBManager();
            stmt = dbm.executeQuery("SELECT * from dataforttable WHERE dfid = '"+escapeSql(dfid)+"'");
            rs = stmt.getResultSet();
            // Same count-by-last-row test as isConfigDBIDKnown, applied to dataforttable; any
            // number of matches above zero yields true.
            rs.last();
            if (rs.getRow()!=0)
            	return true;
            else
            	return false;
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException("SQL Error single df query.", ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
    }

    /* find the specified ConfigDB Backup */
    public ConfigDBBackup getConfigDBBackupGivenID(String cdbid) throws BrilevelException {
		ConfigDBBackup ret;
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm = parent.getDBManager();
            // The LEFT JOIN keeps the backup row even when configdbtable has no entry for it, in
            // which case primarydbid is null; that column comes after the backup table's own
            // columns and is read as index 8.
            stmt = dbm.executeQuery("SELECT configdbbackuptable.*, primarydbid from configdbbackuptable LEFT JOIN configdbtable USING (configdbid) WHERE configdbid = '"+escapeSql(cdbid)+"'");
            rs = stmt.getResultSet();
            rs.beforeFirst();
            // The result of next is not checked; with no matching row the following getString
            // throws, and the call ends in a BrilevelException.
            rs.next();
            String s = rs.getString(1);
            // Columns 5 to 7 hold key strings that KeyCatalog.stringToByteArray turns back into
            // byte arrays, the reverse of the stringify calls in insertConfigDBBackupInfo;
            // primarydbid from column 8 is passed fifth.
            ret = new ConfigDBBackup(s,rs.getString(2),rs.getLong(3),rs.getString(4),
            		rs.getString(8),KeyCatalog.stringToByteArray(rs.getString(5)),
            		KeyCatalog.stringToByteArray(rs.getString(6)),
            		KeyCatalog.stringToByteArray(rs.getString(7)));
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException ("SQL Error single cdb.", ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
        return ret;
    }

    /* the the original ConfigDB id for the given ConfigDB id */
    public long getOriginalConfigDBIDGivenID(long cdbid) {
        return 0L;
    }

    /* get a full list of all dataforts in this catalog */
    public DataFort[] getAllDataForts() throws BrilevelException {
        DataFort[] ret = null;
        int index = 0;
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm = parent.getDBManager();
            // Rows come back sorted by type in descending order and, within one type, by name
            // alphabetically, and the array keeps that order.
            stmt = dbm.executeQuery("SELECT * from dataforttable ORDER BY type DESC, dfname ASC");
            rs = stmt.getResultSet();
            rs.last();
            // The array is sized to the row count found at the last row, so an empty table yields
            // a zero-length array, not null.
            ret = new DataFort[rs.getRow()];
            // The cursor must be rewound before the loop, because right after last the next call
            // would find no further rows.
            rs.beforeFirst();
            while (rs.next()) {
            	ret[index] = new DataFort (rs.getString(1),rs.getInt(2),rs.getString(3),
                		rs.getString(4),rs.getString(5),
                		rs.getInt(6), rs.getString(7));
            	index++;
            }
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException ("SQL Error all dfs.", ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
        return ret;
    }

    /* get a full list of all ConfigDB backups in this catalog */
    public ConfigDBBackup[] getAllConfigDBBackups() throws BrilevelException {
        ConfigDBBackup[] ret = null;
        int index = 0;
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm = parent.getDBManager();
            stmt = dbm.executeQuery("SELECT * from configdbbackuptable");
            rs = stmt.getResultSet();
            rs.last();
            ret = new ConfigDBBackup[rs.getRow()];
            rs.beforeFirst();
            while (rs.next()) {
            	String t = rs.getString(1);
            	// For every backup a second query on the same manager fetches its configdbtable
            	// row, so N backups cost N plus one queries, with the outer result set still open.
            	Statement stmt2 = dbm.executeQuery("SELECT * from configdbtable where configdbid = '"+escapeSql(t)+"'");
            	ResultSet rs2 = stmt2.getResultSet();
            	// Only the first configdbtable row is used; if there is none, reading column 2
            	// throws and the whole listing ends in a BrilevelException.
            	rs2.next();
            	// Column 2 of configdbtable is passed fifth, the position where
            	// getConfigDBBackupGivenID passes primarydbid.
            	ret[index] = new ConfigDBBackup(t,rs.getString(2),
            			rs.getLong(3),rs.getString(4),
            			rs2.getString(2),KeyCatalog.stringToByteArray(rs.getString(5)),
            			KeyCatalog.stringToByteArray(rs.getString(6)),KeyCatalog.stringToByteArray(rs.getString(7)));

            	index++;
            	rs2.close();
            	stmt2.close();
            }
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException ("SQL Error all cdbs.", ex);
        }
        finally {
        	try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
        return ret;
    }

    /* get all ConfigDB backups in this catalog that belong to dfid */
    public ConfigDBBackup[] getConfigDBBackupsGivenDataFortID(String dfid) throws BrilevelException {
        ConfigDBBackup[] ret = null;
        int index = 0;
        long maxtime = 0;
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm = parent.getDBManager();
            // Same per-backup lookup as getAllConfigDBBackups, limited to backups whose dfid
            // matches; an unknown dfid gives a zero-length array.
            stmt = dbm.executeQuery("SELECT * from configdbbackuptable where dfid = '"+escapeSql(dfid)+"'");
            rs = stmt.getResultSet();
            rs.last();
            ret = new ConfigDBBackup[rs.getRow()];
            rs.beforeFirst();
            while (rs.next()) {
            	String t = rs.getString(1);
            	Statement stmt2 = dbm.executeQuery("SELECT * from configdbtable where configdbid = '"+escapeSql(t)+"'");
            	ResultSet rs2 = stmt2.getResultSet();
            	rs2.next();
            	ret[index] = new ConfigDBBackup(t,rs.getString(2),
            			rs.getLong(3),rs.getString(4),
            			rs2.getString(2),KeyCatalog.stringToByteArray(rs.getString(5)),
            			KeyCatalog.stringToByteArray(rs.getString(6)),KeyCatalog.stringToByteArray(rs.getString(7)));
            	index++;
            	rs2.close();
            	stmt2.close();
            }
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException ("SQL Error specific cdbs. ", ex);
        }
        finally {
        	try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
       }
        return ret;
    }

    /* most recent one */
    public ConfigDBBackup getLatestConfigDBBackupGivenDataFortID(String dfid) throws BrilevelException{
        ConfigDBBackup[] ret = null;
        int index = 0;
        long maxtime = 0;
        ConfigDBBackup retBackup = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            DatabaseManager dbm = parent.getDBManager();
            // Builds the same array as getConfigDBBackupsGivenDataFortID before choosing one entry
            // from it.
            stmt = dbm.executeQuery("SELECT * from configdbbackuptable where dfid = '"+escapeSql(dfid)+"'");
            rs = stmt.getResultSet();
            rs.last();
            ret = new ConfigDBBackup[rs.getRow()];
            rs.beforeFirst();
            while (rs.next()) {
              	String t = rs.getString(1);
            	Statement stmt2 = dbm.executeQuery("SELECT * from configdbtable where configdbid = '"+escapeSql(t)+"'");
            	ResultSet rs2 = stmt2.getResultSet();
            	rs2.next();
            	ret[index] = new ConfigDBBackup(t,rs.getString(2),
            			rs.getLong(3),rs.getString(4),
            			rs2.getString(2),KeyCatalog.stringToByteArray(rs.getString(5)),
            			KeyCatalog.stringToByteArray(rs.getString(6)),KeyCatalog.stringToByteArray(rs.getString(7)));

                index++;
                rs2.close();
                stmt2.close();
            }
            // Keeps the backup with the largest time. The test is strictly greater, so on ties the
            // earliest row wins: times 5, 9, 9 pick the first 9. Because maxtime starts at 0, a
            // backup with time 0 or below is never picked, and with no backups null is returned.
            for (int i=0;i<index;i++) {
                if (ret[i].getTime()>maxtime) {
                    retBackup = ret[i];
                    maxtime = retBackup.getTime();
                }
            }
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException ("SQL Error specific cdbs. ", ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
        return retBackup;
    }

    /**
     * Marks one DataFort as inactive; an unknown dfid makes the UPDATE match no row.
     */
    public void setDataFortInactive(String dfid) throws BrilevelException{
        try {
        	DatabaseManager dbm = parent.getDBManager();
            // The status constant is written as a bare integer literal, so the column holds
            // DataFort's numeric code.
            dbm.executeUpdate("UPDATE dataforttable SET status="+Integer.toString(DataFort.DATAFORT_INACTIVE)+" WHERE dfid='"+escapeSql(dfid)+"'");
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch (Exception ex) {
        	throw new BrilevelException ("setinactive",ex);
        }
    }

    /**
     * Counterpart of setDataFortInactive, writing DataFort.DATAFORT_ACTIVE to the status column of
     * the matching row.
     */
    public void setDataFortActive(String dfid) throws BrilevelException{
        try {
        	DatabaseManager dbm = parent.getDBManager();
            dbm.executeUpdate("UPDATE dataforttable SET status="+Integer.toString(DataFort.DATAFORT_ACTIVE)+" WHERE dfid='"+escapeSql(dfid)+"'");
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch (Exception ex) {
        	throw new BrilevelException ("setactive",ex);
        }
    }

    /**
     * Fills a DBAttributes set keyed on dfid with the six other columns, with integers converted
     * to strings, and hands it to the manager's update with both flags true. Every exception,
     * BrilevelException included, is wrapped in a new BrilevelException.
     */
    public void insertDataFortInfo(String dfid, int type, String dfname, String hostname, String description, int status, String productname) throws BrilevelException{
        try {
        	    DBAttributes dba = new DBAttributes(kDFID,dfid);
        	    dba.addAttribute(kType,Integer.toString(type),false);
        	    dba.addAttribute(kDFName,dfname,false);
        	    dba.addAttribute(kHostname,hostname,false);
        	    dba.addAttribute(kDescription,description,false);
        	    dba.addAttribute(kStatus,Integer.toString(status),false);
        	    dba.addAttribute(kProductname,productname,false);
        	    parent.getDBManager().update(kDataFortTable,true,true,dba);
        }
        catch (Exception ex) {
        	throw new BrilevelException ("insertDataFortInfo",ex);
        }
    }
   
    /**
     * Table and column names shared by the DBAttributes-based writers, so insertDataFortInfo and
     * the method below write identical column sets.
     */
    private final String kDataFortTable="dataforttable";
    private final String kType="type";
    private final String kDFName="dfname";
    private final String kDFID="dfid";
    private final String kHostname="hostname";
    private final String kProductname="productname";
    private final String kDescription="description";
    private final String kStatus="status";
    /**
     * Owning system, the source of the DatabaseManager for every query and update.
     */
    private LTKMSystem parent;

    
    
    /**
     * Builds the same attribute set as insertDataFortInfo and calls update with both flags true.
     * Failures are printed rather than rethrown, so the method returns normally either way.
     */
    public void insertAndUpdateDataFortInfoBetterButBrokenOnSQLServer(String dfid, int type, String dfname, String hostname, String description, int status, String productname)
        throws BrilevelException{
        try {
            DatabaseManager dm = parent.getDBManager();

            DBAttributes dba = new DBAttributes(kDFID,dfid);
            dba.addAttribute(kType,Integer.toString(type),false);
            dba.addAttribute(kDFName,dfname,false);
            dba.addAttribute(kHostname,hostname,false);
            dba.addAttribute(kDescription,description,false);
            dba.addAttribute(kStatus,Integer.toString(status),false);
            dba.addAttribute(kProductname,productname,false);

            dm.update(kDataFortTable,true,true,dba);
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        	System.out.println(ex.getMessage());
        }
    }
    
    /* inserts a new DataFort row, or updates the non-empty fields of an existing one */
    public void insertAndUpdateDataFortInfo(String dfid, int type, String dfname, String hostname, String description, int status, String productname) throws BrilevelException{
        Statement stmt = null;
        ResultSet rs = null;
    	try {
    		// Existence is tested first with a query on dfid, which decides between one full
    		// INSERT and field-by-field UPDATEs.
    		stmt = parent.getDBManager().executeQuery("SELECT dfid FROM dataforttable WHERE dfid='"+escapeSql(dfid)+"'");
            rs = stmt.getResultSet();
            rs.last();
            if (0==rs.getRow()) {
            	// VALUES are positional, so the seven values must follow the table's column order;
            	// here they are dfid, type, dfname, hostname, description, status, productname.
            	parent.getDBManager().executeUpdate("INSERT INTO dataforttable VALUES "+
            			"('"+escapeSql(dfid)+"',"+Integer.toString(type)+",'"+escapeSql(dfname)+"' ,'"+escapeSql(hostname)+
            			"','"+escapeSql(description)+"',"+Integer.toString(status)+",'"+escapeSql(productname)+"')");
            }
            else  {
            	// On an existing row only fields that carry a value are overwritten: type 0 and
            	// null or empty strings leave the stored column alone, and status is not changed
            	// here. Example: type 0, dfname east and all other strings empty issue a single
            	// UPDATE of dfname. Each field gets its own UPDATE statement.
            	if (type!=0) parent.getDBManager().
            	executeUpdate("UPDATE dataforttable SET type ="+Integer.toString(type)+" WHERE dfid='"+escapeSql(dfid)+"'");
            	if (dfname != null && !dfname.equals("")) parent.getDBManager().
            	executeUpdate("UPDATE dataforttable SET dfname='"+escapeSql(dfname)+"' WHERE dfid='"+escapeSql(dfid)+"'");
            	if (hostname !=null && !hostname.equals("")) parent.getDBManager().
            	executeUpdate("UPDATE dataforttable SET hostname='"+escapeSql(hostname)+"' WHERE dfid='"+escapeSql(dfid)+"'");
            	if (productname !=null && !productname.equals("")) parent.getDBManager().
            	executeUpdate("UPDATE dataforttable SET productname='"+escapeSql(productname)+"' WHERE dfid='"+escapeSql(dfid)+"'");
            	if (description!=null && !description.equals("")) parent.getDBManager().
            	executeUpdate("UPDATE dataforttable SET description='"+escapeSql(description)+"' WHERE dfid='"+escapeSql(dfid)+"'");
            }
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch (Exception ex) {
        	throw new BrilevelException ("dfinfo insert",ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
        
    }

    /**
     * Adds a dfid and memberdfid pair only when that exact pair is not already stored, so repeated
     * calls do not add duplicates. Every failure, a BrilevelException included, is wrapped again.
     */
    public void insertClusterInfo(String dfid, String memberdfid) throws BrilevelException{
        Statement stmt = null;
        ResultSet rs = null;
        try {
    		stmt = parent.getDBManager().executeQuery("SELECT dfid FROM clusterinfotable WHERE dfid='"+escapeSql(dfid)+"' AND memberdfid='"+escapeSql(memberdfid)+"'");
            rs = stmt.getResultSet();
            rs.last();
            if (0==rs.getRow()) {
            	DBAttributes dba = new DBAttributes("dfid",dfid);
            	dba.addAttribute("memberdfid",memberdfid);
            	parent.getDBManager().update("clusterinfotable",true,false,dba);
            }
        }
        catch (Exception ex) {
        	throw new BrilevelException ("insertClusterInfo",ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }

    }

    /**
     * Retrieve a list of the names of all known members of a cluster know by the given dfid
     *
     * @param dfid ID of cluster to get members from
     * @return String array of all known cluster members
     */
    public String[] getClusterMemberIDsGivenDFID(String dfid) throws BrilevelException {
        // Collects column 2 of each matching clusterinfotable row in result order; an unknown dfid
        // gives a zero-length array.
        ArrayList temp = new ArrayList();
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	int index = 0;
        	DatabaseManager dbm = parent.getDBManager();
            stmt = dbm.executeQuery("SELECT * from clusterinfotable where dfid = '"+escapeSql(dfid)+"'");
            rs = stmt.getResultSet();
            rs.beforeFirst();
            while (rs.next()) {
                temp.add(index,rs.getString(2));
                index++;
            }
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException ("getcluster",ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
        String[] retarray = {};
        // Passing a zero-length String array lets toArray allocate a String array of the right
        // size, so the cast to String[] holds.
        retarray = (String [])temp.toArray(retarray);
        return retarray;
    }

    /**
     * Determine if a dfid is a cluster member. That is, determine if it belongs to any clusters.
     *
     * @param dfid DataFort ID to query on
     * @return TRUE if this DataFort is a member of any stored clusters. FALSE if not.
     */
    public boolean isClusterMember(String dfid) throws BrilevelException{
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm = parent.getDBManager();
            stmt = dbm.executeQuery("SELECT * from clusterinfotable where dfid = '"+escapeSql(dfid)+"'");
            rs = stmt.getResultSet();
            rs.last();
            if (rs.getRow()!=0)
            	return true;
            else
            	return false;
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException("getcluster",ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }        
    }

    /**
     * Determine if this catalog knows about any members of a cluster.
     *
     * @param dfid ID of some member of a cluster
     * @return TRUE if the catalog knows of any other members of the cluster. 
     */
    public boolean areAnyClusterMembersKnown(String dfid) throws BrilevelException {
        DataFort temp;
        // Loads the stored member IDs first; with none, false is returned without further queries.
        String[] clusternames = getClusterMemberIDsGivenDFID(dfid);
        if (clusternames.length==0) return false;
        for (int i=0;i<clusternames.length;i++) {            
            // Each member costs one getDataFortGivenID lookup, and the loop stops at the first
            // member that has a dataforttable row; a member listed in clusterinfotable but with no
            // DataFort row does not count.
            if (null!=(temp = getDataFortGivenID(clusternames[i])))
                return true;            
        }
        return false;
    }

    /**
     * Determine whether two DataForts belong to the same cluster
     *
     * @param dfid1 DataFort ID to query on
     * @param dfid2 DataFort to compare to
     * @return TRUE if dfid1 AND dfid2 belong to at least one common cluster
     */
    public boolean areInTheSameCluster(String dfid1, String dfid2) throws BrilevelException{
        Statement stmt = null;
        ResultSet rs = null;
        try {
        	DatabaseManager dbm= parent.getDBManager();
            // Only the direction dfid1 as dfid and dfid2 as memberdfid is checked, so swapping the
            // arguments can give a different answer when the pair was stored one way only.
            stmt = dbm.executeQuery("SELECT * from clusterinfotable where dfid = '"+escapeSql(dfid1)+"' AND memberdfid='"+escapeSql(dfid2)+"'");
            rs = stmt.getResultSet();
            rs.last();
            if (rs.getRow()!=0)
            	return true;
            else
            	return false;
        }
        catch (BrilevelException de) {
            throw de;
        }
        catch(Exception ex) {
        	throw new BrilevelException("getclustermem",ex);
        }
        finally {
            try {
            	rs.close();
                stmt.close();
            } catch (Exception ex) {
                /* ok */
            }
        }
    }

    /**
     * Writes one backup row, with key byte arrays turned into strings by KeyCatalog.stringify,
     * which the getters undo with KeyCatalog.stringToByteArray. The time is stored as its decimal
     * string, for example 1500 as 1500. It is read back with getLong, and that value is what
     * getLatestConfigDBBackupGivenDataFortID compares.
     */
    public void insertConfigDBBackupInfo(String configdbid,String dfid,long time,String copy,
        byte vaultkey[],byte vaultr1r2[],byte signingkey[]) 
        throws BrilevelException{
    	try {
    		DBAttributes dba = new DBAttributes("configdbid",configdbid);
    		dba.addAttribute("dfid",dfid);
    		dba.addAttribute("time",Long.toString(time));
    		dba.addAttribute("copylocation",copy,false);
    		dba.addAttribute("vaultkey",KeyCatalog.stringify(vaultkey),false);
    		dba.addAttribute("vaultr1r2",KeyCatalog.stringify(vaultr1r2),false);
    		dba.addAttribute("signingkey",KeyCatalog.stringify(signingkey),false);
    		parent.getDBManager().update("configdbbackuptable",true,false,dba);
    	} 
    	catch (Exception ex) {
            throw new BrilevelException("insertConfigDBBackupInfo",ex);
        }
    }

    /**
     * Stores the primarydbid for a configdbid; the join in getConfigDBBackupGivenID and the
     * per-backup lookups in the listing methods read this row back.
     */
    public void insertConfigDBInfo(String configdbid,String primarydbid) throws BrilevelException{
        try {
        	DBAttributes dba = new DBAttributes("configdbid",configdbid);
        	dba.addAttribute("primarydbid",primarydbid,false);
        	parent.getDBManager().update("configdbtable",true,true,dba);
        }
        catch (Exception ex) {
        	throw new BrilevelException("insertConfigDBInfo",ex);
        }
    }
    
	/**
	 * Exposes the owning system, so callers can reach the same DatabaseManager this catalog uses.
	 */
	public LTKMSystem getParent() {
		return parent;
	}



	/**
	 * Relative path written with backslash separators, so it is taken relative to the process
	 * working directory.
	 */
	protected String CDB_STORAGE_PREFIX = new String(".\\configdbstore\\");

}
