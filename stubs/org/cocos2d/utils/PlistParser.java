// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.utils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.cocos2d.nodes.CCDirector;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a property-list XML into dict = HashMap&lt;String, Object&gt;, array = ArrayList&lt;Object&gt;,
 * string/date = String, integer = Integer (Long beyond its range), real = Float, true/false = Boolean. Gives null when the
 * file is missing or is no plist.
 */
public class PlistParser extends DefaultHandler {
    private final ArrayList<Object> stack = new ArrayList<Object>();
    private final ArrayList<String> keys = new ArrayList<String>();
    private final StringBuilder text = new StringBuilder();
    private Object root;

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> parse(String assetPath) {
        try {
            InputStream in = CCDirector.sharedDirector().getActivity().getAssets().open(assetPath);
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> parse(InputStream in) {
        Object o = parseRoot(in);
        return o instanceof HashMap ? (HashMap<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<Object> parseArray(InputStream in) {
        Object o = parseRoot(in);
        return o instanceof ArrayList ? (ArrayList<Object>) o : null;
    }

    private static Object parseRoot(InputStream in) {
        if (in == null)
            return null;
        try {
            PlistParser handler = new PlistParser();
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), handler);
            return handler.root;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
        if (qName.equals("dict"))
            stack.add(new HashMap<String, Object>());
        else if (qName.equals("array"))
            stack.add(new ArrayList<Object>());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String s = text.toString();
        text.setLength(0);
        Object value;
        if (qName.equals("key")) {
            keys.add(s);
            return;
        } else if (qName.equals("dict") || qName.equals("array")) {
            value = stack.remove(stack.size() - 1);
        } else if (qName.equals("string") || qName.equals("date") || qName.equals("data")) {
            value = s;
        } else if (qName.equals("integer")) {
            long l = Long.parseLong(s.trim());
            value = l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
        } else if (qName.equals("real")) {
            value = Float.valueOf(s.trim());
        } else if (qName.equals("true")) {
            value = Boolean.TRUE;
        } else if (qName.equals("false")) {
            value = Boolean.FALSE;
        } else {
            return;
        }
        add(value);
    }

    @SuppressWarnings("unchecked")
    private void add(Object value) {
        if (stack.isEmpty()) {
            root = value;
            return;
        }
        Object top = stack.get(stack.size() - 1);
        if (top instanceof HashMap)
            ((HashMap<String, Object>) top).put(keys.remove(keys.size() - 1), value);
        else
            ((ArrayList<Object>) top).add(value);
    }
}
