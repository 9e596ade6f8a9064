package com.brilevel.ltkm.ui;

import com.brilevel.ltkm.LTKMSystem;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A File Filter for a given extension.
 * Accepts files ending with that extension. If the File is a directory, return true
 */

public class LTKMFileFilter extends FileFilter
{
    ///////////////////
    //    public METHODS
    ///////////////////
    /**
     * the only constructor for this class
     */
    public
    LTKMFileFilter(
        String ext
    ) {
        // store this extension
        theExtension = ext;
    }
    /**
     * Return true if the file is a directory or its name ends with the
     * extension (case-sensitive).
     */
    public boolean
    accept(
        File file
    ) {
        // Directories are always accepted so the chooser can still browse into them.
        if (file.isDirectory()) {
            return true;
        }

        // Plain case-sensitive suffix match: "A.CKF" is rejected for ".ckf", and an extension
        // given without its dot matches any name ending in those letters.
        if (file.getName().endsWith(theExtension)) {
            return true;
        }
        return false;
    }
    /**
     * Return a user-readable description
     */
    public String
    getDescription() {
        // if the extension is that of a CDB, return the CDB descripton
        if (
            theExtension.equals(LTKMSystem.CDB_FILE_EXT)  ||
            theExtension.equals(LTKMSystem.CDB_XML_FILE_EXT)) {
            // The binary and XML configuration database extensions share one description.
            return CDB_FILE_DESC;
        }
        // if the extension is that of a CKF, return the CKF descripton
        if (theExtension.equals(LTKMSystem.CKF_FILE_EXT)) {
            return CKF_FILE_DESC;
        }
        // if the extension is that of a LKM, return the LKM descripton
        if (theExtension.equals(LTKMSystem.LKM_FILE_EXT)) {
            return LKM_FILE_DESC;
        }
        // if the extension is that of a MKA, return the MKA descripton
        if (theExtension.equals(LTKMSystem.MKA_FILE_EXT)) {
            return MKA_FILE_DESC;
        }
        // Any other extension gets an empty description.
        return new String("");
    }
    ////////////////////////////
    //    public INSTANCE DATA
    ////////////////////////////
    public String
        CDB_FILE_DESC = new String(
        "DataFort Configuration Database File (*.df, *.xdf)"
        );
    public String
        CKF_FILE_DESC = new String(
            "LKM Cryptainer Key File (*.ckf)"
            );
    public String
        LKM_FILE_DESC = new String(
            "LKM Database Export File (*.lkm)"
            );
    public String
        MKA_FILE_DESC = new String(
            "LKM Master Key Archive (*.mka)"
            );
    ///////////////////////////
    //    private INSTANCE DATA
    ///////////////////////////
    private String
        theExtension = null;
}
