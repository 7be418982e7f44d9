// Stand-in for the maker's library, written from this project's calls. Hands on to plain
// java.io (a UTF-8 Writer).
package com.briritix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Indented XML writer. A start tag stays open after tag() so that param() adds attributes to it;
 * end() closes the element as "/>" when it got no children.
 */
public class XMLOutput {

	private final Writer out;
	private final int indent;
	private final Deque<String> names = new ArrayDeque<>();
	private boolean startTagOpen;

	public XMLOutput(OutputStream out, int indent) throws IOException {
		this.out = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		this.indent = indent;
		this.out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	}

	private void newLine() throws IOException {
		out.write("\n" + " ".repeat(indent * names.size()));
	}

	public void tag(String name) throws IOException {
		if (startTagOpen) {
			out.write(">");
		}
		newLine();
		out.write("<" + name);
		names.push(name);
		startTagOpen = true;
	}

	public void param(String name, String value) throws IOException {
		if (value != null) {
			out.write(" " + name + "=\"" + escape(value) + "\"");
		}
	}

	public void end() throws IOException {
		String name = names.pop();
		if (startTagOpen) {
			out.write("/>");
			startTagOpen = false;
		} else {
			newLine();
			out.write("</" + name + ">");
		}
	}

	/** Flushes everything to the stream; the caller closes the stream. */
	public void close() throws IOException {
		if (names.isEmpty()) {
			out.write("\n");
		}
		out.flush();
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&' -> b.append("&amp;");
			case '<' -> b.append("&lt;");
			case '>' -> b.append("&gt;");
			case '"' -> b.append("&quot;");
			case '\n', '\r', '\t' -> b.append("&#").append((int) c).append(';');
			default -> b.append(c);
			}
		}
		return b.toString();
	}
}
