package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ConfigDBCatalog;
import com.brilevel.ltkm.ImportManager;
import com.brilevel.ltkm.LTKMDatabaseInitializer;
import com.brilevel.ltkm.unitobjects.DataFort;
import com.brilevel.util.BrilevelStringUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *	This class provides import facilities for an LTKMExport file
 * 	A large amount of buffering is done so that statements are sent
 * 	in batches rather than one by one as they are parsed in.
 */
public class LTKMExport_ImportXMLProcess extends DefaultHandler {
    /**
     * Each addition is added to its id column as rows stream past. The importer may be null, in
     * which case batches are dropped. The catalog supplies the unicode prefix and, for partial
     * exports, the DFID check.
     */
    public LTKMExport_ImportXMLProcess(String fileName, long combIDAddition, long kaIDAddition, long secretIDAddition, long kIDAddition, LTKMExport_Importer _inserter, ConfigDBCatalog cdbcatalog) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		arrStringList = new ArrayList(NUM_STRING_THRESHHOLD);
		theCombIDAdd = combIDAddition;
		theKAIDAdd = kaIDAddition;
		theSecretIDAdd = secretIDAddition;
		theKIDAdd = kIDAddition;
		theFilename = fileName;
		theCDBCatalog = cdbcatalog;
		isPartial = false;

		theImporter = _inserter;
		try {
			// do not resolve external entities or external DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// The features are set before the parser is made so it is created with them.
			saxParser = factory.newSAXParser();
		} catch (Exception t) {
			throw new BrilevelException(t);
		}

