/*
 * Stand-in for the XML parser's document printer, handing on to the JDK's javax.xml transformer.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes a document to its stream through a JDK identity transformer, indented by two spaces when
 * pretty printing is on.
 */
public class XMLPrintDriver {
    private final OutputStream out;
    private boolean prettyPrint;

    public XMLPrintDriver(OutputStream out) {
        this.out = out;
    }

    public void setFormatPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
    }

    public void printDocument(XMLDocument doc) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        if (prettyPrint) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        }
        transformer.transform(new DOMSource(doc), new StreamResult(out));
    }

    public void close() throws IOException {
        out.close();
    }
}
