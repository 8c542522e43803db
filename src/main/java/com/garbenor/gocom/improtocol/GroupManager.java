/*
 * Reads a manager element from an XML pull parser into a list of Msg entries, one per p start tag,
 * and each entry keeps that tag's attributes. The constructor advances the parser until the
 * closing manager tag. getGroups then exposes the collected entries read-only.
 */
package com.garbenor.gocom.improtocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.AttributeHelper;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupManager {
    ArrayList<Msg> msgs = new ArrayList<Msg>();

    GroupManager(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean done = false;
        // Other start tags and end tags are skipped, and nesting is not tracked.
        while (!done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("p")) {
                    Msg msg = new Msg(parser);
                    msgs.add(msg);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("manager")) {
                    done = true;
                }
            }
        }
    }

    public List<Msg> getGroups() {
        return Collections.unmodifiableList(msgs);
    }

    public class Msg {
        public final AttributeHelper mAttris = new AttributeHelper();

        /**
         * Must run while the parser sits on the p start tag.
         */
        Msg(XmlPullParser parser) {
            mAttris.parserAttribute(parser);
        }
    }
}
