package com.brilevel.db;

import java.util.ArrayList;

/**
 * The columns of one table row, in the table's column order, as handed to
 * <code>DatabaseManager.update</code>. Primary key columns come first.
 */

public class DBAttributes
{
    /**
     * Starts the row with its first primary key column.
     */
    public DBAttributes(String primaryKey, String value)
    {
        addAttribute(primaryKey, value);
    }

    /**
     * Adds a primary key column.
     */
    public void addAttribute(String key, String value)
    {
        addAttribute(key, value, true);
    }

    public void addAttribute(String key, String value, boolean isPrimaryKey)
    {
        addAttribute(key, value, isPrimaryKey, false);
    }

    public void addAttribute(String key, String value, boolean isPrimaryKey, boolean unicodePrefixRequired)
    {
        keys.add(key);
        values.add(value);
        primaryKeys.add(isPrimaryKey);
        unicodePrefixes.add(unicodePrefixRequired);
    }

    public String getKey(int i)
    {
        return keys.get(i);
    }

    public String getValue(int i)
    {
        return values.get(i);
    }

    public boolean isPrimaryKey(int i)
    {
        return primaryKeys.get(i);
    }

    public boolean isUnicodePrefixRequired(int i)
    {
        return unicodePrefixes.get(i);
    }

    public int size()
    {
        return keys.size();
    }

    private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<String> values = new ArrayList<String>();
    private ArrayList<Boolean> primaryKeys = new ArrayList<Boolean>();
    private ArrayList<Boolean> unicodePrefixes = new ArrayList<Boolean>();
}
