package com.brilevel.ltkm.xml;

import com.brilevel.ltkm.ConfigDBCatalog;
import com.brilevel.ltkm.KeyCatalog;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class LKMDBBackup_InsertXMLProcess implements Runnable
{
    public static int mProcesses = 0;
    public LKMDBBackup_InsertXMLProcess(String request, KeyCatalog kc, ConfigDBCatalog cdbc) { }
    public void run() { }
}
