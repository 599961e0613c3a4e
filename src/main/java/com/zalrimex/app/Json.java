/*
 * The catalogue's JSON as plain Java values: objects become Maps, arrays become Lists, JSON null
 * becomes null. Parsing is handed to the org.json that Android carries.
 */
package com.zalrimex.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private Json() {}

    /** Parses a whole document; malformed text throws IllegalArgumentException. */
    static Object parse(String text) {
        try {
            return plain(new org.json.JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object plain(Object v) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                out.put(k, plain(o.get(k)));
            }
            return out;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> out = new ArrayList<Object>(a.length());
            for (int i = 0; i < a.length(); i++) out.add(plain(a.get(i)));
            return out;
        }
        return v;
    }

    /** The value as an object; anything else reads as an empty one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<String, Object>();
    }

    /** The value as an array; anything else reads as an empty one. */
    @SuppressWarnings("unchecked")
    static List<Object> arr(Object v) {
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
    }

    static String str(Object v) { return v == null ? null : String.valueOf(v); }

    static int integer(Object v, int fallback) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? fallback : Integer.parseInt(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A JSON string literal, or null for null. */
    static String quote(String s) { return s == null ? "null" : JSONObject.quote(s); }
}
