/*
 * Turns a DataFort key-backup XML request into catalog inserts, in two phases. The constructor
 * runs a SAX parse with this object as the handler and collects the DataFort element, the ConfigDB
 * element and each KeyInfo element as maps of child tag to trimmed text. It then validates those
 * maps, so a malformed request fails before anything is written. run, which can be handed to a
 * thread, then writes the DataFort and ConfigDB rows through ConfigDBCatalog, and each key with
 * its mappings and cryptainer properties through KeyCatalog. While it works, it counts itself in
 * mProcesses.
 */
package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ConfigDBCatalog;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.util.BrilevelStringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a DataFort's key backup and inserts its rows, the same rows as the LKM commands
 * "info datafort add ...", "key add ..." and "info crykey add ..." write:
 * <Brilevel><DBBackup version="2.0">
 *   <DataFort><DFID/><DFName/><Type/><Hostname/><Description/><ProductName/></DataFort>
 *   <ConfigDB><ConfigDBID/></ConfigDB>
 *   <KeyInfo><CryptainerKeyID/><MasterKeyID/><AlgVersion/><Flags/><Timestamp/><Meta/><Key/><Signature/><R1R2/>
 *     <ConfigDBID/><CryptainerID/><CryType/><HostPortWWN/><PortWWN/><Lun/><Info/><CryFlags/><CryStatus/>
 *     <SanDiskStartLBA/><SanDiskEndLBA/><SanDiskClrTxtStartLBA/><SanDiskClrTxtEndLBA/></KeyInfo>*
 * </DBBackup></Brilevel>
 * The constructor parses and checks the request; run() inserts the rows.
 */
public class LKMDBBackup_InsertXMLProcess extends DefaultHandler implements Runnable {

	/** number of inserts running */
	public static int mProcesses = 0;

	/** cryptainer attributes in the order the commands number them (200..210, without 206) */
	private static final String[] ATTRIBUTE_TAGS = { "HostPortWWN", "PortWWN", "Lun", "Info", "CryFlags", "CryStatus",
		null, "SanDiskStartLBA", "SanDiskEndLBA", "SanDiskClrTxtStartLBA", "SanDiskClrTxtEndLBA" };

	private KeyCatalog theKeyCatalog;
	private ConfigDBCatalog theCDBCatalog;
	private Logger theLogger = Logger.getLogger("com.brilevel.ltkm.xml.LKMDBBackup_InsertXMLProcess");
	/**
	 * This is set once a DBBackup start tag is seen; the constructor rejects a request without
	 * one.
	 */
	private boolean inBackup = false;
	/**
	 * Only the last DataFort and ConfigDB elements are kept, because each start tag replaces the
	 * map.
	 */
	private Hashtable theDataFort = null;
	private Hashtable theConfigDB = null;
	/**
	 * Holds one map per KeyInfo element, in document order.
	 */
	private ArrayList theKeys = new ArrayList();
	/**
	 * This is the map that receives child text. It is null outside a record, so tags outside
	 * DataFort, ConfigDB and KeyInfo are not stored.
	 */
	private Hashtable currentRecord = null;
	private StringBuffer currentCharData = null;

	public LKMDBBackup_InsertXMLProcess(String request, KeyCatalog kc, ConfigDBCatalog cdbc) throws Exception {
		theKeyCatalog = kc;
		theCDBCatalog = cdbc;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Disallowing DOCTYPE means no entity declarations are read; a request that contains a
		// DOCTYPE fails here with a SAXException.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		SAXParser saxParser = factory.newSAXParser();
		saxParser.parse(new InputSource(new StringReader(request)), this);

		if (!inBackup)
			throw new BrilevelException("no DBBackup in the request");
		if (theDataFort != null)
			need(theDataFort, "DFID");
		// Type is parsed only to check that it is an integer; the result is discarded, and run
		// parses it again.
		if (theDataFort != null && theDataFort.get("Type") != null)
			Integer.parseInt((String) theDataFort.get("Type"));
		// need either returns a non-empty ConfigDBID or throws "missing ConfigDBID" itself, so
		// only a missing DataFort reaches this message.
		if (theConfigDB != null && (theDataFort == null || need(theConfigDB, "ConfigDBID") == null))
			throw new BrilevelException("ConfigDB without DataFort");
		for (int i = 0; i < theKeys.size(); i++) {
			Hashtable k = (Hashtable) theKeys.get(i);
			need(k, "CryptainerKeyID");
			need(k, "MasterKeyID");
			// These parses only check the format and throw on bad input. Signature and R1R2 are
			// optional and go through get instead of need.
			Integer.parseInt(need(k, "AlgVersion"));
			Integer.parseInt(need(k, "Flags"));
			Long.parseLong(need(k, "Timestamp"));
			KeyCatalog.stringToByteArray(need(k, "Key"));
			KeyCatalog.stringToByteArray(get(k, "Signature"));
			KeyCatalog.stringToByteArray(get(k, "R1R2"));
			if (k.get("CryType") != null)
				Integer.parseInt((String) k.get("CryType"));
			// Cryptainer attributes are stored under a cryptainer, so any of them present without
			// a CryptainerID rejects the request; the null slot is skipped.
			for (int a = 0; a < ATTRIBUTE_TAGS.length; a++) {
				if (ATTRIBUTE_TAGS[a] != null && k.get(ATTRIBUTE_TAGS[a]) != null && k.get("CryptainerID") == null)
					throw new BrilevelException(ATTRIBUTE_TAGS[a] + " without CryptainerID");
			}
		}
	}

