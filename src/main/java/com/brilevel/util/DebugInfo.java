package com.brilevel.util;

import java.util.Enumeration;
import java.util.Properties;

public class DebugInfo
{

    public DebugInfo()
    {
    }

    public static void checkDumpProperties()
    {
        if (isDumpProperties())
            dumpProperties();
    }

    public static boolean isDumpProperties()
    {
        boolean result = false;
        String s = System.getProperty("kDumpProperties");
        if (s != null && s.equalsIgnoreCase("true"))
            result = true;
        return result;
    }

    public static void dumpProperties()
    {
        Properties props = System.getProperties();
        String key;
        for (Enumeration e = props.propertyNames();
             e.hasMoreElements();
             System.out.println((new StringBuffer()).append(key).append(" : ").append(props.getProperty(key)).toString()))
            key = (String)e.nextElement();

    }

    public static void main(String args[])
    {
        dumpProperties();
    }
}