        importHash = new Hashtable();
    }

	public void start() throws BrilevelException {
		try {
			// Passing a Reader fixes decoding to UTF-8, and the encoding named in the XML
			// declaration is not used.
			InputSource inStream =
					new InputSource(new InputStreamReader(new FileInputStream(theFilename), "UTF-8"));
			saxParser.parse(inStream, this);
		}catch (org.xml.sax.SAXException e) {
			// A handler error arrives as a SAXException wrapping its cause. The cause is passed on
			// so the caller sees the original exception.
			if (e.getException() != null) {
				throw new BrilevelException(e.getException());
			}
			throw new BrilevelException(e);
		}catch (Exception t) {
			throw new BrilevelException(t);
		}

	}

	//=========================================================//
	// SAX DocumentHandler methods
	//=========================================================//

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
		// be sure all statements have been put in the stream
		if (theImporter != null) {
			// Hands over the remaining rows, which may be an empty list, and validates only after
			// that last batch.
			theImporter.ready1000Strings(arrStringList);

            // validate the imported database
			theImporter.validateDB();
		}

		arrStringList.clear();

	}

	public void startElement(String namespaceURI, String lName, String qName,
			Attributes attrs) throws SAXException {
		// Without namespace awareness the local name is empty and the qualified name holds the
		// tag.
		String eName = lName; // element name
		if ("".equals(eName)) {
			eName = qName;
		} // namespaceAware = false
		if (eName.equals("database")) {
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aName = attrs.getLocalName(i); // Attr name
					if ("".equals(aName)) {
						aName = attrs.getQName(i);
					}
                    if (aName.equals("version")) {
                        // A non-numeric version throws NumberFormatException, which start wraps in
                        // BrilevelException.
                        exportFileVersion = Integer.parseInt(attrs.getValue(i));
                    }
                    if (aName.equals("type") && attrs.getValue(i).equals(LTKMSecureCryptainerExportDOM.TYPE_PARTIAL)) {
                        // this is a partial xml export, and it should be treated as such
                        isPartial = true;
                    }
				}
			}
            if (exportFileVersion == EXPORT_VERSION_UNKNOWN) {
                // the export file has no version attribute; assume it is the current version
                exportFileVersion = ImportManager.LTKM_EXPORT_VERSION;
            }
		} else if (eName.equals("table")) {
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aName = attrs.getLocalName(i); // Attr name
					if ("".equals(aName)) {
						aName = attrs.getQName(i);
					}
					if (aName.equals("name")) {
						currentTableName = new String(attrs.getValue(i));
					}
				}
			}
		} else if (eName.equals("row")) {
			// start a new INSERT statement for this row
			if (currentBuildString != null) {
				currentBuildString.setLength(0);
			} else {
				currentBuildString = new StringBuffer();
			}
			// the table name goes into the statement as it is; only the LKM's own tables are taken
			if (!Arrays.asList(LTKMDatabaseInitializer.brilevelLTKMTableNames).contains(currentTableName)) {
				throw new SAXException("Unknown table " + currentTableName);
			}
			currentBuildString.append("INSERT INTO " + currentTableName + " VALUES(");
		} else if (eName.equals("field")) {
			if (currentCharData != null) {
				currentCharData.setLength(0);
			} else {
				currentCharData = new StringBuffer();
			}
			// Reset for every field, since any null attribute sets it whatever its value.
			currentFieldNull = false;
			if (attrs != null) {
				for (int i = 0; i < attrs.getLength(); i++) {
					String aName = attrs.getLocalName(i); // Attr name
					if ("".equals(aName)) {
						aName = attrs.getQName(i);
					}
					if (aName.equals("name")) {
						currentFieldName = attrs.getValue(i);
					}
					if (aName.equals("null")) {
						currentFieldNull = true;
					}
				}
			}

			// time to handle the field data
			if (!(currentBuildString.charAt(currentBuildString.length()-1) == '(')) {
				currentBuildString.append(",");
			}
			if (currentFieldNull) {
				// a NULL value is written unquoted
				currentBuildString.append("NULL");
				// No opening quote is written for a NULL, and endElement adds no value or closing
				// quote for it. The two handlers must stay in step.
				return;
			}
			if (currentTableName.equals("cryptainertable") && currentFieldName.equals("cryptainername")) {
				// The prefix goes directly before the opening quote, only for these two columns.
				currentBuildString.append(theCDBCatalog.getParent().getDBManager().getUnicodePrefix());
			}
			if (currentTableName.equals("cryptainerpropertiestable") && currentFieldName.equals("attributevalue")) {
				currentBuildString.append(theCDBCatalog.getParent().getDBManager().getUnicodePrefix());
			}
			currentBuildString.append("'");
		}
	}

	public void endElement(String namespaceURI, String sName, // simple name (localName)
			String qName // qualified name
	) throws SAXException {
		String eName = sName; // element name
		if ("".equals(eName)) {
			eName = qName;
		} // namespaceAware = false

		if (eName.equals("table")) {
			currentTableName = null;
		} else if (eName.equals("row")) {
			// Version 1 dataforttable rows lack the last column, so an empty value is added to
			// match the current table.
			if (exportFileVersion == ImportManager.LTKM_EXPORT_VERSION_1 && currentTableName.equals("dataforttable")) {
				// if this is an old file, we have to fool the statements,
				// as they did not have this entry before
				currentBuildString.append(",''");
			}
			currentBuildString.append(")");
			// Session table rows are built but never imported.
			if (!currentTableName.equals("session_logtable")
					&& !currentTableName.equals("session_resulttable")
					&& !currentTableName.equals("session_typetable"))
			{
				// put the row into a list of strings for the particular table
                // skip the session tables
				arrStringList.add(currentBuildString.toString());
			}
			// check to make sure there's not too many
			if (arrStringList.size() >= NUM_STRING_THRESHHOLD) {
				// add the data set to the list of strings to send
				if (theImporter != null) {
					theImporter.ready1000Strings(arrStringList);
				}
				arrStringList.clear();
			}
		} else if (eName.equals("field") && currentFieldNull) {
			currentFieldName = null;
		} else if (eName.equals("field")) {
			// Trimmed, so leading and trailing whitespace in every value is lost.
			String s = currentCharData.toString().trim();
			// check for value addition
			try {
				// The first matching table and field pair wins. Example: secretid 41 with a secret
				// addition of 1000 is written as 1041. Text that is not a long ends the import
				// through the catch below.
				if (currentTableName.equals("secrettable")
						&& currentFieldName.equals("secretid")) {
					s = Long.toString(Long.parseLong(s) + theSecretIDAdd);
				} else if (currentTableName.equals("sharecombinationtable")
						&& currentFieldName.equals("secretid")) {
					s = Long.toString(Long.parseLong(s) + theSecretIDAdd);
				} else if (currentTableName.equals("sharecombinationtable")
						&& currentFieldName.equals("combinationid")) {
					s = Long.toString(Long.parseLong(s) + theCombIDAdd);
				} else if (currentTableName.equals("secretsharestable")
						&& currentFieldName.equals("combinationid")) {
					s = Long.toString(Long.parseLong(s) + theCombIDAdd);
				} else if (currentTableName.equals("keytable")
						&& currentFieldName.equals("kid")) {
					s = Long.toString(Long.parseLong(s) + theKIDAdd);
				} else if (currentTableName.equals("encryptedcktable")
						&& currentFieldName.equals("kid")) {
					s = Long.toString(Long.parseLong(s) + theKIDAdd);
				} else if (currentTableName.equals("oldencryptedmktable")
						&& currentFieldName.equals("kid")) {
					s = Long.toString(Long.parseLong(s) + theKIDAdd);
				} else if (currentTableName.equals("keyarchivetable")
						&& currentFieldName.equals("kaid")) {
					s = Long.toString(Long.parseLong(s) + theKAIDAdd);
				} else if (currentTableName.equals("sharecombination_2_0table")
						&& currentFieldName.equals("secretid")) {
					s = Long.toString(Long.parseLong(s) + theSecretIDAdd);
                } else if (exportFileVersion == ImportManager.LTKM_EXPORT_VERSION_1
                        && currentTableName.equals("configdbbackuptable") && currentFieldName.equals("configdbid")) {
                    // if this is an old file, we need to cache the config dbids and their corresponding DFIDs,
                    // so that we can write them back in later for each dfid entry
                    cachedConfigDBID = new String(s);
                } else if (exportFileVersion == ImportManager.LTKM_EXPORT_VERSION_1
                        && currentTableName.equals("configdbbackuptable") && currentFieldName.equals("dfid")) {
                    // put the dfids keyed with their cachedConfigDBIDs into the import hash
                    importHash.put(cachedConfigDBID, new String(s));
                } else if (exportFileVersion == ImportManager.LTKM_EXPORT_VERSION_1
                        && currentTableName.equals("rcardstable")
                        && currentFieldName.equals("rcid")) {
                    // an old version export file may have an RCID that is too long; truncate it
                    s = s.substring(0, Math.min(s.length(), 34));
                } else if (exportFileVersion == ImportManager.LTKM_EXPORT_VERSION_1
                        && currentTableName.equals("secretsharestable")
                        && currentFieldName.equals("rcid")) {
                    // an old version export file may have an RCID that is too long; truncate it
                    s = s.substring(0, Math.min(s.length(), 34));
                } else if (isPartial && currentTableName.equals("configdbcktable") && currentFieldName.equals("dfid")) {
                    // DFIDs unknown to the catalog are replaced with the null value,
                    // so the meta data is kept without referring to a missing DataFort
                    if (theCDBCatalog != null && !theCDBCatalog.isDFIDKnown(s)) {
                        s = DataFort.DFID_NULL_VALUE; 
                    }
                }
			} catch (Exception e) {
				throw new SAXException("LKM number format error", e);
			}
			// The value is escaped before the closing quote is added.
			currentBuildString.append(BrilevelStringUtils.escapeString(s));
			currentBuildString.append("'");

			// This relies on configdbbackuptable rows, with configdbid before dfid in each, coming
			// before configdbcktable in the file. A configdbid with no cached DFID gets the text
			// null, since String.valueOf turns the missing entry into that string.
			if (exportFileVersion == ImportManager.LTKM_EXPORT_VERSION_1 && currentTableName.equals("configdbcktable") && currentFieldName.equals("configdbid")) {
				// we need to add the DFID corresponding to this one, found previously
				currentBuildString.append(",'");
				currentBuildString.append(BrilevelStringUtils.escapeString(String.valueOf(importHash.get(s))));
				currentBuildString.append("'");
			}
			currentFieldName = null;
		}
	}

	public void characters(char buf[], int offset, int len) throws SAXException {
		String s = new String(buf, offset, len);

		// Text outside a field is dropped, including whitespace between rows. The parser may
		// deliver one value across several calls, so chunks are appended.
		if ((currentFieldName == null) || (currentCharData == null)) {
			return;
		}
		// if field is not null, this belongs to the field
		currentCharData.append(s);
	}

	public static void main(String[] args) {
		try {
			// Parses the named file with kid and combinationid shifted by 1000. With no importer,
			// the statements are built and discarded.
			LTKMExport_ImportXMLProcess test = new LTKMExport_ImportXMLProcess(args[0], 1000, 0, 0, 1000, null, null);
			test.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//============================//
	// Private Data Members
	//============================//
	private ArrayList arrStringList;

	private StringBuffer currentBuildString;
	private StringBuffer currentCharData;

	private LTKMExport_Importer theImporter;
    private ConfigDBCatalog theCDBCatalog;

	// use to keep track of the current table which
	// you are appending to
	private String currentTableName;
	private String currentFieldName;
	private boolean currentFieldNull;

    // used to store the DF IDs for rows in the configdbbackuptable
    private Hashtable importHash;
    /**
     * Holds the configdbid of the current configdbbackuptable row until its dfid arrives. If dfid
     * comes first this is null, Hashtable rejects the key, and the import fails.
     */
    private String cachedConfigDBID;

	// number of statements collected before they are handed to the importer
	protected static int NUM_STRING_THRESHHOLD = 1000;

	private long theCombIDAdd;
	private long theKAIDAdd;
	private long theSecretIDAdd;
	private long theKIDAdd;
	private String theFilename;

	private SAXParser saxParser;
    
    /**
     * Stays at the unknown marker until a database element is read.
     */
    private int exportFileVersion = EXPORT_VERSION_UNKNOWN;
    
    private boolean isPartial = false;

    private static int EXPORT_VERSION_UNKNOWN = -1;
}
