package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
Builds the XML response document for a DB backup request.
*/
public class LKMDBBackupResponseDOM {
	private Document document = null;
	private Element ltkmTag;
	private Attr mVersion;

	/**
	 * Every response built by this class carries this version.
	 */
	public final static String DBBACKUP_RESPONSE_VERSION="2.0";
	/**
	  * Create the XML document structure.
	  */
    public LKMDBBackupResponseDOM() throws BrilevelException{
		buildCode();
    }

	private void buildCode() throws BrilevelException{
	

		DocumentBuilder builder = null;
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try{
    		builder = factory.newDocumentBuilder();
			document = builder.newDocument();
		}catch(ParserConfigurationException e){
            throw new BrilevelException("XML initialization error is generation of LKMResponseDOM.", e);
        }		

		Element root = document.createElement("Brilevel");
		document.appendChild(root);

		ltkmTag = document.createElement("DBBackup_Response");
		mVersion = document.createAttribute("version");
        mVersion.setValue(LKMDBBackupResponseDOM.DBBACKUP_RESPONSE_VERSION);
		ltkmTag.setAttributeNode(mVersion); 
		root.appendChild(ltkmTag);

	}



	/**
	 * Method setResponse
	 * <br>This takes a boolean value, and adds the corresponding TextNode
	 * to the structure.
	 *
	 * @param    status              a  boolean
	 */
	public void setResponse( boolean status){
            // Each call appends another text node. Calling true and then false serializes as
            // "OKERROR".
            if(status == true){
		Node temp = document.createTextNode("OK");
		ltkmTag.appendChild (temp);
		}else{
		Node temp = document.createTextNode("ERROR");
		ltkmTag.appendChild (temp);
		}
	}

	/**
	 * Returns the Document
	 * @return Document     
	 */
	public Document getDocument(){
		return document;
	}
	
}
