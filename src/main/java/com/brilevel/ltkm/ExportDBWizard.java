package com.brilevel.ltkm;

import com.brilevel.db.DatabaseManager;
import com.brilevel.ui.BrilevelJFrame;

// PLACEHOLDER (issue 2): compiles and starts; its issue finishes it
public class ExportDBWizard extends BrilevelJFrame
{
    static boolean mExportLKMApplianceFile = false;
    LTKMUI theUI;

    ExportDBWizard(LTKMUI ui)
    {
        super(LTKMUI.TITLE_STRING);
        theUI = ui;
    }

    static void exportTable(DatabaseManager dbm, String table) { }
    void writeLKMApplianceFile(KeyCatalog kc, DatabaseManager dbm, String dir) { }
    void resetAllText() { }
}
