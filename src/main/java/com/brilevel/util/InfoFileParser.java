/*
 * Pulls a product name and a system version out of a small text file by searching for two fixed
 * "name => value" tokens, with hard-coded defaults when the file is absent or empty.
 */
package com.brilevel.util;

import com.brilevel.error.BrilevelException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class InfoFileParser
{
    private String theProductName;
    private String theSysVersion;

    public InfoFileParser(String filename)
    {
        this(new File(filename)); 
    }

    public InfoFileParser(File f)
    {
        if(!f.exists() || (f.length() == 0)){
            theProductName = new String("E510");
            theSysVersion = new String("1.5");
            return;
        }

        // Only one read of up to MAX_INFO_FILE_LEN chars is made, so tokens past that point are
        // not found.
        char inBytes[] = new char[MAX_INFO_FILE_LEN];
        int len = 0;
        try
        {
            BufferedReader theBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
            len = theBufferedReader.read(inBytes, 0, MAX_INFO_FILE_LEN);
        }
        catch(Exception e)
        {
            new BrilevelException(e);
            // On a read failure both fields stay null.
            return;
        }

        // Math.max guards against the -1 a read returns at end of stream; the appended newline
        // lets a value on the last line find its terminator, so "dcrSysVersion.0 => 2.1" at the
        // end yields "2.1".
        String str = new String(inBytes, 0, Math.max(len, 0)) + "\n";
        String prodToken = new String("dcrSysProductName.0 => ");
        String sysToken = new String("dcrSysVersion.0 => ");
        // A token that is absent leaves its field null.
        if(str.indexOf(prodToken) >= 0)
            theProductName = str.substring(str.indexOf(prodToken) + prodToken.length(), str.indexOf("\n", str.indexOf(prodToken) + prodToken.length() + 1));
        if(str.indexOf(sysToken) >= 0)
            theSysVersion = str.substring(str.indexOf(sysToken) + sysToken.length(), str.indexOf("\n", str.indexOf(sysToken) + sysToken.length() + 1));
    }

    public String getProductName()
    {
        return theProductName;
    }

    public String getSysVersion()
    {
        return theSysVersion;
    }

    public static void main(String args[])
    {
        InfoFileParser test = new InfoFileParser("configdb.info");
        System.out.println(test.getProductName() + "aaaa      aaaa" + test.getSysVersion() + "aaaaa");
    }

    /**
     * Public and mutable, so a changed value affects parses made afterwards.
     */
    public static int MAX_INFO_FILE_LEN = 400;
}
