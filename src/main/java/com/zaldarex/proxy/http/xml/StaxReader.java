/*
 * Pull-parses XML from a stream while keeping a stack of the names of the currently open elements,
 * so callers can step from one start element to the next and test where in the tree they stand.
 * nextElementName advances the parser and maintains the stack, seek chains such steps, at compares
 * the stack with a path, and getElementText reads a leaf's text and pops it. Parse errors are
 * swallowed and show up as null or false.
 */
package com.zaldarex.proxy.http.xml;

import com.ibm.zaldarex.logging.Level;
import com.ibm.zaldarex.logging.Logger;
import com.ibm.zaldarex.logging.LoggerFactory;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class StaxReader {
  private static final Logger logger = LoggerFactory.getLogger(StaxReader.class);
  private static final XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();

  static {
    // Do not resolve external entities from parsed documents
    xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
  }

  private final XMLStreamReader xmlReader;
  /**
   * Innermost element at the head: pushed on each start element, popped on each end element.
   */
  private final Deque<String> currentPath = new ArrayDeque<String>();

  public StaxReader(final InputStream in, final Charset charset) throws XMLStreamException {
    xmlReader = xmlInputFactory.createXMLStreamReader(in, charset.toString());
  }

  /**
   * Compares root first, since the descending iterator walks from the outermost element inward;
   * after reading <a><b>, at("a","b") is true but at("b") is false because the depth differs.
   */
  public boolean at(String... path) {
    boolean matchedPath = true;
    if (currentPath.size() == path.length) {
      final Iterator<String> it = currentPath.descendingIterator();
      for (int i = 0; i < path.length; i++) {
        final String element = it.next();
        if (!path[i].equals(element)) {
          matchedPath = false;
          break;
        }
      }
    } else {
      matchedPath = false;
    }
    return matchedPath;
  }

  /**
   * Reads one start element per path entry and stops at the first mismatch, which stays consumed;
   * seek("a","b") is true only if the next two start elements are a then b, wherever they sit in
   * the tree.
   */
  public boolean seek(String... path) {
    boolean matchedPath = true;
    for (String pathElement : path) {
      if (!pathElement.equals(nextElementName())) {
        matchedPath = false;
        break;
      }
    }
    return matchedPath;
  }

  /**
   * Returns the next start element's local name, or null at end of input or on a parse error; end
   * elements passed on the way are popped.
   */
  public String nextElementName() {
    String elementName = null;
    try {
      while (xmlReader.hasNext()) {
        xmlReader.next();
        if (xmlReader.isStartElement()) {
          elementName = xmlReader.getLocalName();
          currentPath.push(elementName);
          break;
        } else if (xmlReader.isEndElement()) {
          currentPath.pop();
        }

      }
    } catch (final XMLStreamException e) {
    }
    return elementName;
  }

  /**
   * Returns null on a parse error; on success the reader sits on the matching end element, which
   * is popped from the path so at() stays in step.
   */
  public String getElementText() {
    String elementText = null;
    try {
      elementText = xmlReader.getElementText();
      currentPath.pop();
    } catch (final XMLStreamException e) {
    }
    return elementText;
  }

  public void close() {
    if (xmlReader != null) {
      try {
        xmlReader.close();
      } catch (final XMLStreamException e) {
        logger.log(Level.WARNING, "Failed to close XMLStreamReader: %s", e.getMessage());
      }
    }
  }

}
