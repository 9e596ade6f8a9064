/*
 * Supplies the database code with the JDBC driver class, connection URLs and credentials, plus a
 * few fixed MySQL/MariaDB dialect answers. The constructor loads the settings file once into
 * settings, and each getter looks its key up through get, so a system property wins over the file
 * and the file wins over the built-in default.
 */
package com.brilevel.db;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The database settings, read from conf/db.properties in the working
 * directory. A system property of the same name overrides a value.
 */

public class DatabaseImplementationDetails
{
    public static final String SETTINGS_FILE = "conf/db.properties";

    public DatabaseImplementationDetails()
    {
        // Any exception while opening or reading the file is caught, including a malformed file,
        // which leaves settings empty or partly filled; getters then fall back to their defaults.
        try
        {
            InputStream in = new FileInputStream(SETTINGS_FILE);
            try
            {
                settings.load(in);
            }
            finally
            {
                // Closing in finally releases the stream even when load throws; an exception from
                // close itself also ends up in the outer catch.
                in.close();
            }
        }
        catch (Exception e)
        {
            // no settings file: the defaults are used
        }
    }

    private String get(String name, String defaultValue)
    {
        // The lookup order is system property, then file, then default; for example, with url in
        // the file and -Durl set, the -D value is returned. The result is trimmed, so trailing
        // blanks in the file are dropped.
        return System.getProperty(name, settings.getProperty(name, defaultValue)).trim();
    }

    public String getDriver()
    {
        return get("driver", "org.mariadb.jdbc.Driver");
    }

    public String getDBUrl()
    {
        return get("url", "jdbc:mariadb://127.0.0.1:3306/brilevel");
    }

    public String getDBUser()
    {
        return get("user", "brilevel");
    }

    public String getDBPassword()
    {
        return get("password", "brilevel");
    }

    public String getInitUrl()
    {
        return get("initurl", "jdbc:mariadb://127.0.0.1:3306/");
    }

    public String getInitUser()
    {
        return get("inituser", "root");
    }

    public String getInitPassword()
    {
        return get("initpassword", "");
    }

    /**
     * Returns the index of the database in LTKMDatabaseInitializer's tables: 0 = MySQL (MariaDB).
     */
    public int getIndex()
    {
        return 0;
    }

    public String getDuplicateErrorSubstring()
    {
        return "Duplicate entry";
    }

    public String getUnicodePrefix()
    {
        return "";
    }

    /**
     * The table name is ignored, because LAST_INSERT_ID() returns the last auto-increment value of
     * the current connection; it must therefore run on the same connection as the insert.
     */
    public String getLastIncrementSQLStatement(String tablename)
    {
        return "SELECT LAST_INSERT_ID()";
    }

    private Properties settings = new Properties();
}
