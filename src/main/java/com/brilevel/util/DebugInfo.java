/*
 * Dumps every JVM system property to standard output as "key : value" lines, either
 * unconditionally or through checkDumpProperties, which does so only when the system property
 * kDumpProperties equals true in any letter case.
 */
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
        // A missing property yields null and leaves the result false.
        String s = System.getProperty("kDumpProperties");
        if (s != null && s.equalsIgnoreCase("true"))
            result = true;
        return result;
    }

    public static void dumpProperties()
    {
        Properties props = System.getProperties();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            System.out.println(key + " : " + props.getProperty(key));
        }

    }

    public static void main(String args[])
    {
        dumpProperties();
    }
}
