/* Stand-in for the data science studio's API: XML helpers. */
package com.solrevex.io.process;

import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers for child elements with text.
 */
public final class XMLTools {

	private XMLTools() {
	}

	/**
	 * @param throwException
	 * 		whether a missing child is an error
	 * @return the text of the first child element with the tag name, or {@code null} if there is none
	 * @throws XMLException
	 * 		if there is no such child and an exception is asked for
	 */
	public static String getTagContents(Element parent, String tagName, boolean throwException) throws XMLException {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && tagName.equals(((Element) child).getTagName())) {
				return child.getTextContent();
			}
		}
		if (throwException) {
			throw new XMLException("Missing tag <" + tagName + "> in <" + parent.getTagName() + ">");
		}
		return null;
	}

	/**
	 * Adds a child element with the tag name and the text.
	 */
	public static void addTag(Element parent, String tagName, String value) {
		Element child = parent.getOwnerDocument().createElement(tagName);
		child.setTextContent(value);
		parent.appendChild(child);
	}
}
