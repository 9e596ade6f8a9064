/*
 * Builds an in-memory DOM tree for a cryptainer key archive: a Brilevel root holding one
 * CryptainerKeyFile element. That element's version attribute follows the crypto generation passed
 * to the constructor. Each add method appends one CryptainerInfo child tagged by a type attribute,
 * holding the key ID, encrypting master key ID, type-specific location fields and key bytes turned
 * into text by KeyCatalog.stringify. The constructor must run first, because it creates the
 * document and the shared ckfTag that every add method appends to. Entries appear in call order,
 * and getDocument hands back the tree for serialising.
 */
package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.unitobjects.ISCSICryptainer;
import com.brilevel.ltkm.unitobjects.KeyArchive;
import com.brilevel.ltkm.unitobjects.PoolCryptainer;
import com.brilevel.ltkm.unitobjects.SANCryptainer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This builds an XML document which stores cryptainer keys and their encrypting master key IDs.
 */

public class CryptainerKeyArchiveDOM {

    /**
     * A parser configuration failure is rethrown as BrilevelException, so no half-built object is
     * returned.
     */
    public CryptainerKeyArchiveDOM(int version) throws BrilevelException{
    	DocumentBuilder builder = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try{
            builder = factory.newDocumentBuilder();
            document = builder.newDocument();
        }catch(ParserConfigurationException e){
            throw new BrilevelException("XML initialization error is generation of CryptainerKeyArchiveDOM.", e);
        }       

    	Element root = document.createElement("Brilevel");
    	document.appendChild(root);

    	// Kept in a field because every add method appends its entries under this element rather
    	// than under the root.
    	ckfTag = document.createElement("CryptainerKeyFile");
    	Attr ckfVersion = document.createAttribute("version");

    	// Only the two KeyArchive generation constants pick a value; for any other number setValue
    	// is never called. CKF_VERSION_1 and CKF_VERSION_2 are instance field initialisers, which
    	// Java runs before the constructor body, so they are already set here.
    	if(version == KeyArchive.CRYPTO_GEN_1)
    		ckfVersion.setValue(CKF_VERSION_1);
    	else if (version == KeyArchive.CRYPTO_GEN_2)
    		ckfVersion.setValue(CKF_VERSION_2);

    	ckfTag.setAttributeNode(ckfVersion);
    	root.appendChild(ckfTag);
    }

    
    /**
     * Writes a type="nas" entry with just the key ID, master key ID and key; unlike the SAN and
     * iSCSI variants it has no location or R1R2 elements.
     */
    public void addNASCryptainerKeyInfo(String ckid,String emkid,byte[] key){

    	Element cinfoTag = document.createElement("CryptainerInfo");    	    	
	Attr cInfoType = document.createAttribute("type");
        cInfoType.setValue("nas");
        cinfoTag.setAttributeNode(cInfoType);
    	ckfTag.appendChild(cinfoTag);

    	Element ckiTag = document.createElement("CryptainerKeyID");
    	Node temp1 = document.createTextNode(ckid);
    	ckiTag.appendChild (temp1);
    	cinfoTag.appendChild(ckiTag);

    	Element emkiTag = document.createElement("EncryptingMasterKeyID");
    	Node temp2 = document.createTextNode(emkid);
    	emkiTag.appendChild(temp2);
    	cinfoTag.appendChild(emkiTag);

        Element fileEnc = document.createElement("Key");
    	cinfoTag.appendChild(fileEnc);

    	// The key bytes go through KeyCatalog.stringify, the same conversion used for every Key
    	// and R1R2 element in this class.
    	Node temp6 = document.createTextNode(KeyCatalog.stringify(key));
    	fileEnc.appendChild(temp6);
    
    }

