package com.brilevel.ltkm.xml;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * 	An interface describing how the XML import process will deal with receiving
 * 	blocks of SQL insert statements that are ready to be performed
 */

public interface LTKMExport_Importer {

	/**
	 * Gets one batch of statements. The caller clears the list after return, so copy rows needed
	 * later. The last batch may be empty.
	 */
	public void ready1000Strings(List _strLst) throws SAXException;

    /**
     * Called once, after the final batch.
     */
    public void validateDB();
}
