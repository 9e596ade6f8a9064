package com.brilevel.ltkm.xml;

import com.brilevel.ltkm.LTKMDatabaseInitializer;
import com.brilevel.util.BrilevelStringUtils;

import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *	This class uses the DOM framework to work with an LTKM export file.
 * 	It is used to answer queries like "what are all the sql statements needed to
 * 	create this table"
 */

public class LTKMExportDOM
{

	/**
	 * This constructor takes as input a filename that holds the LTKMExport document
	 * It parses the resulting document and stores it in a DOM document
	 * throws an exception on error
	 */
	public LTKMExportDOM(String fileName) throws Exception{
		// The whole export is parsed into memory at once, so the file size is bounded by the heap.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or external DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The features are set before the builder is made, since a builder takes its settings from
		// the factory at creation.
		DocumentBuilder db = dbf.newDocumentBuilder();
		theDocument = db.parse(new FileInputStream(fileName));
	}

	/**
	 *	This is a convenience method to return the DOM document
	 */
	public Document getDocument(){
		// Returns the live tree, so changes made by the addValueTo methods show up through it.
		return theDocument;
	}

	/**
	 *	This method adds the Brilevel Header tags to the document
	 */
	public void addBrilevelTags(){

		// to adhere to proper DTD syntax, only one element is allowed
		Element topTag = (Element)(theDocument.getElementsByTagName("database").item(0));

		// Only the first database element gets the version. If there is none, item(0) is null and
		// setAttributeNode throws NullPointerException.
		Attr mVersion = theDocument.createAttribute("version");
		mVersion.setValue(Integer.toString(LTKM_EXPORT_VERSION));
		// Setting the node replaces any version attribute the export already carries.
		topTag.setAttributeNode(mVersion);
	}

