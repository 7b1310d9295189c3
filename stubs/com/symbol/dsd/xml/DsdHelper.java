// Stand-in for the MX framework's DSD XML library (com.symbol.dsd.xml), which no registry
// serves: a small working replacement on the JDK's DOM, with only the members this app calls.
package com.symbol.dsd.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and edits wap-provisioningdoc messages: characteristics holding parms, nested
 * characteristics and parm-queries; errors are marked in place as characteristic-error and
 * parm-error. Every edit works on a copy of the message, except addCharacteristic.
 */
public final class DsdHelper {

    private DsdHelper() {
    }

    // the first element of that tag inside scope (a document includes its root) whose attribute
    // has that value, or null
    private static Element first(Node scope, String tag, String attribute, String value) {
        if (scope == null) {
            return null;
        }
        NodeList nodes = scope instanceof Document ? ((Document) scope).getElementsByTagName(tag)
                : ((Element) scope).getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (element.getAttribute(attribute).equals(value)) {
                return element;
            }
        }
        return null;
    }

    private static Document copy(DsdMessage msg) {
        return (Document) msg.document.cloneNode(true);
    }

    private static Document newDocument() {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement("wap-provisioningdoc"));
            return doc;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element element(Document doc, String tag, String attribute, String value) {
        Element element = doc.createElement(tag);
        element.setAttribute(attribute, value);
        return element;
    }

    private static void appendParms(Element characteristic, String[] names, String[] values) {
        for (int i = 0; i < names.length; i++) {
            Element parm = element(characteristic.getOwnerDocument(), "parm", "name", names[i]);
            parm.setAttribute("value", values[i]);
            characteristic.appendChild(parm);
        }
    }

    public static String getParmValue(DsdMessage msg, String name) {
        Element parm = first(msg.document, "parm", "name", name);
        return parm == null ? null : parm.getAttribute("value");
    }

    public static String getCharacteristicVersion(DsdMessage msg, String type) {
        Element characteristic = first(msg.document, "characteristic", "type", type);
        return characteristic == null || !characteristic.hasAttribute("version") ? null
                : characteristic.getAttribute("version");
    }

    public static String[] getActionNames(DsdMessage msg) {
        if (msg.document == null) {
            return null;
        }
        NodeList queries = msg.document.getElementsByTagName("characteristic-query");
        if (queries.getLength() == 0) {
            return null;
        }
        String[] names = new String[queries.getLength()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Element) queries.item(i)).getAttribute("type");
        }
        return names;
    }

    public static String[] getCharacteristics(DsdMessage msg, String type) {
        List<String> texts = new ArrayList<String>();
        Element parent = first(msg.document, "characteristic", "type", type);
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if ("characteristic".equals(child.getNodeName())) {
                texts.add(DsdMessage.print(child, false));
            }
        }
        return texts.toArray(new String[0]);
    }

    public static DsdMessage createResponse(DsdMessage msg, String type, String version) {
        Document doc = copy(msg);
        Element characteristic = first(doc, "characteristic", "type", type);
        if (characteristic != null) {
            characteristic.setAttribute("version", version);
        }
        return new DsdMessage(doc);
    }

    public static DsdMessage addParms(DsdMessage msg, String[] names, String[] values) {
        Document doc = copy(msg);
        for (int i = 0; i < names.length; i++) {
            Element query = first(doc, "parm-query", "name", names[i]);
            if (query != null) {
                ((Element) doc.renameNode(query, null, "parm")).setAttribute("value", values[i]);
            }
        }
        return new DsdMessage(doc);
    }

    public static DsdMessage addCharacteristic(DsdMessage msg, String type, String childType,
            String[] names, String[] values) {
        if (msg == null) {
            Document doc = newDocument();
            doc.getDocumentElement().appendChild(element(doc, "characteristic", "type", type));
            msg = new DsdMessage(doc);
        }
        Element child = element(msg.document, "characteristic", "type", childType);
        appendParms(child, names, values);
        first(msg.document, "characteristic", "type", type).appendChild(child);
        return msg;
    }

    public static DsdMessage createErrorMessage(DsdMessage msg, String type, String desc,
            String[] names, String[] values, String[] errors) {
        Document doc = msg == null ? newDocument() : copy(msg);
        Element error = element(doc, "characteristic-error", "type", type);
        error.setAttribute("desc", desc);
        for (int i = 0; i < names.length; i++) {
            Element parm = element(doc, errors[i] == null ? "parm" : "parm-error", "name", names[i]);
            parm.setAttribute("value", values[i]);
            if (errors[i] != null) {
                parm.setAttribute("desc", errors[i]);
            }
            error.appendChild(parm);
        }
        doc.getDocumentElement().appendChild(error);
        return new DsdMessage(doc);
    }

    public static DsdMessage addErrorCharacteristic(DsdMessage msg, String type, String desc) {
        Document doc = copy(msg);
        Element characteristic = first(doc, "characteristic", "type", type);
        if (characteristic != null) {
            ((Element) doc.renameNode(characteristic, null, "characteristic-error")).setAttribute("desc", desc);
        }
        return new DsdMessage(doc);
    }

    public static String addParmError(DsdMessage msg, String type, String name, String value, String desc) {
        Document doc = copy(msg);
        Element characteristic = first(doc, "characteristic", "type", type);
        if (characteristic == null) {
            characteristic = first(doc, "characteristic-error", "type", type);
        }
        if (characteristic != null) {
            Element parm = first(characteristic, "parm", "name", name);
            if (parm == null) {
                parm = element(doc, "parm", "name", name);
                characteristic.appendChild(parm);
            }
            parm = (Element) doc.renameNode(parm, null, "parm-error");
            if (value != null) {
                parm.setAttribute("value", value);
            }
            parm.setAttribute("desc", desc);
        }
        return DsdMessage.print(doc, false);
    }

    public static String buildErrorResponse(DsdMessage msg, String type, String desc) {
        return addErrorCharacteristic(msg, type, desc).toXml(false);
    }

    // the names of the DSD's parms marked encrypted="true", joined with ","
    public static String parseDsdData(String dsdText) {
        DsdMessage dsd = new DsdMessage(dsdText);
        StringBuilder names = new StringBuilder();
        if (dsd.document == null) {
            return "";
        }
        NodeList parms = dsd.document.getElementsByTagName("parm");
        for (int i = 0; i < parms.getLength(); i++) {
            Element parm = (Element) parms.item(i);
            if (parm.getAttribute("encrypted").equalsIgnoreCase("true")) {
                names.append(names.length() > 0 ? "," : "").append(parm.getAttribute("name"));
            }
        }
        return names.toString();
    }
}
