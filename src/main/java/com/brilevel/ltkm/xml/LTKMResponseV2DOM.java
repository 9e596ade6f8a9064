/*
 * Builds a DOM for a version 2 key response in the constructor. The root and LKMResponse elements
 * come first, then one KeyInfo per key index, filled from that index's BrilevelKey and from the
 * response's per-index getters. Fields that come back null are dropped by the private addText
 * wrapper, which delegates to LTKMResponseDOM.addText; getDocument returns the result.
 */
package com.brilevel.ltkm.xml;

import com.brilevel.error.BrilevelException;
import com.brilevel.ltkm.KeyCatalog;
import com.brilevel.ltkm.unitobjects.BrilevelKey;
import com.brilevel.ltkm.unitobjects.LTKMResponseV2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the version 2 answer to a key query: <Brilevel><LKMResponse version="2"> with one <KeyInfo> per key
 * (MasterKeyID, CryptainerKeyID, KeyID, AlgVersion, Flags, Key, Signature, R1R2, Timestamp, Meta and the
 * cryptainer's HostWWN, PortWWN, Lun, ISCSIName, PoolLabel, MediaLabel, TapeType, ExpirationTime, PurgeTime
 * where it has them). No keys gives an empty LKMResponse.
 */
public class LTKMResponseV2DOM {
	private Document document = null;

	public LTKMResponseV2DOM(LTKMResponseV2 rsp) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new BrilevelException("XML initialization error is generation of LTKMResponseV2DOM.", e);
		}
		Element root = document.createElement("Brilevel");
		document.appendChild(root);
		Element rspTag = document.createElement("LKMResponse");
		rspTag.setAttribute("version", Integer.toString(rsp.getVersion()));
		root.appendChild(rspTag);

		// The same index i selects the BrilevelKey and every per-key string, so all of rsp's
		// indexed getters must follow one key order.
		for (int i = 0; i < rsp.getNumberOfKeys(); i++) {
			Element keyTag = document.createElement("KeyInfo");
			// keyTag is attached before it is filled, and each addText appends, so the child order
			// in the output follows these lines.
			rspTag.appendChild(keyTag);
			BrilevelKey key = rsp.getKey(i);
			addText(keyTag, "MasterKeyID", rsp.getMasterKeyID(i));
			addText(keyTag, "CryptainerKeyID", rsp.getCryptainerKeyID(i));
			addText(keyTag, "KeyID", Long.toString(key.getKeyID()));
			addText(keyTag, "AlgVersion", Integer.toString(key.getAlgVersion()));
			addText(keyTag, "Flags", Integer.toString(key.getFlags()));
			addText(keyTag, "Key", KeyCatalog.stringify(key.getKey()));
			addText(keyTag, "Signature", KeyCatalog.stringify(key.getSignature()));
			addText(keyTag, "R1R2", KeyCatalog.stringify(key.getR1R2()));
			addText(keyTag, "Timestamp", Long.toString(key.getTimestamp()));
			addText(keyTag, "Meta", key.getMeta());
			addText(keyTag, "HostWWN", rsp.getHostWWN(i));
			addText(keyTag, "PortWWN", rsp.getPortWWN(i));
			addText(keyTag, "Lun", rsp.getLun(i));
			addText(keyTag, "ISCSIName", rsp.getISCSIName(i));
			// A non-null pool label switches on the tape block. Inside it, TapeType,
			// ExpirationTime and PurgeTime always appear because numbers never stringify to null,
			// while a null MediaLabel is still dropped. With no pool label, a KeyInfo ends at
			// ISCSIName or at the last non-null field before it.
			if (rsp.getPoolLabel(i) != null) {
				addText(keyTag, "PoolLabel", rsp.getPoolLabel(i));
				addText(keyTag, "MediaLabel", rsp.getMediaLabel(i));
				addText(keyTag, "TapeType", Integer.toString(rsp.getTapeType(i)));
				addText(keyTag, "ExpirationTime", Long.toString(rsp.getExpirationTime(i)));
				addText(keyTag, "PurgeTime", Long.toString(rsp.getPurgeTime(i)));
			}
		}
	}

	/** adds <tag>text</tag>, nothing when text is null */
	private void addText(Element parent, String tag, String text) {
		// Checking for null means createTextNode never receives null, and the element is left out
		// instead of being written empty.
		if (text != null)
			LTKMResponseDOM.addText(document, parent, tag, text);
	}

	public Document getDocument() {
		return document;
	}
}