    /**
     * A poolkeytype equal to POOL_CRYPT_TYPE_POOL yields type="pool", and any other value yields
     * "tape". The entry carries pool and media labels ahead of the key.
     */
    public void addPoolCryptainerKeyInfo(String ckid, String emkid, String poolLabel, String mediaLabel, byte[] r1r2, byte[] enckey, int poolkeytype){
    	Element cinfoTag = document.createElement("CryptainerInfo");
        Attr cInfoType = document.createAttribute("type");

        if(poolkeytype == PoolCryptainer.POOL_CRYPT_TYPE_POOL)
    		cInfoType.setValue("pool");
        else
            cInfoType.setValue("tape");

        cinfoTag.setAttributeNode(cInfoType);
    	ckfTag.appendChild(cinfoTag);

    	Element ckiTag = document.createElement("CryptainerKeyID");
    	Node temp1 = document.createTextNode(ckid);
    	ckiTag.appendChild (temp1);
    	cinfoTag.appendChild(ckiTag);

    	Element emkiTag = document.createElement("EncryptingMasterKeyID");
    	Node temp2 = document.createTextNode(emkid);
    	emkiTag.appendChild(temp2);
    	cinfoTag.appendChild(emkiTag);

	    // Pool and tape entries both use these FCTape-prefixed element names.
	    Element pstring = document.createElement("FCTapePoolLabel");
        cinfoTag.appendChild(pstring);

        Node tmp1 = document.createTextNode(poolLabel);
        pstring.appendChild(tmp1);

        Element mediastring = document.createElement("FCTapeMediaLabel");
    	cinfoTag.appendChild(mediastring); 

    	Node tmp3 = document.createTextNode(mediaLabel);
    	mediastring.appendChild(tmp3); 


        Element enckeyTag = document.createElement("Key");
    	cinfoTag.appendChild(enckeyTag);

    	Node tmp9 = document.createTextNode(KeyCatalog.stringify(enckey));
    	enckeyTag.appendChild(tmp9);

    }

    /**
     * Uses the SAN entry's layout minus the WWN and full-LBA elements: target name and LUN, the
     * clear-text LBA range, R1R2 and the key. Only ISCSI_CRYPT_TYPE_DISK gives "iscsi-disk"; every
     * other sankeytype gives "iscsi-tape".
     */
    public void addISCSICryptainerKeyInfo(String ckid, String emkid, String targetName, String lun, long start_clrtxt_lba, long end_clrtxt_lba, byte[] r1r2, byte[] enckey, int sankeytype){
	Element cinfoTag = document.createElement("CryptainerInfo");   
	Attr cInfoType = document.createAttribute("type");

	if(sankeytype == ISCSICryptainer.ISCSI_CRYPT_TYPE_DISK)
            	cInfoType.setValue("iscsi-disk");
    	else
            	cInfoType.setValue("iscsi-tape");

    	cinfoTag.setAttributeNode(cInfoType);
    	ckfTag.appendChild(cinfoTag);

    	Element ckiTag = document.createElement("CryptainerKeyID");
    	Node temp1 = document.createTextNode(ckid);
    	ckiTag.appendChild (temp1);
    	cinfoTag.appendChild(ckiTag);

    	Element emkiTag = document.createElement("EncryptingMasterKeyID");
    	Node temp2 = document.createTextNode(emkid);
    	emkiTag.appendChild(temp2);
    	cinfoTag.appendChild(emkiTag);

    	Element iscsiname = document.createElement("ISCSIName");
    	cinfoTag.appendChild(iscsiname);
    	Node tmp1 = document.createTextNode(targetName);
    	iscsiname.appendChild(tmp1);

    	Element lunstring = document.createElement("Lun");
    	cinfoTag.appendChild(lunstring); 
    	Node tmp3 = document.createTextNode(lun);
    	lunstring.appendChild(tmp3);       

	Element startclrtxtlba = document.createElement("Start_Clrtxt_LBA");
	cinfoTag.appendChild(startclrtxtlba); 
	// LBAs are written as decimal text via Long.toString, so 2048 becomes "2048", and readers must
	// parse them back as longs.
	Node tmp6 = document.createTextNode(Long.toString(start_clrtxt_lba));
	startclrtxtlba.appendChild(tmp6);       

	Element endclrtxtlba = document.createElement("End_Clrtxt_LBA");
	cinfoTag.appendChild(endclrtxtlba); 
	Node tmp7 = document.createTextNode(Long.toString(end_clrtxt_lba));
	endclrtxtlba.appendChild(tmp7);       

	Element r1r2Tag = document.createElement("R1R2");
	cinfoTag.appendChild(r1r2Tag);

	Node tmp8 = document.createTextNode(KeyCatalog.stringify(r1r2));
	r1r2Tag.appendChild(tmp8);

	Element enckeyTag = document.createElement("Key");
	cinfoTag.appendChild(enckeyTag);

	Node tmp9 = document.createTextNode(KeyCatalog.stringify(enckey));
	enckeyTag.appendChild(tmp9);
    }

