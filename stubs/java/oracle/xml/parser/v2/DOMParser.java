/*
 * Stand-in for the XML parser's DOM parser, handing on to the JDK's javax.xml, namespace-aware.
 * Without preserved whitespace, whitespace-only text nodes are dropped from the document.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses a stream with the JDK's namespace-aware DOM builder, dropping whitespace-only text nodes
 * unless whitespace is preserved; getDocument wraps the last parsed document in a new proxy that
 * forwards each call to it.
 */
public class DOMParser {
    private boolean preserveWhitespace = true;
    private Document document;

    public void setPreserveWhitespace(boolean preserveWhitespace) {
        this.preserveWhitespace = preserveWhitespace;
    }

    public void parse(InputStream in) throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        document = factory.newDocumentBuilder().parse(in);
        if (!preserveWhitespace)
            dropWhitespace(document);
    }

    public XMLDocument getDocument() {
        return (XMLDocument) Proxy.newProxyInstance(XMLDocument.class.getClassLoader(),
            new Class<?>[] { XMLDocument.class }, (proxy, method, args) -> {
                try {
                    return method.invoke(document, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    private static void dropWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
                node.removeChild(child);
            else
                dropWhitespace(child);
            child = next;
        }
    }
}
