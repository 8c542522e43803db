/* Stand-in for the customised Smack 3 client library, which is not served. */
package org.jivesoftware.smack.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The attributes of an element, in the order they were first added. Adding a name again replaces
 * its value in place. Names are kept exactly as given.
 */
public class AttributeHelper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

	public AttributeHelper() {
	}

	/** Copies the attributes of the tag the parser is on. */
	public AttributeHelper(XmlPullParser parser) {
		parserAttribute(parser);
	}

	public AttributeHelper(AttributeHelper other) {
		addAttributesByAttrs(other);
	}

	public void addAttribute(String name, String value) {
		attributes.put(name, value);
	}

	/** The value, or null when the attribute is absent. */
	public String getAttributeValue(String name) {
		return attributes.get(name);
	}

	/** Adds every attribute of the tag the parser is on. */
	public void parserAttribute(XmlPullParser parser) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
	}

	public void addAttributesByAttrs(AttributeHelper other) {
		attributes.putAll(other.attributes);
	}

	public Collection<String> getAttributeNames() {
		return attributes.keySet();
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	/** Each attribute as ` name="value"` with the value XML-escaped; an attribute whose value is null is left out. */
	public String toAttributeXml() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			if (e.getValue() != null) {
				sb.append(' ').append(e.getKey()).append("=\"").append(StringUtils.escapeForXML(e.getValue())).append('"');
			}
		}
		return sb.toString();
	}
}