	/**
	 *	This method adds val to the secretID already existing in the document
	 * 	val can be positive or negative
	 */
	public void addValueToSecretID(long val){
		// assume one secretid per table only
		// get to the secrettable
		NodeList theTables = theDocument.getElementsByTagName("table");
		// Every table search works this way: the variable is reset to null at the end of each
		// pass, so it stays null when no table has the name. The first matching table wins.
		Element secretTag = null;
		for (int i = 0; i < theTables.getLength(); i++){
			secretTag = (Element)(theTables.item(i));
			if (secretTag.getAttribute("name").equals("secrettable")){
				break;
			}
			secretTag = null;
		}
		// all data for this table is contained within secretTag
		if (secretTag == null)
			return;

		// iterate over all children(rows) of the table
		NodeList rows = secretTag.getChildNodes();
		// If secrettable is absent, the method returns above and sharecombinationtable keeps its
		// old secretid values too.
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			// The row name test skips whitespace text between rows.
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					// The name check comes first so the Element cast only runs on field nodes. The
					// value must be a decimal long: an empty field has no first child and throws
					// NullPointerException, and other text throws NumberFormatException. Example:
					// secretid 41 with val 10 becomes 51. The sum wraps silently past
					// Long.MAX_VALUE.
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("secretid")))
					theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}

		// perform same operations for the shares combination table
		Element combTag = null;
		// Only reached when secrettable exists.
		for (int i = 0; i < theTables.getLength(); i++){
			combTag = (Element)(theTables.item(i));
			if (combTag.getAttribute("name").equals("sharecombinationtable")){
				break;
			}
			combTag = null;
		}
		// all data for this table is contained within combTag
		if (combTag == null)
			return;

		// iterate over all children(rows) of the table
		rows = combTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("secretid")))
					theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}

	}

	/**
	 *	This method adds val to the combinationID already existing in the document
	 * 	val can be positive or negative
	 */
	public void addValueToCombinationID(long val){
		// assume one combinationid per table only
		// only these two tables have combinationids
		// get to the sharecombinationstable
		NodeList theTables = theDocument.getElementsByTagName("table");
		Element combTag = null;
		// If sharecombinationtable is absent, secretsharestable is not shifted either.
		for (int i = 0; i < theTables.getLength(); i++){
			combTag = (Element)(theTables.item(i));
			if (combTag.getAttribute("name").equals("sharecombinationtable")){
				break;
			}
			combTag = null;
		}
		// all data for this table is contained within combTag
		if (combTag == null)
			return;

		// iterate over all children(rows) of the table
		NodeList rows = combTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("combinationid")))
					theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}

		// perform same operations for the secretsharestable
		Element secretTag = null;
		for (int i = 0; i < theTables.getLength(); i++){
			secretTag = (Element)(theTables.item(i));
			if (secretTag.getAttribute("name").equals("secretsharestable")){
				break;
			}
			secretTag = null;
		}
		// all data for this table is contained within secretTag
		if (secretTag == null)
			return;

		// iterate over all children(rows) of the table
		rows = secretTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("combinationid")))
						theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}
	}

	/**
	 *	This method adds val to the kID already existing in the document
	 * 	val can be positive or negative
	 */
	public void addValueToKeyID(long val){
		// assume one kid per table only
		// get to the keytable
		NodeList theTables = theDocument.getElementsByTagName("table");
		Element keyTag = null;
		// Tables are shifted in the order keytable, encryptedcktable, oldencryptedmktable. A
		// missing table stops the method, so the tables after it keep their old kid values.
		for (int i = 0; i < theTables.getLength(); i++){
			keyTag = (Element)(theTables.item(i));
			if (keyTag.getAttribute("name").equals("keytable")){
				break;
			}
			keyTag = null;
		}
		// all data for this table is contained within keyTag
		if (keyTag == null)
			return;

		// iterate over all children(rows) of the table
		NodeList rows = keyTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("kid")))
						theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}

		// perform same operations for the encryptedcktable
		Element ckTag = null;
		for (int i = 0; i < theTables.getLength(); i++){
			ckTag = (Element)(theTables.item(i));
			if (ckTag.getAttribute("name").equals("encryptedcktable")){
				break;
			}
			ckTag = null;
		}
		// all data for this table is contained within ckTag
		if (ckTag == null)
			return;

		// iterate over all children(rows) of the table
		rows = ckTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("kid")))
						theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}

		// perform same operations for the oldencryptedmktable
		Element mkTag = null;
		for (int i = 0; i < theTables.getLength(); i++){
			mkTag = (Element)(theTables.item(i));
			if (mkTag.getAttribute("name").equals("oldencryptedmktable")){
				break;
			}
			mkTag = null;
		}
		// all data for this table is contained within mkTag
		if (mkTag == null)
			return;

		// iterate over all children(rows) of the table
		rows = mkTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("kid")))
						theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}

	}

	/**
	 *	This method adds val to the kaID already existing in the document
	 * 	val can be positive or negative
	 */
	public void addValueToKeyArchiveID(long val){
		// assume one kaid per table only
		// get to the keyarchivetable
		NodeList theTables = theDocument.getElementsByTagName("table");
		Element kaTag = null;
		// Only keyarchivetable carries kaid, so one table is shifted.
		for (int i = 0; i < theTables.getLength(); i++){
			kaTag = (Element)(theTables.item(i));
			if (kaTag.getAttribute("name").equals("keyarchivetable")){
				break;
			}
			kaTag = null;
		}
		// all data for this table is contained within kaTag
		if (kaTag == null)
			return;

		// iterate over all children(rows) of the table
		NodeList rows = kaTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("field") && (((Element)(theTags.item(j))).getAttribute("name").equals("kaid")))
					theTags.item(j).getFirstChild().setNodeValue(Long.toString((Long.parseLong((theTags.item(j).getFirstChild()).getNodeValue()) + val)));
				}
			}
		}

	}

	/**
	 *	This method gathers all the SQL statements necessary to create this table in xml format
	 */
	public String [] getAllSQLStatements(){
		ArrayList returnStrings = new ArrayList();
		// walk through each table in succession
		for (int i = 0; i < com.brilevel.ltkm.LTKMDatabaseInitializer.brilevelLTKMTableNames.length; i++){
			String [] retVals = getSQLStatementsForGivenTable(com.brilevel.ltkm.LTKMDatabaseInitializer.brilevelLTKMTableNames[i]);
			for (int j = 0; j < retVals.length; j++){
				returnStrings.add(retVals[j]);
			}
		}
		return (String[])returnStrings.toArray(new String[returnStrings.size()]);
	}

	/**
	 * This method takes in a tablename and returns a String array of sql statements filled
	 * with data from that table minus the DROP TABLE and CREATE TABLE statements
	 */
	public String [] getSQLStatementsForGivenTable(String tablename){
		// Each row becomes one statement with every value quoted, in document field order, so
		// fields must follow the column order of the table.
		ArrayList returnStrings = new ArrayList();
		// get to the correct table tag
		NodeList theTables = theDocument.getElementsByTagName("table");
		Element tableTag = null;
		for (int i = 0; i < theTables.getLength(); i++){
			tableTag = (Element)(theTables.item(i));
			if (tableTag.getAttribute("name").equals(tablename)){
				break;
			}
			tableTag = null;
		}
		// all data for this table is contained within tableTag
		if (tableTag == null)
			return new String[0];

		// iterate over all children(rows) of the table
		NodeList rows = tableTag.getChildNodes();
		for (int i = 0; i < rows.getLength(); i++){
			// Whitespace text between rows is skipped.
			if (rows.item(i).getNodeName().equals("#text"))
				continue;
			StringBuffer statement = new StringBuffer();
			statement.append("INSERT INTO ");
			statement.append(tablename);
			statement.append(" VALUES('");
			int fields = 0;

			// iterate over all children(fields) of the row
			NodeList theTags = rows.item(i).getChildNodes();
			if (theTags != null && rows.item(i).getNodeName().equals("row")){
				for (int j = 0; j < theTags.getLength(); j++) {
					if (theTags.item(j).getNodeName().equals("#text"))
						continue;

					// The separator goes before every field but the first. Example: fields 7, ab
					// and an empty one give INSERT INTO t VALUES('7','ab','').
					if (fields++ > 0)
						statement.append("','");

					// A field without content becomes an empty string. A null attribute on the
					// field is not consulted here, so NULL is never written.
					if (!theTags.item(j).hasChildNodes()){
						statement.append("");
					}
					else {
						// Only the first child node of the field is read.
						statement.append(BrilevelStringUtils.cleanString((theTags.item(j).getFirstChild()).getNodeValue()));
					}
				}
				statement.append("')");
			}
			returnStrings.add(statement.toString());
		}
		return (String[]) returnStrings.toArray(new String[returnStrings.size()]);
	}

	/*
	 *	Tests to make sure Document is being parsed correctly
	 */
	public static void main(String[] args)
	{

		try {

			// Reads a fixed local test file, shifts secretid by 10 and prints the secrettable
			// statements.
			LTKMExportDOM test = new LTKMExportDOM("c:\\ltkmxmldumptest");
			test.addBrilevelTags();
			test.addValueToSecretID(10);
			String [] out = test.getSQLStatementsForGivenTable("secrettable");
			for (int i = 0; i < out.length; i++){
				System.out.println(out[i]);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set once by the constructor. Every method reads and edits this tree in place.
	 */
	Document theDocument;

	/**
	 *	The current version of the LTKM export XML file
	 */
	public static int LTKM_EXPORT_VERSION = 1;
}
