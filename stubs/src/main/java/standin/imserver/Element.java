/* Part of the stand-in IM server (see ImServer): a small XML element, read with a pull parser and written compactly. */
package standin.imserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An element with ordered attributes, child elements and text. Packets of the protocol, the data
 * file and the replies are all held in this form; toString gives the compact wire form (no
 * whitespace between tags, values escaped with &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;).
 */
final class Element {

	final String name;
	final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Element> kids = new ArrayList<Element>();
	String text;

	Element(String name) {
		this.name = name;
	}

	static Element el(String name) {
		return new Element(name);
	}

	/** Sets an attribute; a null value is left out. */
	Element attr(String key, Object value) {
		if (value != null) {
			attrs.put(key, String.valueOf(value));
		}
		return this;
	}

	/** Copies every attribute of other, replacing same-named ones. */
	Element all(Element other) {
		attrs.putAll(other.attrs);
		return this;
	}

	Element add(Element kid) {
		if (kid != null) {
			kids.add(kid);
		}
		return this;
	}

	Element text(String t) {
		text = t;
		return this;
	}

	/** Adds a child element holding only text, e.g. {@code <name>News</name>}. */
	Element addText(String kidName, String t) {
		return add(el(kidName).text(t));
	}

	String get(String key) {
		return attrs.get(key);
	}

	String get(String key, String def) {
		String v = attrs.get(key);
		return v == null || v.isEmpty() ? def : v;
	}

	/** The first child of that name, or null. */
	Element kid(String kidName) {
		for (Element k : kids) {
			if (k.name.equals(kidName)) {
				return k;
			}
		}
		return null;
	}

	List<Element> kids(String kidName) {
		List<Element> r = new ArrayList<Element>();
		for (Element k : kids) {
			if (k.name.equals(kidName)) {
				r.add(k);
			}
		}
		return r;
	}

	/** The same element with the same attributes and no children: the start of a reply that echoes the request. */
	Element echo() {
		return el(name).all(this);
	}

	Element copy() {
		Element c = echo();
		c.text = text;
		for (Element k : kids) {
			c.kids.add(k.copy());
		}
		return c;
	}

	/** All text inside, children included. */
	String allText() {
		StringBuilder sb = new StringBuilder(text == null ? "" : text);
		for (Element k : kids) {
			sb.append(k.allText());
		}
		return sb.toString();
	}

	/** Reads the element the parser is on (a START_TAG) up to its END_TAG; text between child tags is joined. */
	static Element read(XmlPullParser p) throws XmlPullParserException, IOException {
		Element x = new Element(p.getName());
		for (int i = 0; i < p.getAttributeCount(); i++) {
			x.attrs.put(p.getAttributeName(i).trim(), p.getAttributeValue(i));
		}
		StringBuilder sb = null;
		while (true) {
			int e = p.next();
			if (e == XmlPullParser.START_TAG) {
				x.kids.add(read(p));
			} else if (e == XmlPullParser.TEXT || e == XmlPullParser.ENTITY_REF || e == XmlPullParser.CDSECT) {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(p.getText());
			} else if (e == XmlPullParser.END_TAG) {
				break;
			} else if (e == XmlPullParser.END_DOCUMENT) {
				throw new IOException("stream ended inside <" + x.name + ">");
			}
		}
		if (sb != null && (x.kids.isEmpty() || sb.toString().trim().length() > 0)) {
			x.text = x.kids.isEmpty() ? sb.toString() : sb.toString().trim();
		}
		return x;
	}

	static String esc(String s) {
		return esc(s, false);
	}

	/** Escapes the five XML characters; in an attribute value also line breaks and tabs, which a parser would turn into spaces. */
	static String esc(String s, boolean attribute) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
			case '\r': sb.append(attribute ? "&#13;" : "\r"); break;
			case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	void write(StringBuilder sb) {
		sb.append('<').append(name);
		for (Map.Entry<String, String> e : attrs.entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue(), true)).append('"');
		}
		boolean hasText = text != null && !text.isEmpty();
		if (kids.isEmpty() && !hasText) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (hasText) {
			sb.append(esc(text));
		}
		for (Element k : kids) {
			k.write(sb);
		}
		sb.append("</").append(name).append('>');
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}
}