    /**
     * Writes the fullest entry in a fixed element order: node and port WWN, LUN, both LBA ranges,
     * R1R2 and the encrypted key. A sankeytype equal to SANCryptainer.SAN_CRYPT_TYPE_DISK (10001)
     * gives "san-disk"; any other value, such as 10002, gives "san-tape".
     */
    public void addSANCryptainerKeyInfo(String ckid, String emkid, String node_wwn, String port_wwn, String lun, long start_lba, long end_lba,long start_clrtxt_lba, long end_clrtxt_lba, byte[] r1r2, byte[] enckey, int sankeytype){
    	Element cinfoTag = document.createElement("CryptainerInfo");   
    	Attr cInfoType = document.createAttribute("type");

    	if(sankeytype == SANCryptainer.SAN_CRYPT_TYPE_DISK)
    		cInfoType.setValue("san-disk");
        else
    		cInfoType.setValue("san-tape");

    	cinfoTag.setAttributeNode(cInfoType);
    	// The entry is attached before its children are filled in, which DOM permits; the children
    	// appear in the order they are appended below.
    	ckfTag.appendChild(cinfoTag);

    	Element ckiTag = document.createElement("CryptainerKeyID");
    	Node temp1 = document.createTextNode(ckid);
    	ckiTag.appendChild (temp1);
    	cinfoTag.appendChild(ckiTag);

    	Element emkiTag = document.createElement("EncryptingMasterKeyID");
    	Node temp2 = document.createTextNode(emkid);
    	emkiTag.appendChild(temp2);
    	cinfoTag.appendChild(emkiTag);

    	Element nodewwn = document.createElement("Node_WWN");
    	cinfoTag.appendChild(nodewwn);
    	Node tmp1 = document.createTextNode(node_wwn);
    	nodewwn.appendChild(tmp1);

    	Element portwwn = document.createElement("Port_WWN");
    	cinfoTag.appendChild(portwwn); 
    	Node tmp2 = document.createTextNode(port_wwn);
    	portwwn.appendChild(tmp2);

    	Element lunstring = document.createElement("Lun");
    	cinfoTag.appendChild(lunstring); 
    	Node tmp3 = document.createTextNode(lun);
    	lunstring.appendChild(tmp3);
    
	// Both LBA ranges are written exactly as passed; nothing here checks that a start is not
	// greater than its end.
	Element startlba = document.createElement("Start_LBA");
	cinfoTag.appendChild(startlba);
	Node tmp4 = document.createTextNode(Long.toString(start_lba));
	startlba.appendChild(tmp4);

	Element endlba = document.createElement("End_LBA");
	cinfoTag.appendChild(endlba); 
	Node tmp5 = document.createTextNode(Long.toString(end_lba));
	endlba.appendChild(tmp5);

	Element startclrtxtlba = document.createElement("Start_Clrtxt_LBA");
	cinfoTag.appendChild(startclrtxtlba); 
	Node tmp6 = document.createTextNode(Long.toString(start_clrtxt_lba));
	startclrtxtlba.appendChild(tmp6);       

	Element endclrtxtlba = document.createElement("End_Clrtxt_LBA");
	cinfoTag.appendChild(endclrtxtlba); 
	Node tmp7 = document.createTextNode(Long.toString(end_clrtxt_lba));
	endclrtxtlba.appendChild(tmp7);       

	// R1R2 comes before Key in every SAN and iSCSI entry.
	Element r1r2Tag = document.createElement("R1R2");
	cinfoTag.appendChild(r1r2Tag);

	Node tmp8 = document.createTextNode(KeyCatalog.stringify(r1r2));
	r1r2Tag.appendChild(tmp8);

	Element enckeyTag = document.createElement("Key");
	cinfoTag.appendChild(enckeyTag);

	Node tmp9 = document.createTextNode(KeyCatalog.stringify(enckey));
	enckeyTag.appendChild(tmp9);
    }

    /**
     * Returns the live document, not a copy, so entries added after this call still show up in the
     * returned tree.
     */
    public Document getDocument(){
        return document;
    }
    
    public static void main(String argv[]){

    }   
 
    /**
     * Set once by the constructor and shared by all add methods.
     */
    private Document document = null;
    private Element ckfTag;
    private final String CKF_VERSION = "1.0"; //Unused
    /**
     * These values fill the version attribute; the constructor reads them.
     */
    public String CKF_VERSION_1 = "1.0";
    public String CKF_VERSION_2 = "2.0";
}
