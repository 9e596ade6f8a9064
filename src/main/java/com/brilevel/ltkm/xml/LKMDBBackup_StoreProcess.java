package com.brilevel.ltkm.xml;

import com.brilevel.ltkm.ConfigDBCatalog;
import com.brilevel.ltkm.LTKMSystem;

import java.io.File;
import java.io.FileWriter;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

// -------------------------------------------------------------------------
/**
 * Extracts a config DB backup blob from the data and stores it in the config DB directory.
 */
public class LKMDBBackup_StoreProcess {

	public static final String kDBDirectory = "./configdbstore";
	private String theData;
	private ConfigDBCatalog theCDBCatalog;
	private SAXParser saxParser;
	private StringBuffer currentCharData;
	private int theState;
	private FileWriter theFileWriter;

	// -------------------------------------------------------------------------
	/**
	 * Constructor
	 *
	 */
	public LKMDBBackup_StoreProcess(String data, ConfigDBCatalog cdbcatalog) {
		theCDBCatalog = cdbcatalog;
		theData = data;
	}
	// ----------------------------------------------------------

	/**
	 * Extracts the file identifier and the blob from the data and writes the blob to a file.
	 */
	public void start() throws Exception{
		// Now try to get the values
		int indexStart = (theData.indexOf("<" + TagNames.LKM_PROP_DFID + ">") + new String("<" + TagNames.LKM_PROP_DFID + ">").length());
		int indexEnd = theData.indexOf("</" + TagNames.LKM_PROP_DFID + ">" );

		// If the DFID closing tag is not found, the ConfigDBID tag is tried instead. If that is
		// missing too, the method returns without writing anything and without throwing.
		if (indexStart < 0 || indexEnd <= 0) {
			System.out.println("LKMDBBackup_StoreProcess(), no dfid, trying configdbid");
			indexStart = (theData.indexOf("<" + TagNames.LKM_PROP_CONFIGDBID + ">") + new String("<" + TagNames.LKM_PROP_CONFIGDBID + ">").length());
			indexEnd = theData.indexOf("</" + TagNames.LKM_PROP_CONFIGDBID + ">" );

			if (indexStart < 0 || indexEnd <= 0) {
				System.out.println("LKMDBBackup_StoreProcess(), error no configdbid");
				return;
			}
		}
		// Make sure it is just alphanumeric
		String fileIdentifier = theData.substring(indexStart, indexEnd);
		// Requires one or more letters or digits, so the identifier cannot hold separators or dots
		// that would move the file outside kDBDirectory.
		if (Pattern.matches("\\p{Alnum}+", fileIdentifier)) {
			// Get the blob data in order to write it out
			indexStart = (theData.indexOf("<" + TagNames.LKM_DB_BACKUP_RESTORE_BLOB_TAG + ">") + new String("<" + TagNames.LKM_DB_BACKUP_RESTORE_BLOB_TAG + ">").length());
			// The text between the first blob tags is written exactly as it appears, with no XML
			// unescaping.
			indexEnd = theData.indexOf("</" + TagNames.LKM_DB_BACKUP_RESTORE_BLOB_TAG + ">" );
			try {
				File f = new File(".");
				System.out.println(f.getAbsolutePath());
				f = new File(kDBDirectory);
				if (!f.exists()) {
					// The directory is relative to the working directory, whose absolute path is
					// printed just above.
					f.mkdir();
				}
				// For example, "abc123" gives "./configdbstore/abc123" plus CDB_XML_FILE_EXT.
				// FileWriter replaces an existing file of that name.
				theFileWriter = new FileWriter (kDBDirectory + "/" +
						fileIdentifier + LTKMSystem.CDB_XML_FILE_EXT);
				theFileWriter.write(theData.substring(indexStart, indexEnd));
				theFileWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Any I/O failure is rethrown as a SAXException carrying the original message.
				throw new SAXException("Brilevel: unable to write to file - " +
						e.getMessage());
			}
		} else {
			System.out.println("Error, ignoring odd file:" + fileIdentifier);
			throw new SAXException("Brilevel: unable to process file - " + fileIdentifier);
		}

	}

	private static class TagNames {
		private static String LKM_PROP_DFID = "DFID";
		private static String LKM_PROP_CONFIGDBID = "ConfigDBID";
		private static String LKM_DB_BACKUP_RESTORE_BLOB_TAG = "DBBackup_Blob";
	}

	/**
	This is here to keep track of the state of the process.
	**/
	private static class ProcessState {
		public static int NONE = 1;
		public static int CONFIGDB_INSERT = 2;
		public static int BLOB_INSERT = 3;
	}
}
