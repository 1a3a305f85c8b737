/*
 * Parses JSON text into nested LinkedHashMap, ArrayList, String, Long, Double, Boolean and null
 * values, and turns such values back into JSON text with toJson and quote. Parsing is recursive
 * descent over the shared cursor pos: readValue dispatches on the first character and calls itself
 * for members, while readString, readChar, skipWhitespace and consume each advance pos. parse then
 * requires that only whitespace follows and that the top value is an object. The static require
 * and opt helpers type-check values pulled from a parsed map. Every rejection is an
 * IllegalArgumentException, NumberFormatException included.
 */
package app.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Strict JSON parser. */
public final class JsonParser
{
    public final String text;
    /**
     * Index of the next unread character; each read method advances it, so calls must follow the
     * grammar's order.
     */
    public int pos;
    /**
     * Current nesting of readValue calls; scalars count too, so "[[1]]" reaches 3.
     */
    public int depth;

    public JsonParser(String text)
    {
        // The limit is 262144 characters, checked before any parsing.
        if (text == null || text.length() > 256 * 1024) {
            throw new IllegalArgumentException("JSON size");
        }
        this.text = text;
    }

    public static Map parse(String input)
    {
        JsonParser parser = new JsonParser(input);
        Object value = parser.readValue();
        parser.skipWhitespace();
        // Rejects "{} x", while "{}  " passes because the trailing whitespace was skipped first.
        if (parser.pos != input.length()) {
            throw new IllegalArgumentException("JSON trailing data");
        }
        // A well-formed array at the top, such as "[1]", is rejected here only after the whole
        // text was parsed.
        return asMap(value);
    }

    public static Map asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("object required");
        }
        return (Map) value;
    }

    public static List asList(Object value) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("array required");
        }
        return (List) value;
    }

    public static String requireString(Map values, String key) {
        Object value = values.get(key);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("missing string " + key);
        }
        return (String) value;
    }

    public static long requireLong(Map values, String key) {
        Object value = values.get(key);
        // Only a Long passes, so "1.0", which parses as a Double, is rejected even though it is
        // integral.
        if (!(value instanceof Long)) {
            throw new IllegalArgumentException("integer required " + key);
        }
        return (Long) value;
    }

    public static long optLong(Map values, String key, long fallback) {
        Object value = values.get(key);
        // Falls back when the key is missing, maps to null, or holds any non-Long value.
        return value instanceof Long ? (Long) value : fallback;
    }

    public static String optString(Map values, String key, String fallback) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    public static LinkedHashMap mapOf(Object... pairs) {
        LinkedHashMap result = new LinkedHashMap();
        // Pairs alternate key and value; an odd count overruns the array, and a repeated key keeps
        // its first position but takes the last value.
        for (int i = 0; i < pairs.length; i += 2) {
            result.put((String) pairs[i], pairs[i + 1]);
        }
        return result;
    }

    public static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"':  out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    public static String toJson(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Boolean || value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
                // The builder holds only the opening brace until the first entry, so a length
                // above 1 means a separator is needed.
                if (out.length() > 1) {
                    out.append(',');
                }
                // Keys must be Strings or the cast throws ClassCastException.
                out.append(quote((String) entry.getKey())).append(':')
                   .append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Iterable) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Iterable<?>) value) {
                if (out.length() > 1) {
                    out.append(',');
                }
                out.append(toJson(item));
            }
            return out.append(']').toString();
        }
        // Any type not handled above must be a String, otherwise the cast throws.
        return quote((String) value);
    }

    public Serializable readValue()
    {
        skipWhitespace();
        // The check runs before the try, so on this throw the counter is not decremented.
        if (++depth > 40) {
            throw new IllegalArgumentException("JSON depth");
        }
        try {
        char c = readChar();
        if (c == '{') {
            LinkedHashMap values = new LinkedHashMap();
            skipWhitespace();
            // Handles "{}" directly; otherwise the loop demands a quoted key, which also rejects a
            // trailing comma such as {"a":1,}.
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return values;
            }
            while (true) {
                skipWhitespace();
                if (readChar() != '"') {
                    throw new IllegalArgumentException("key");
                }
                String key = readString();
                skipWhitespace();
                // A repeated key, as in {"a":1,"a":2}, is rejected rather than overwritten.
                if (readChar() != ':' || values.containsKey(key)) {
                    throw new IllegalArgumentException("key");
                }
                values.put(key, readValue());
                skipWhitespace();
                char separator = readChar();
                if (separator == '}') {
                    return values;
                }
                if (separator != ',') {
                    throw new IllegalArgumentException("object");
                }
            }
        }
        if (c == '[') {
            ArrayList values = new ArrayList();
            skipWhitespace();
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return values;
            }
            while (true) {
                // A trailing comma as in "[1,]" fails inside this call, because "]" cannot start a
                // value.
                values.add(readValue());
                skipWhitespace();
                char separator = readChar();
                if (separator == ']') {
                    return values;
                }
                if (separator != ',') {
                    throw new IllegalArgumentException("array");
                }
            }
        }
        if (c == '"') {
            return readString();
        }
        // A partial word such as "tru" falls through to the number check and fails there as "JSON
        // value".
        if (c == 't' && consume("rue")) {
            return Boolean.TRUE;
        }
        if (c == 'f' && consume("alse")) {
            return Boolean.FALSE;
        }
        if (c == 'n' && consume("ull")) {
            return null;
        }
        if (c != '-' && (c < '0' || c > '9')) {
            throw new IllegalArgumentException("JSON value");
        }
        int start = pos - 1;
        // Scans greedily over every character that can occur in a number, then lets the pattern
        // decide validity, so "01", "-" and "1." are all rejected.
        while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            throw new IllegalArgumentException("number");
        }
        // A fraction or exponent gives a Double ("1e5" is 100000.0), otherwise a Long; an integer
        // beyond the long range makes Long.valueOf throw.
        return number.contains(".") || number.contains("e") || number.contains("E")
                ? (Serializable) Double.valueOf(number) : (Serializable) Long.valueOf(number);
        } finally {
            depth--;
        }
    }

    /**
     * Expects the opening quote already consumed and stops after the closing one.
     */
    public String readString()
    {
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = readChar();
            if (c == '"') {
                return out.toString();
            }
            // Raw control characters must be escaped inside strings.
            if (c < 0x20) {
                throw new IllegalArgumentException("control");
            }
            if (c == '\\') {
                c = readChar();
                switch (c) {
                    case '"': case '\\': case '/': break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u':
                        if (pos + 4 > text.length()) {
                            throw new IllegalArgumentException("unicode");
                        }
                        // Each escape yields one UTF-16 unit, so a surrogate pair written as two
                        // escapes is rebuilt as two appended chars.
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        continue;
                    default:
                        throw new IllegalArgumentException("escape");
                }
            }
            out.append(c);
        }
    }

    public char readChar()
    {
        // Every read goes through here, so an unterminated string, object or array ends with
        // "truncated JSON".
        if (pos >= text.length()) {
            throw new IllegalArgumentException("truncated JSON");
        }
        return text.charAt(pos++);
    }

    public void skipWhitespace()
    {
        // Only space, tab, CR and LF count as whitespace.
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
    }

    public boolean consume(String word)
    {
        // The cursor moves only on a full match.
        if (!text.startsWith(word, pos)) {
            return false;
        }
        pos += word.length();
        return true;
    }
}
