/*
 * Integration tests of DatabaseManager against a live MySQL database. Before all tests, the
 * database user is dropped and LTKMDatabaseInitializer.main creates the user, the tables and their
 * seed rows again. The tests compare the tables and columns with the initializer's name arrays,
 * check the user's grants, and check how update and delete handle rows given as DBAttributes. All
 * tests share one database, so rows one test leaves behind are seen by the others.
 */
package com.brilevel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilevel.ltkm.LTKMDatabaseInitializer;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DatabaseManagerTest
{
    @BeforeAll
    static void createDatabase() throws Exception
    {
        // the user as on a new machine: the initializer creates it
        DatabaseImplementationDetails d = new DatabaseImplementationDetails();
        // Connects with the init account, which can drop users, so that the initializer has to
        // create the database user itself.
        DriverManager.getConnection(d.getInitUrl(), d.getInitUser(), d.getInitPassword()).createStatement()
            .executeUpdate("DROP USER IF EXISTS '" + d.getDBUser() + "'@'%'");
        LTKMDatabaseInitializer.main(new String[0]);
    }

    /**
     * Returns the first column of the first row, so the query must return at least one row.
     */
    private static int count(DatabaseManager dbm, String sql) throws Exception
    {
        Statement st = dbm.getConnection().createStatement();
        ResultSet rs = st.executeQuery(sql);
        rs.next();
        int n = rs.getInt(1);
        st.close();
        return n;
    }

    @Test
    void initializerCreatesAllTablesAndSeedRows() throws Exception
    {
        DatabaseManager dbm = new DatabaseManager();
        // The schema must hold exactly as many tables as the initializer names, no more and no
        // fewer.
        assertEquals(LTKMDatabaseInitializer.brilevelLTKMTableNames.length,
                count(dbm, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()"));
        assertEquals(2, count(dbm, "SELECT COUNT(*) FROM session_typetable"));
        assertEquals(3, count(dbm, "SELECT COUNT(*) FROM session_resulttable"));
        Statement st = dbm.getConnection().createStatement();
        for (int i = 0; i < LTKMDatabaseInitializer.brilevelLTKMTableNames.length; i++) {
            // Joins the column names in table order with commas, e.g. "a,b,c", to compare them
            // with the initializer's column list for the same index.
            ResultSet rs = st.executeQuery("SELECT GROUP_CONCAT(column_name ORDER BY ordinal_position) FROM information_schema.columns"
                + " WHERE table_schema = DATABASE() AND table_name = '" + LTKMDatabaseInitializer.brilevelLTKMTableNames[i] + "'");
            rs.next();
            assertEquals(String.join(",", LTKMDatabaseInitializer.brilevelLTKMColumnNames[i]), rs.getString(1));
        }
        // the user's rights: its own database only
        ResultSet rs = st.executeQuery("SHOW GRANTS");
        while (rs.next()) {
            String grant = rs.getString(1);
            // A grant on all databases is allowed only when it is USAGE; every other grant must
            // name a single database, and none may carry GRANT OPTION.
            assertTrue(grant.startsWith("GRANT USAGE ON *.*") || !grant.contains(" ON *.* "), grant);
            assertFalse(grant.contains("GRANT OPTION"), grant);
        }
        st.close();
    }

    @Test
    void insertUpdateDeleteThroughDBAttributes() throws Exception
    {
        DatabaseManager dbm = new DatabaseManager();
        // single-column table
        dbm.update("masterkeytable", true, false, new DBAttributes("mkid", "MK1"));
        // The same update twice with the same key value must still leave a single row.
        dbm.update("masterkeytable", true, false, new DBAttributes("mkid", "MK1"));
        assertEquals(1, count(dbm, "SELECT COUNT(*) FROM masterkeytable WHERE mkid='MK1'"));

        DBAttributes dba = new DBAttributes("cryptainerid", "C1");
        dba.addAttribute("attributeid", "7");
        dba.addAttribute("attributevalue", "first", false);
        dbm.update("cryptainerpropertiestable", true, true, dba);
        dba = new DBAttributes("cryptainerid", "C1");
        dba.addAttribute("attributeid", "7");
        dba.addAttribute("attributevalue", "second", false);
        // Same cryptainerid and attributeid with a new value: the counts below require the row to
        // be replaced, not added.
        dbm.update("cryptainerpropertiestable", true, true, dba);
        assertEquals(1, count(dbm, "SELECT COUNT(*) FROM cryptainerpropertiestable WHERE attributevalue='second'"));
        assertEquals(1, count(dbm, "SELECT COUNT(*) FROM cryptainerpropertiestable"));

        dbm.delete("masterkeytable", "mkid", "MK1");
        assertEquals(0, count(dbm, "SELECT COUNT(*) FROM masterkeytable"));
    }

    @Test
    void insertAndUpdateWithKeyColumnsAfterOtherColumns() throws Exception
    {
        DatabaseManager dbm = new DatabaseManager();
        // The row starts at version 1; both flag combinations of update below must end with this
        // one row at version 2.
        dbm.executeUpdate("INSERT INTO configdbcktable VALUES ('CDB1', 'DF1', 'CK1', 1, 0)");
        DBAttributes dba = new DBAttributes("configdbid", "CDB1");
        dba.addAttribute("version", "2", false);
        dba.addAttribute("dfid", "DF1");
        dba.addAttribute("ckid", "CK1");
        dbm.update("configdbcktable", true, false, dba);
        dbm.update("configdbcktable", false, true, dba);
        assertEquals(1, count(dbm, "SELECT COUNT(*) FROM configdbcktable WHERE configdbid='CDB1' AND version=2"));
    }
}
