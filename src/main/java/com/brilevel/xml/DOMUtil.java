/*
 * Serializes a DOM document as UTF-8 XML through an identity Transformer, either to a caller's
 * stream or to a named file that it opens and closes itself.
 */
package com.brilevel.xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes DOM documents as UTF-8 XML.
 */

public class DOMUtil
{
    public static void writeXmlToFile(String filename, Document doc)
    {
        try
        {
            OutputStream os = new FileOutputStream(filename);
            try
            {
                writeXmlToOutputStream(os, doc);
            }
            finally
            {
                // The file is closed in the finally block, so it is released even when
                // serialization throws.
                os.close();
            }
        }
        catch (IOException e)
        {
            // Errors from opening, writing or closing surface as an unchecked exception that names
            // the file.
            throw new RuntimeException("Could not write " + filename, e);
        }
    }

    public static void writeXmlToOutputStream(OutputStream os, Document doc) throws IOException
    {
        try
        {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(os));
            // The stream is flushed but left open, because the caller owns it.
            os.flush();
        }
        catch (javax.xml.transform.TransformerException e)
        {
            // Callers see one exception type, carrying only the transformer error's text.
            throw new IOException(e.toString());
        }
    }
}