	/**
	 * Returns the tag's text and throws for a missing tag or an empty one; an empty element was
	 * stored as an empty string after the trim.
	 */
	private static String need(Hashtable record, String tag) throws BrilevelException {
		String v = (String) record.get(tag);
		if (v == null || v.length() == 0)
			throw new BrilevelException("missing " + tag);
		return v;
	}

	private static String get(Hashtable record, String tag) {
		String v = (String) record.get(tag);
		return (v == null) ? "" : v;
	}

	public void startElement(String namespaceURI, String lName, String qName, Attributes attrs) throws SAXException {
		String eName = lName; // element name
		// Without namespace awareness, SAX reports the name only in qName and leaves the local
		// name empty.
		if ("".equals(eName)) {
			eName = qName;
		} // namespaceAware = false
		if (eName.equals("DBBackup")) {
			inBackup = true;
		} else if (eName.equals("DataFort")) {
			// Both fields point to the same Hashtable, so child tags fill theDataFort directly.
			theDataFort = currentRecord = new Hashtable();
		} else if (eName.equals("ConfigDB")) {
			theConfigDB = currentRecord = new Hashtable();
		} else if (eName.equals("KeyInfo")) {
			currentRecord = new Hashtable();
			theKeys.add(currentRecord);
		}
		// Every start tag, including a record's own, begins a fresh buffer, so text does not carry
		// over between elements.
		currentCharData = new StringBuffer();
	}

