// Stand-in for the maker's library, written from this project's calls. Hands on to the JDK's
// DOM parser (javax.xml.parsers); the document is read whole, then walked like a pull reader.
package com.briritix.util;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reader over one XML document. getTag enters a child element of the current one, getEnd leaves
 * it. Parse errors are queued for getError; a document that does not parse reads as empty.
 */
public class XMLInput {

	/** An entered element and the last of its children consumed so far. */
	private static final class Open {
		final Node node;
		Node last;

		Open(Node node) {
			this.node = node;
		}
	}

	/** Entered elements, innermost first; the bottom one is the document itself. */
	private final Deque<Open> open = new ArrayDeque<>();
	private final Deque<String> errors = new ArrayDeque<>();

	public XMLInput(InputStream in, String sourceName) {
		try {
			var builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			open.push(new Open(builder.parse(in)));
		} catch (SAXParseException e) {
			errors.add(sourceName + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": " + e.getMessage());
		} catch (Exception e) {
			errors.add(sourceName + ": " + e.getMessage());
		}
	}

	/** The next child element of the current element, not consumed; null at its end. */
	private Element next() {
		Open cur = open.peek();
		if (cur == null) {
			return null;
		}
		Node n = cur.last == null ? cur.node.getFirstChild() : cur.last.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	public boolean getTag(String name) {
		Element e = next();
		if (e == null || !e.getTagName().equals(name)) {
			return false;
		}
		open.peek().last = e;
		open.push(new Open(e));
		return true;
	}

	public String getParam(String name) {
		Open cur = open.peek();
		return cur != null && cur.node instanceof Element e && e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	/** Leaves the current element, skipping whatever of it was not read. */
	public void getEnd() {
		if (open.size() > 1) {
			open.pop();
		}
	}

	public String peekTag() {
		Element e = next();
		return e == null ? null : e.getTagName();
	}

	/** Consumes the next child element whole and returns its name; null if there is none. */
	public String skipTag() {
		Element e = next();
		if (e == null) {
			return null;
		}
		open.peek().last = e;
		return e.getTagName();
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public String getError() {
		return errors.poll();
	}

	public void close() {
		open.clear();
	}
}
