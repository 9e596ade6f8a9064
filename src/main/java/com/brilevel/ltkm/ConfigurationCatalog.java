/*
 * Reads and writes named settings in configurationtable, one row per configname, falling back to
 * each Key's built-in default. get and set each begin with a SELECT on configname. getBasePort and
 * setBasePort wrap them for the network base port and convert to and from int.
 */
package com.brilevel.ltkm;

import com.brilevel.db.DBAttributes;
import com.brilevel.db.DatabaseManager;

import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Provides methods to add, update and query the 'configurationtable'
 * portion of the database.
 */
public class ConfigurationCatalog
{
  /**
   * A setting name plus the default returned when no row exists or no database is attached; the
   * private constructor limits keys to the constants below.
   */
  public static class Key {
    public String key;
    public String defval;

    public static final Key NET_BASE_PORT       = new Key("NET_BASE_PORT", "15362");
    public static final Key NET_AKEP2_SECRET    = new Key("NET_AKEP2_SECRET", "");
    public static final Key NET_USE_SSL         = new Key("NET_USE_SSL", "0");
    public static final Key NET_USE_PLAINSOCKET = new Key("NET_USE_PLAINSOCKET", "1");

    private Key(String k, String v)
    {
      key = k;
      defval = v;
    }
  }

  public ConfigurationCatalog(DatabaseManager db, Auditor l)
  {
    m_db = db;
    m_logger = l;
  }

  public String get(Key k)
  {
    // With no database attached, every lookup yields the default value.
    if (null == m_db)
      return k.defval;

    String ret = null;

    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = m_db.executeQuery("SELECT configvalue from configurationtable WHERE configname='" + k.key + "'");
      rs = stmt.getResultSet();

      // getRow stays 0 when next finds no row, which selects the default; any failure instead
      // prints the trace and leaves ret null.
      rs.beforeFirst();
      rs.next();
      if (rs.getRow() == 0)
        ret = k.defval;
      else
        ret = rs.getString(1);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        rs.close();
        stmt.close();
      }
      catch (Exception f) {
      }
    }

    return ret;
  }


  public boolean set(Key k, String newVal)
  {
    boolean ret = false;

    boolean insert = false;

    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = m_db.executeQuery("SELECT configvalue from configurationtable WHERE configname='" + k.key + "'");
      rs = stmt.getResultSet();

      rs.beforeFirst();
      rs.next();
      if (rs.getRow() == 0)
        insert = true;
      else
        insert = false;
    }
    catch (Exception e) {
      // A failed lookup is treated as a missing row.
      insert = true;
    }
    finally {
      try {
        rs.close();
        stmt.close();
      }
      catch (Exception f) {
      }
    }

    try {
      DBAttributes dba = new DBAttributes("configname", k.key);
      dba.addAttribute("configvalue", newVal, false);

      // Writes the configname and configvalue attributes; ret becomes true only if update returns
      // without throwing.
      m_db.update("configurationtable", true, true, dba);

      ret = true;
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return ret;
  }


  public int getBasePort()
  {
    String v = get(Key.NET_BASE_PORT);
    // A null from get, meaning the lookup failed, falls back to 15362; a stored non-numeric value
    // makes parseInt throw NumberFormatException to the caller.
    if (null == v)
      return Integer.parseInt(Key.NET_BASE_PORT.defval);
    else
      return Integer.parseInt(v);
  }

  public boolean setBasePort(int port)
  {
    return set(Key.NET_BASE_PORT, Integer.toString(port));
  }


  static public void main(String[] args)
  {
  }


  private DatabaseManager m_db = null;
  private Auditor m_logger = null;
}
