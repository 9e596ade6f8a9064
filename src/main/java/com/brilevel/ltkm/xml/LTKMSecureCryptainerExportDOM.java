/*
 * Builds an in-memory XML DOM tree that lays out cryptainer key data as a database dump: one root
 * element, one database element, and table elements whose row children hold field elements. Each
 * add method appends up to seven tables under the database element in a fixed order: first four
 * key-side tables, then, only when a cryptainer is given, its key link, its cryptainer row and its
 * property rows. The document and the database element are instance state created once by the
 * constructor, so every add call on the same instance extends the same tree. The schema version
 * passed at construction decides whether the config-db table gets a dfid column. Callers fetch the
 * finished tree through getDocument and serialise it themselves, as main does with
 * DOMUtil.writeXmlToFile.
 */
package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.ImportManager;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.LTKMSystem;
import com.brilevel.ltkm.unitobjects.Cryptainer;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.SANCryptainer;
import com.brilevel.xml.DOMUtil;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each instance owns one DOM document. The private and public table builders only create detached
 * elements from that document; nothing is attached until an add method appends the result to the
 * database element, so a caller using a public builder directly must append the returned element
 * itself.
 */
public class LTKMSecureCryptainerExportDOM {
	/**
	 * The schema version given here is kept for the object's lifetime and is read only by
	 * getCDBCKTableNode; any value other than LTKMSystem.LTKM_SCHEMA_VER_2_0 drops the dfid column
	 * from every config-db row.
	 */
	public LTKMSecureCryptainerExportDOM(int schemaver) throws BrilevelException {
		DocumentBuilder builder = null;
		// Uses the default JAXP factory; only an empty document is needed, so no parser features
		// are configured.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			builder = factory.newDocumentBuilder();
			document = builder.newDocument();
		} catch (ParserConfigurationException e) {
			// The checked parser exception is wrapped so callers deal with one exception type; the
			// constructor then exits, so no half-built instance with a null document reaches a
			// caller.
			throw new BrilevelException("XML initialization error is generation of CryptainerKeyArchiveDOM.",e);
		}
		// Stored only after the document exists, so a failed construction never leaves a recorded
		// schema version behind.
		schemaVersion = schemaver;

		// The root and database elements give the output the shape of a database dump: each table
		// element below names a table, each row is one record, and each field element names a
		// column through its name attribute.
		Element root = document.createElement("mysqldump");
		document.appendChild(root);

