/*
 * Applies an XSLT stylesheet to an XML stream and writes the result to an output stream. The XML
 * is parsed into a DOM first, which the transformer reads, and the stylesheet is compiled again on
 * every call.
 */
package org.talsafen.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XMLUtil {

    public static void transform(InputStream xsl, InputStream xml, OutputStream out)
            throws ParserConfigurationException, SAXException, IOException, TransformerException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps each element's namespace URI in the DOM, and the stylesheet's
        // namespaced match patterns depend on it.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(xml);
        TransformerFactory.newInstance().newTransformer(new StreamSource(xsl))
                .transform(new DOMSource(document), new StreamResult(out));
    }

}
