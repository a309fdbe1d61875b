package tr.brirovex.extras;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the backend's XML replies: a document of rows whose children hold the reply parts.
 */
public class XMLParser {

    /**
     * Parses the text into a document, or gives null when it is not well-formed XML.
     */
    public Document getDomElement(String xml) {
        try {
            // A new factory for each call; any parse or setup error gives null.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text of the first element named tag under item, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        // Searches all descendants, not only direct children, in document order.
        NodeList nodes = item.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return "";
        }
        // getTextContent joins the text of every node under the element.
        return nodes.item(0).getTextContent();
    }
}