		// Kept in a field, not as a local, because every add method appends its tables here rather
		// than to the root element.
		dbTag = document.createElement("database");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("brilevel");
		dbTag.setAttributeNode(nameAttr);
		Attr ctVersion = document.createAttribute("version");
		// The version attribute comes from ImportManager.LTKM_EXPORT_VERSION, so the export
		// carries whatever version number the import side defines at run time.
		ctVersion.setValue(Integer.toString(ImportManager.LTKM_EXPORT_VERSION));
		dbTag.setAttributeNode(ctVersion);
		Attr ctType = document.createAttribute("type");
		// TYPE_PARTIAL is a public static field that is not final, so its value at the moment of
		// construction is what gets written; reassigning it elsewhere changes the type attribute
		// of later documents only.
		ctType.setValue(TYPE_PARTIAL);
		dbTag.setAttributeNode(ctType);
		// Attaching the database element after its three attributes are set is not required by
		// DOM, but keeps the whole header built before any table is added.
		root.appendChild(dbTag);
	}

	/**
	 * Builds a keytable table with one row of eight fields in the order kid, algversion, flags,
	 * dcrkey, signature, r1r2, timestamp, meta. Numeric getters are written as decimal text
	 * through Long.toString, the three byte-valued getters go through KeyCatalog.stringify, and
	 * meta is written as given. A null key fails at the first getter call.
	 */
	private Element getKeyTableNode(BrilevelKey key) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("keytable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		// These three locals are reused by every field block; each block creates a fresh element
		// and attribute first, so reassigning them never alters a field that was already appended.
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		// Key ID
		fieldTag = document.createElement("field");
		// Every field follows one pattern: an element named field, a name attribute holding the
		// column name, and a single text child holding the value.
		fieldName = document.createAttribute("name");
		fieldName.setValue("kid");
		fieldTag.setAttributeNode(fieldName);
		// Long.toString yields plain decimal with a leading minus for negatives, so a key id of 42
		// becomes the text 42 and -7 becomes -7.
		temp = document.createTextNode(Long.toString(key.getKeyID()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Algorithm version
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("algversion");
		fieldTag.setAttributeNode(fieldName);
		// The algorithm version is widened to long text the same way, so a value of 3 is written
		// as 3 with no padding.
		temp = document.createTextNode(Long.toString(key.getAlgVersion()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Key flags
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("flags");
		fieldTag.setAttributeNode(fieldName);
		// Flags are written as a decimal number, not as hex or as separate bits; a flags value of
		// 5 appears as the text 5.
		temp = document.createTextNode(Long.toString(key.getFlags()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Encrypted Key.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("dcrkey");
		fieldTag.setAttributeNode(fieldName);
		// The key bytes are turned into text by KeyCatalog.stringify; the text format is whatever
		// that method produces, and the same call is used for signature and r1r2 so all three
		// share one encoding.
		temp = document.createTextNode(KeyCatalog.stringify(key.getKey()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Key signature.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("signature");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(KeyCatalog.stringify(key.getSignature()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// R1R2 value.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("r1r2");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(KeyCatalog.stringify(key.getR1R2()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Key timestamp.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("timestamp");
		fieldTag.setAttributeNode(fieldName);
		// The timestamp is written as a raw long; no date formatting or time zone is applied here.
		temp = document.createTextNode(Long.toString(key.getTimestamp()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Key meta.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("meta");
		fieldTag.setAttributeNode(fieldName);
		// Meta text is placed in a text node as is; a DOM serialiser escapes characters such as <
		// and & when writing, so no escaping is done at this point.
		temp = document.createTextNode(key.getMeta());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// The table element is returned detached; the add methods attach it under the database
		// element.
		return tableTag;
	}

	/**
	 * Builds an encryptedcktable table with one row of ckid, mkid and kid. Note the parameter
	 * order is ckid, mkid, keyid, while the add methods receive mkid before ckid and reorder them
	 * at the call.
	 */
	private Element getECKTableNode(String ckid,String mkid, long keyid) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("encryptedcktable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		// CK ID.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("ckid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(ckid);
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Corresponding Master Key.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("mkid");
		fieldTag.setAttributeNode(fieldName);
		// mkid is written verbatim as text; this method does no lookup or check that the master
		// key exists.
		temp = document.createTextNode(mkid);
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Key ID for this key.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("kid");
		fieldTag.setAttributeNode(fieldName);
		// The add methods pass key.getKeyID() here, the same value written as kid in the keytable
		// row, which is what ties the two tables together in the export; a key id of 42 appears as
		// 42 in both.
		temp = document.createTextNode(Long.toString(keyid));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		return tableTag;
	}

	/**
	 * Builds a cryptainerkeytable table whose single row has one ckid field, recording the
	 * cryptainer key id on its own.
	 */
	private Element getCryKeyTableNode(String ckid) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainerkeytable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		// CK ID.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("ckid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(ckid);
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		return tableTag;
	}

	/**
	 * Builds a configdbcktable table with one row whose columns are configdbid, then dfid only
	 * under schema 2.0, then ckid, version and status. The column order matters only as emitted;
	 * every value except dfid is written for every schema.
	 */
	private Element getCDBCKTableNode(String configdbid,String ckid,String dfid) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("configdbcktable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("configdbid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(configdbid);
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// The dfid column exists only in schema version 2.0
		if(schemaVersion == LTKMSystem.LTKM_SCHEMA_VER_2_0)
		{
			fieldTag = document.createElement("field");
			fieldName = document.createAttribute("name");
			fieldName.setValue("dfid");
			fieldTag.setAttributeNode(fieldName);
			// When the schema is not 2.0 the dfid argument is never read, so for other schemas any
			// value, null included, is accepted without effect.
			temp = document.createTextNode(dfid);
			fieldTag.appendChild(temp);
			rowTag.appendChild(fieldTag);
		}
		// The ckid column comes after the optional dfid, so under schema 2.0 a row reads
		// configdbid, dfid, ckid, version, status, and otherwise configdbid, ckid, version,
		// status.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("ckid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(ckid);
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("version");
		fieldTag.setAttributeNode(fieldName);
		// Version is fixed at 1 here for every exported row; it does not follow the keyversion
		// argument that the add methods pass on to getCryCKTableNode.
		temp = document.createTextNode(Integer.toString(1));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("status");
		fieldTag.setAttributeNode(fieldName);
		// Status is likewise fixed at 1 for every row, independent of any status held by the key
		// or the cryptainer.
		temp = document.createTextNode(Integer.toString(1));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		return tableTag;
	}

	/**
	 * Builds a cryptainercktable table with one row of cryptainerid, ckid and version, linking one
	 * cryptainer to one cryptainer key at a given key version. Public, so the returned element is
	 * detached until a caller appends it.
	 */
	public Element getCryCKTableNode(String ckid,String cid, int keyversion) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainercktable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		// Cryptainer ID
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		// The add methods pass crypt.getID() here, the same id used as cryptainerid in the
		// cryptainer and property tables appended right after, so all three rows join on it.
		temp = document.createTextNode(cid);
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// CK ID.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("ckid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(ckid);
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Key version.
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("version");
		fieldTag.setAttributeNode(fieldName);
		// The key version is written as decimal text; main passes 1, which is written as 1.
		temp = document.createTextNode(Integer.toString(keyversion));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		return tableTag;
	}

	/**
	 * Builds a cryptainertable table with one row of cryptainerid and cryptainername for a SAN
	 * cryptainer. Unlike getISCSICryTableNode and getCryTableNode, no name getter is called.
	 */
	public Element getSANCryTableNode(SANCryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainertable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainername");
		fieldTag.setAttributeNode(fieldName);
		// The name field is filled from a fixed literal rather than from the cryptainer object, so
		// the SAN row never carries a name taken from crypt.
		temp = document.createTextNode(new String(""));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		return tableTag;
	}

	/**
	 * Same single-row cryptainertable layout as the SAN builder, but the name comes from
	 * crypt.getName(), so the iSCSI row does carry the cryptainer's own name.
	 */
	public Element getISCSICryTableNode(ISCSICryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainertable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainername");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		return tableTag;
	}

	/**
	 * Same single-row cryptainertable layout for a pool cryptainer; like the SAN builder it fills
	 * the name from a literal rather than a getter.
	 */
	public Element getPoolCryTableNode(PoolCryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainertable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainername");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(new String(""));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		return tableTag;
	}

	/**
	 * Generic cryptainertable builder for the base Cryptainer type, taking both id and name from
	 * the object; used by addCryptainerKey.
	 */
	public Element getCryTableNode(Cryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainertable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainername");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		return tableTag;
	}

	/**
	 * Builds a cryptainerpropertiestable table for a SAN cryptainer as eleven rows, one per
	 * property, each holding cryptainerid, attribuiteid and attributevalue. The attribute ids run
	 * 200 through 210 in order: host port WWN, port WWN, lun, info, flags, status, type, start
	 * LBA, end LBA, start cleartext LBA, end cleartext LBA. Properties are stored as rows rather
	 * than columns, so adding a property means adding a row with a new id.
	 */
	public Element getSANCryPropTableNode(SANCryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainerpropertiestable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Host port WWN
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		// The column name attribuiteid is spelled the same way in every property table here; it
		// must match the column name the rest of the system uses, so a change here alone would
		// break the field's column mapping.
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		// Attribute ids are grouped per cryptainer kind: 100s for the generic table, 200s for SAN,
		// 300s for iSCSI and 400s for pool, so ids from different kinds never overlap in the
		// shared properties table.
		temp = document.createTextNode(Integer.toString(200));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getHostPortWWN());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Port WWN Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		// Every property row repeats the cryptainer id, since each row must stand alone as a
		// record keyed by cryptainer and attribute id.
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(201));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getPortWWN());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Lun Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(202));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getLun());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Info Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(203));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getInfo());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Flags Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(204));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// Integer-valued properties use Integer.toString and LBA values use Long.toString; either
		// way the value is stored as text in attributevalue, e.g. flags 5 becomes 5.
		temp = document.createTextNode(Integer.toString(crypt.getFlags()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Cryptainer Status Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(205));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getStatus()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Type Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(206));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getType()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Start LBA Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(207));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// LBAs are written as decimal longs, so a start LBA of 2048 appears as the text 2048 with
		// no unit.
		temp = document.createTextNode(Long.toString(crypt.getStartLBA()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// End LBA Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(208));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Long.toString(crypt.getEndLBA()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Start Cleartext LBA Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(209));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The cleartext LBA bounds come from separate getters from the start and end LBA, giving
		// four LBA rows in all, ids 207 to 210.
		temp = document.createTextNode(Long.toString(crypt.getStartClrtxtLBA()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// End Cleartext LBA Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(210));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Long.toString(crypt.getEndClrtxtLBA()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// The returned table holds all eleven rows; the first row was attached before the field
		// locals were reused.
		return tableTag;
	}

	/**
	 * Builds a cryptainerpropertiestable table for an iSCSI cryptainer as seven rows, attribute
	 * ids 300 through 306 in order: target name, lun, flags, status, type, start cleartext LBA,
	 * end cleartext LBA. Compared with the SAN table there are no WWN, info or plain LBA rows.
	 */
	public Element getISCSICryPropTableNode(ISCSICryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainerpropertiestable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Target name
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(300));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The target name text is the first property value; it sits on the same row as the first
		// cryptainerid field created above.
		temp = document.createTextNode(crypt.getTargetName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Lun Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(301));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The lun is written as returned by crypt.getLun(), with no conversion, since it is passed
		// straight to createTextNode.
		temp = document.createTextNode(crypt.getLun());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Flags Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(302));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getFlags()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Cryptainer Status Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(303));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getStatus()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Type Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(304));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getType()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Start Cleartext LBA Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(305));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The same kind of value is tagged 305 here but 209 in the SAN table, so an attribute id
		// only has meaning together with the cryptainer kind.
		temp = document.createTextNode(Long.toString(crypt.getStartClrtxtLBA()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// End Cleartext LBA Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(306));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Long.toString(crypt.getEndClrtxtLBA()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);		

		
		return tableTag;
	}

	/**
	 * Builds a cryptainerpropertiestable table for a pool cryptainer as eight rows, attribute ids
	 * 400 through 407 in order: pool label, media label, pool name, flags, status, expiration
	 * timestamp, purge timestamp, type.
	 */
	public Element getPoolCryPropTableNode(PoolCryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainerpropertiestable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		// Cryptainer ID
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute ID, Pool Label
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(400));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// Label and name values are passed through as text without conversion, while the later
		// flags, status, type and timestamp rows are turned into decimal text.
		temp = document.createTextNode(crypt.getPoolLabel());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Media Label
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute Id, Media Label
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(401));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getMediaLabel());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Pool Name
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute Id, Pool Name
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(402));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getPoolName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);		

		// Flags
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute Id, Flags
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(403));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getFlags()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);	

		// Status
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute Id, Status
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(404));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getStatus()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);	

		// Expiration
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute Id, Expiration
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(405));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The expiration timestamp is written as a raw decimal long, with no date formatting.
		temp = document.createTextNode(Long.toString(crypt.getExpirationTimestamp()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);		

		// Purge timestamp
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute Id, Purge timestamp
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(406));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The purge timestamp is written the same way as the expiration, as a raw decimal long.
		temp = document.createTextNode(Long.toString(crypt.getPurgeTimeStamp()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);		

		// Type
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Attribute Id, Type
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(407));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The type row comes last here, after the timestamps, whereas SAN and iSCSI tables place
		// type right after status; row order differs but each row carries its own id.
		temp = document.createTextNode(Integer.toString(crypt.getType()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		return tableTag;
	}

	/**
	 * Builds a cryptainerpropertiestable table for the base Cryptainer type as eight rows,
	 * attribute ids 100 through 107 in order: real share name, real server name, virtual share
	 * name, virtual server name, info, share info, flags, status. Unlike the three kind-specific
	 * tables it writes no type row.
	 */
	public Element getCryPropTableNode(Cryptainer crypt) {
		Element tableTag = document.createElement("table");
		Attr nameAttr = document.createAttribute("name");
		nameAttr.setValue("cryptainerpropertiestable");
		tableTag.setAttributeNode(nameAttr);
		Element rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);
		Element fieldTag;
		Attr fieldName;
		Node temp;
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		// Id 100 is paired with crypt.getRealShareName(), filling the first row, which was created
		// at the top of the method.
		temp = document.createTextNode(Integer.toString(100));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getRealShareName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Server Name Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(101));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getRealServerName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Cryptainer Virtual Share Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(102));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getVirtualShareName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Cryptainer Virtual Server Name Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(103));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getVirtualServerName());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Cryptainer Description Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(104));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		// The description row takes its value from crypt.getInfo(), the same getter the SAN table
		// writes under id 203.
		temp = document.createTextNode(crypt.getInfo());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Cryptainer Share Info Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(105));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getShareInfo());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);

		// Cryptainer Flags Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(106));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getFlags()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Cryptainer Status Row
		rowTag = document.createElement("row");
		tableTag.appendChild(rowTag);

		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("cryptainerid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(crypt.getID());
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attribuiteid");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(107));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		fieldTag = document.createElement("field");
		fieldName = document.createAttribute("name");
		fieldName.setValue("attributevalue");
		fieldTag.setAttributeNode(fieldName);
		temp = document.createTextNode(Integer.toString(crypt.getStatus()));
		fieldTag.appendChild(temp);
		rowTag.appendChild(fieldTag);
		
		// Returns all eight rows attached to the one table element.
		return tableTag;
	}

	/**
	 * Appends, in order, keytable, encryptedcktable, cryptainerkeytable and configdbcktable, then,
	 * if crypt is not null, cryptainercktable, cryptainertable and the SAN properties table. A
	 * call with a cryptainer adds seven table elements, one without adds four. key must not be
	 * null, since its getters are called first.
	 */
	public void addSANCryptainerKey(BrilevelKey key, String mkid, String ckid, String configdbid, String dfid, SANCryptainer crypt, int keyversion) {
		Element tableTag = getKeyTableNode(key);
		dbTag.appendChild(tableTag);
		// mkid and ckid arrive in the opposite order to getECKTableNode's parameters and are
		// swapped here; the kid comes from the same key already written to keytable.
		tableTag = getECKTableNode(ckid,mkid,key.getKeyID());
		dbTag.appendChild(tableTag);
		tableTag = getCryKeyTableNode(ckid);
		dbTag.appendChild(tableTag);
		tableTag = getCDBCKTableNode(configdbid,ckid,dfid);
		dbTag.appendChild(tableTag);
		// A null cryptainer still yields a complete key export; only the cryptainer link,
		// cryptainer row and property rows are left out.
		if(crypt != null)
		{
			// keyversion is used only here, in the cryptainercktable row; the configdbcktable row
			// written above always carries version 1.
			tableTag = getCryCKTableNode(ckid, crypt.getID(), keyversion);
			dbTag.appendChild(tableTag);
			tableTag = getSANCryTableNode(crypt); 
			dbTag.appendChild(tableTag);
			tableTag = getSANCryPropTableNode(crypt);
			dbTag.appendChild(tableTag);
		}
	}

	/**
	 * Same table sequence as addSANCryptainerKey, but with the iSCSI cryptainer and property
	 * builders, so the cryptainer row carries the iSCSI name and seven property rows follow.
	 */
	public void addISCSICryptainerKey(BrilevelKey key, String mkid, String ckid, String configdbid, String dfid, ISCSICryptainer crypt, int keyversion) {
		Element tableTag = getKeyTableNode(key);
		dbTag.appendChild(tableTag);
		tableTag = getECKTableNode(ckid,mkid,key.getKeyID());
		dbTag.appendChild(tableTag);
		tableTag = getCryKeyTableNode(ckid);
		dbTag.appendChild(tableTag);
		tableTag = getCDBCKTableNode(configdbid, ckid, dfid);
		dbTag.appendChild(tableTag);
		if(crypt != null)
		{
			tableTag = getCryCKTableNode(ckid, crypt.getID(), keyversion);
			dbTag.appendChild(tableTag);
			tableTag = getISCSICryTableNode(crypt); 
			dbTag.appendChild(tableTag);
			tableTag = getISCSICryPropTableNode(crypt);
			dbTag.appendChild(tableTag);
		}
	}

	/**
	 * Same table sequence again, using the pool cryptainer builders, which give a cryptainer row
	 * without a name getter and eight property rows with ids 400 to 407.
	 */
	public void addPoolCryptainerKey(BrilevelKey key, String mkid, String ckid, String configdbid, String dfid, PoolCryptainer crypt, int keyversion) {
		Element tableTag = getKeyTableNode(key);
		dbTag.appendChild(tableTag);
		tableTag = getECKTableNode(ckid,mkid,key.getKeyID());
		dbTag.appendChild(tableTag);
		tableTag = getCryKeyTableNode(ckid);
		dbTag.appendChild(tableTag);
		tableTag = getCDBCKTableNode(configdbid, ckid, dfid);
		dbTag.appendChild(tableTag);
		if(crypt != null)
		{
			tableTag = getCryCKTableNode(ckid, crypt.getID(), keyversion);
			dbTag.appendChild(tableTag);
			tableTag = getPoolCryTableNode(crypt); 
			dbTag.appendChild(tableTag);
			tableTag = getPoolCryPropTableNode(crypt);
			dbTag.appendChild(tableTag);
		}
	}

	/**
	 * Same table sequence for the base Cryptainer type, using getCryTableNode and
	 * getCryPropTableNode, which write ids 100 to 107.
	 */
	public void addCryptainerKey(BrilevelKey key, String mkid, String ckid, String configdbid, String dfid, Cryptainer crypt, int keyversion) {
		Element tableTag = getKeyTableNode(key);
		dbTag.appendChild(tableTag);
		tableTag = getECKTableNode(ckid,mkid,key.getKeyID());
		dbTag.appendChild(tableTag);
		tableTag = getCryKeyTableNode(ckid);
		dbTag.appendChild(tableTag);
		tableTag = getCDBCKTableNode(configdbid, ckid, dfid);
		dbTag.appendChild(tableTag);
		if(crypt != null)
		{
			tableTag = getCryCKTableNode(ckid, crypt.getID(), keyversion);
			dbTag.appendChild(tableTag);
			tableTag = getCryTableNode(crypt); 
			dbTag.appendChild(tableTag);
			tableTag = getCryPropTableNode(crypt);
			dbTag.appendChild(tableTag);
		}
	}

	/**
	 * @return Returns the document.
	 */
	public Document getDocument() {
		// The field itself is returned, so any add call made after this still changes the tree the
		// caller holds.
		return document;
	}

	/**
	 * Builds one exporter with the system's current schema version, adds a single SAN key export
	 * built from fixed sample values with key version 1, and writes the document to a file through
	 * DOMUtil.writeXmlToFile.
	 */
	public static void main(String[] args) {
		try {
			// The schema version is read from LTKMSystem at run time, so whether the dfid column
			// appears depends on that setting.
			LTKMSecureCryptainerExportDOM dom =new LTKMSecureCryptainerExportDOM(LTKMSystem.getSchemaVersion());
			BrilevelKey key = new BrilevelKey(0L,0,0,new byte[10],new byte[10],new byte[10],0L,new String("test"));
			dom.addSANCryptainerKey(key,new String(""),new String(""),new String(""),new String(),
									new SANCryptainer("","","","","",0,0,0,0L,0L,0L,0L),1);
			// The file name is fixed in code and written by DOMUtil.writeXmlToFile; no path is
			// taken from args.
			DOMUtil.writeXmlToFile("c:\\testxml",dom.getDocument());
		} catch (Exception e) {
			// The catch covers the constructor's exception and any failure while writing; it only
			// prints the stack trace, so main ends normally either way.
			e.printStackTrace();
		}
	}

	/**
	 * Set once in the constructor and used by every builder to create nodes; nodes must come from
	 * this document to be appended under dbTag.
	 */
	private Document document = null;
	/**
	 * Parent of every table element that the add methods append.
	 */
	private Element dbTag;
	/**
	 * Read only by getCDBCKTableNode to decide whether the dfid column is written.
	 */
	private int schemaVersion = 0;		//Schemaversion of LTKMDB
	/*
	 * Type field of mysqldump is defining the type of Xml file generated. 
	 */
	public static String TYPE_PARTIAL = "partial";		//Type of Xml file generated for just one cryptainer.
}
