/*
 * Stand-in for the XML parser's document class: a DOM Document, handed on to the JDK's
 * (DOMParser.getDocument gives one).
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

public interface XMLDocument extends Document {
}
