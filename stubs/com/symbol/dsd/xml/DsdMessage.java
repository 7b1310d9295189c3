// Stand-in for the MX framework's DSD XML library (com.symbol.dsd.xml), which no registry
// serves: a small working replacement on the JDK's DOM, with only the members this app calls.
package com.symbol.dsd.xml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A wap-provisioningdoc message. Text that is not well-formed XML gives a message in which
 * every lookup finds nothing and which throws when it is edited or printed.
 */
public class DsdMessage {
    final Document document;

    DsdMessage(Document document) {
        this.document = document;
    }

    public DsdMessage(String text) {
        Document parsed = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler()); // throws, and prints nothing
            parsed = builder.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // not a DSD message: lookups find nothing
        }
        document = parsed;
    }

    public String toXml(boolean withDeclaration) {
        if (document == null) {
            throw new IllegalStateException("not a DSD message");
        }
        return print(document, withDeclaration);
    }

    static String print(Node node, boolean withDeclaration) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, withDeclaration ? "no" : "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toXml(false);
    }
}
