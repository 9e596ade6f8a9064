/*
 * Parses a key-query XML string with DOM into an LTKMQuery. It requires an LKMQuery element below
 * the root, a numeric version attribute and at least one MasterKeyID. A CryptainerKeyID selects
 * the ID-lookup constructor and ignores every filter tag. Without one, the optional filters are
 * read, and absent ones are passed as null or, for the timestamps, as LTKMQuery.NOT_SPECIFIED.
 */
package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.unitobjects.LTKMQuery;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a DataFort's key query:
 * <Brilevel><LKMQuery version="1|2"><MasterKeyID/>...<CryptainerKeyID/> and, for version 2, the optional filters
 * <HostWWN/><PortWWN/><Lun/><StartTimestamp/><EndTimestamp/><ISCSIName/><PoolLabel/><MediaLabel/></LKMQuery></Brilevel>
 */
public class LTKMQueryDOM {

	public static LTKMQuery processQueryInToRequest(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Disallowing DOCTYPE means no entity declarations are read; a document that contains one
		// fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		NodeList queries = document.getDocumentElement().getElementsByTagName("LKMQuery");
		if (queries.getLength() == 0)
			throw new BrilevelException("no LKMQuery in the request");
		Element query = (Element) queries.item(0);
		// A missing or non-numeric version attribute makes parseInt throw, which rejects the
		// query.
		int version = Integer.parseInt(query.getAttribute("version"));

		// getElementsByTagName searches all descendants, so every MasterKeyID inside the query
		// counts, in document order.
		NodeList mkidTags = query.getElementsByTagName("MasterKeyID");
		if (mkidTags.getLength() == 0)
			throw new BrilevelException("no MasterKeyID in the request");
		String[] mkids = new String[mkidTags.getLength()];
		for (int i = 0; i < mkids.length; i++)
			mkids[i] = mkidTags.item(i).getTextContent().trim();

		String ckid = getText(query, "CryptainerKeyID");
		if (ckid != null)
			return new LTKMQuery(version, mkids, ckid);

		String start = getText(query, "StartTimestamp");
		String end = getText(query, "EndTimestamp");
		// A present timestamp must be a decimal long, or Long.parseLong throws.
		return new LTKMQuery(version, mkids, getText(query, "HostWWN"), getText(query, "PortWWN"), getText(query, "Lun"),
				(start == null) ? LTKMQuery.NOT_SPECIFIED : Long.parseLong(start),
				(end == null) ? LTKMQuery.NOT_SPECIFIED : Long.parseLong(end),
				getText(query, "ISCSIName"), getText(query, "PoolLabel"), getText(query, "MediaLabel"));
	}

	/**
	 * Only the first match is used, and its text is trimmed; a present but empty element still
	 * yields a non-null value and so counts as given.
	 */
	private static String getText(Element parent, String tag) {
		NodeList tags = parent.getElementsByTagName(tag);
		if (tags.getLength() == 0)
			return null;
		return tags.item(0).getTextContent().trim();
	}
}
