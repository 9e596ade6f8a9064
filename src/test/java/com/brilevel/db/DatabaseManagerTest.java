package com.brilevel.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilevel.ltkm.LTKMDatabaseInitializer;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class DatabaseManagerTest
{
    @BeforeAll
    static void createDatabase()
    {
        LTKMDatabaseInitializer.main(new String[0]);
    }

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
        assertEquals(LTKMDatabaseInitializer.brilevelLTKMTableNames.length,
                count(dbm, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE()"));
        assertEquals(2, count(dbm, "SELECT COUNT(*) FROM session_typetable"));
        assertEquals(3, count(dbm, "SELECT COUNT(*) FROM session_resulttable"));
    }

    @Test
    void insertUpdateDeleteThroughDBAttributes() throws Exception
    {
        DatabaseManager dbm = new DatabaseManager();
        // single-column table
        dbm.update("masterkeytable", true, false, new DBAttributes("mkid", "MK1"));
        dbm.update("masterkeytable", true, false, new DBAttributes("mkid", "MK1"));
        assertEquals(1, count(dbm, "SELECT COUNT(*) FROM masterkeytable WHERE mkid='MK1'"));

        DBAttributes dba = new DBAttributes("cryptainerid", "C1");
        dba.addAttribute("attributeid", "7");
        dba.addAttribute("attributevalue", "first", false);
        dbm.update("cryptainerpropertiestable", true, true, dba);
        dba = new DBAttributes("cryptainerid", "C1");
        dba.addAttribute("attributeid", "7");
        dba.addAttribute("attributevalue", "second", false);
        dbm.update("cryptainerpropertiestable", true, true, dba);
        assertEquals(1, count(dbm, "SELECT COUNT(*) FROM cryptainerpropertiestable WHERE attributevalue='second'"));
        assertEquals(1, count(dbm, "SELECT COUNT(*) FROM cryptainerpropertiestable"));

        dbm.delete("masterkeytable", "mkid", "MK1");
        assertEquals(0, count(dbm, "SELECT COUNT(*) FROM masterkeytable"));
    }
}