	public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
		String eName = sName; // element name
		if ("".equals(eName)) {
			eName = qName;
		} // namespaceAware = false
		// Closing a record stops further collection. Any other end tag inside a record stores its
		// text under the tag name, and a repeated tag overwrites the earlier value.
		if (eName.equals("DataFort") || eName.equals("ConfigDB") || eName.equals("KeyInfo")) {
			currentRecord = null;
		} else if (currentRecord != null && currentCharData != null) {
			currentRecord.put(eName, currentCharData.toString().trim());
		}
		// Clearing the buffer drops the whitespace between sibling tags until the next start tag.
		currentCharData = null;
	}

	public void characters(char buf[], int offset, int len) throws SAXException {
		if (currentCharData != null)
			currentCharData.append(buf, offset, len);
	}

	public void run() {
		// The counter is guarded by the class lock because inserts can run on several threads; the
		// decrement in finally keeps the count balanced even when an insert fails.
		synchronized (LKMDBBackup_InsertXMLProcess.class) {
			mProcesses++;
		}
		try {
			if (theDataFort != null) {
				String dfid = (String) theDataFort.get("DFID");
				String type = get(theDataFort, "Type");
				// Without a Type, the type is 7 for a DataFort the catalog does not yet know and 0
				// for a known one; for example, if getDataFortGivenID returns null, 7 is inserted.
				// The DataFort is always set active.
				theCDBCatalog.insertAndUpdateDataFortInfo(dfid,
						type.length() > 0 ? Integer.parseInt(type) : (theCDBCatalog.getDataFortGivenID(dfid) == null ? 7 : 0),
						get(theDataFort, "DFName"), get(theDataFort, "Hostname"), get(theDataFort, "Description"),
						DataFort.DATAFORT_ACTIVE, get(theDataFort, "ProductName"));
				if (theConfigDB != null) {
					String configdbid = (String) theConfigDB.get("ConfigDBID");
					// The backup record gets the current time in milliseconds and three
					// zero-filled 64-byte arrays; the ConfigDB row is then inserted with the ID
					// used for both arguments.
					theCDBCatalog.insertConfigDBBackupInfo(configdbid, dfid, Calendar.getInstance().getTime().getTime(), "",
							new byte[64], new byte[64], new byte[64]);
					theCDBCatalog.insertConfigDBInfo(configdbid, configdbid);
				}
			}
			// Keys are inserted in document order. An exception stops the loop, so rows already
			// written stay, and later keys are not inserted.
			for (int i = 0; i < theKeys.size(); i++)
				insertKey((Hashtable) theKeys.get(i));
		} catch (Exception e) {
			// Failures are only logged, since run cannot throw checked exceptions; the caller sees
			// no error.
			theLogger.log(Level.WARNING, "key backup insert failed", e);
		} finally {
			synchronized (LKMDBBackup_InsertXMLProcess.class) {
				mProcesses--;
			}
		}
	}

	private void insertKey(Hashtable k) throws BrilevelException {
		String ckid = (String) k.get("CryptainerKeyID");
		String mkid = (String) k.get("MasterKeyID");
		// The key row and its CryptainerKeyID/MasterKeyID mapping are inserted only when that pair
		// is not yet catalogued, with the new ID taken from getBaseKeyIDToUse. Otherwise, only the
		// mappings below are added.
		if (theKeyCatalog.getBrilevelKeyGivenBothIDs(ckid, mkid) == null) {
			long kid = theKeyCatalog.getBaseKeyIDToUse();
			theKeyCatalog.insertBrilevelKey(kid, Integer.parseInt((String) k.get("AlgVersion")),
					Integer.parseInt((String) k.get("Flags")), KeyCatalog.stringToByteArray((String) k.get("Key")),
					KeyCatalog.stringToByteArray(get(k, "Signature")), KeyCatalog.stringToByteArray(get(k, "R1R2")),
					Long.parseLong((String) k.get("Timestamp")), get(k, "Meta"));
			theKeyCatalog.insertCryptainerKeyMasterKeyMappingInfo(ckid, mkid, kid);
		}
		String configdbid = (String) k.get("ConfigDBID");
		if (configdbid != null) {
			// Each new mapping takes the next version; for example, if the latest version for this
			// ConfigDBID and key is 3, version 4 is inserted, with DFID_NULL_VALUE as the
			// DataFort.
			long version = theKeyCatalog.getLatestVersionOfCDBIDAndCKID(configdbid, ckid);
			theKeyCatalog.insertConfigDBCKMappingInfo(configdbid, DataFort.DFID_NULL_VALUE, ckid, version + 1, DataFort.DATAFORT_ACTIVE);
		}
		String cryptainerid = (String) k.get("CryptainerID");
		// Without a CryptainerID there is nothing more to store, since validation already ensured
		// that no attributes exist.
		if (cryptainerid == null)
			return;
		long version = theKeyCatalog.getLatestVersionOfCryptIDAndCKID(cryptainerid, ckid);
		theKeyCatalog.insertCryptainerCKMappingInfo(cryptainerid, ckid, version + 1);
		theKeyCatalog.insertInfoIntoCryptainerTable(cryptainerid);
		String crytype = (String) k.get("CryType");
		if (crytype != null) {
			// A CryType creates a SAN cryptainer record with only the ID, the active status and
			// the type set. It also stores the type as property 206, the slot that ATTRIBUTE_TAGS
			// leaves null.
			theKeyCatalog.insertSANCryptainerProperties(new SANCryptainer(cryptainerid,
				"", "", "", "", 0, SANCryptainer.STATUS_ACTIVE, Integer.parseInt(crytype), 0, 0, 0, 0));
			theKeyCatalog.insertCryptainerProperty(cryptainerid, 206, crytype);
		}
		// Each present attribute is stored as property 200 plus its index; for example, Lun at
		// index 2 becomes 202 and SanDiskStartLBA at index 7 becomes 207.
		for (int a = 0; a < ATTRIBUTE_TAGS.length; a++) {
			String value = (ATTRIBUTE_TAGS[a] == null) ? null : (String) k.get(ATTRIBUTE_TAGS[a]);
			if (value == null)
				continue;
			// Only the two WWN values, at indexes 0 and 1, are converted by
			// convertToEthernetFormat before they are stored.
			if (a < 2)
				value = BrilevelStringUtils.convertToEthernetFormat(value);
			theKeyCatalog.insertCryptainerProperty(cryptainerid, 200 + a, value);
		}
	}
}
