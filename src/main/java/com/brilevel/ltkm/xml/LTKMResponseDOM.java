/*
 * Builds a DOM for a version 1 key response entirely in the constructor: a Brilevel root holding
 * one LKMResponse element with three text children. getDocument then returns it, and the static
 * addText helper is shared with the version 2 builder.
 */
package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.LTKMResponse;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the version 1 answer to a key query:
 * <Brilevel><LKMResponse version="1"><MasterKeyID/><CryptainerKeyID/><Key>hex</Key></LKMResponse></Brilevel>
 */
public class LTKMResponseDOM {
	private Document document = null;

	public LTKMResponseDOM(LTKMResponse rsp) throws BrilevelException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new BrilevelException("XML initialization error is generation of LTKMResponseDOM.", e);
		}
		Element root = document.createElement("Brilevel");
		document.appendChild(root);
		Element rspTag = document.createElement("LKMResponse");
		// The version attribute comes from the response object rather than being fixed at 1.
		rspTag.setAttribute("version", Integer.toString(rsp.getVersion()));
		root.appendChild(rspTag);
		addText(document, rspTag, "MasterKeyID", rsp.getMasterKeyID());
		addText(document, rspTag, "CryptainerKeyID", rsp.getCryptainerKeyID());
		addText(document, rspTag, "Key", new String(rsp.getKey()));
	}

	/**
	 * Creates the element and its text node in the given document and appends it as the last
	 * child, so the order of calls sets the element order.
	 */
	static void addText(Document document, Element parent, String tag, String text) {
		Element e = document.createElement(tag);
		e.appendChild(document.createTextNode(text));
		parent.appendChild(e);
	}

	public Document getDocument() {
		return document;
	}
}
