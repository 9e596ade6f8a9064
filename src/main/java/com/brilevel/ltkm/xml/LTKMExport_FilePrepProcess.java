package com.brilevel.ltkm.xml;

import com.brilevel.ltkm.ImportManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 *	This class prepares the raw database dump of the ImportManager for export:
 *	the field values are escaped for XML, the database element gets the
 *	current export version, and the result is written in UTF-8, so that
 *	LTKMExport_ImportXMLProcess reads it back.
 */
public class LTKMExport_FilePrepProcess {
	public LTKMExport_FilePrepProcess(String inFile, String outFile) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(inFile)), "UTF-8");
		Writer out = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");
		try {
			// add the export version to the database element
			int pos = text.indexOf(DATABASE_TAG);
			if (pos < 0) {
				throw new IOException("No database element in " + inFile);
			}
			out.write(text, 0, pos);
			out.write("<database name=\"brilevel\" version=\"" + ImportManager.LTKM_EXPORT_VERSION + "\">");
			pos += DATABASE_TAG.length();

			// copy the text, escaping each field value
			int start;
			while ((start = text.indexOf(FIELD_START, pos)) >= 0) {
				int valueStart = text.indexOf("\">", start) + 2;
				int valueEnd = getValueEnd(text, valueStart);
				out.write(text, pos, valueStart - pos);
				out.write(escape(text.substring(valueStart, valueEnd)));
				pos = valueEnd;
			}
			out.write(text, pos, text.length() - pos);
		} finally {
			out.close();
		}
	}

	/**
	 * A value ends at the "</field>" line end that is followed by the next field or the row end;
	 * a value may span lines.
	 */
	private static int getValueEnd(String text, int from) throws IOException {
		int end = from;
		while ((end = text.indexOf(FIELD_END, end)) >= 0) {
			if (text.startsWith(FIELD_START, end + FIELD_END.length())
					|| text.startsWith(ROW_END, end + FIELD_END.length())) {
				return end;
			}
			end++;
		}
		throw new IOException("Unterminated field in the database dump");
	}

	/**
	 * Escapes the characters that XML text cannot hold as they are;
	 * a carriage return is kept as a character reference, as a parser would turn it into a line feed.
	 */
	private static String escape(String value) {
		StringBuffer buffer = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&') {
				buffer.append("&amp;");
			} else if (c == '<') {
				buffer.append("&lt;");
			} else if (c == '>') {
				buffer.append("&gt;");
			} else if (c == '\r') {
				buffer.append("&#13;");
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	private static final String DATABASE_TAG = "<database name=\"brilevel\">";
	private static final String FIELD_START = "\t\t\t<field name=\"";
	private static final String FIELD_END = "</field>\n";
	private static final String ROW_END = "\t\t</row>\n";
}
