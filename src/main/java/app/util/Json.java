/*
 * Parses JSON text into LinkedHashMap, ArrayList, String, Long, Double, Boolean and null values,
 * and writes such values back out as JSON text. A parser instance tracks its read offset in
 * position and its nesting in depth. parseValue recurses through objects and arrays, calling
 * readChar, readString, consume and skipWhitespace, which all advance position. parse wraps one
 * instance and requires the whole input to be a single object, which the static get, opt and as
 * helpers then read as typed fields. toJson and quote serialize recursively without any parser
 * instance.
 */
package app.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Minimal strict JSON parser and serializer. */
public final class Json {
  public final String text;
  public int position;
  public int depth;

  public Json(String text, int maxBytes) {
    // maxBytes is compared with text.length(), which counts UTF-16 chars rather than encoded
    // bytes; any maxBytes outside 1..786432 is refused.
    if (maxBytes < 1 || maxBytes > 786_432 || text == null || text.length() > maxBytes) {
      throw new IllegalArgumentException("JSON size");
    }
    this.text = text;
  }

  public static Map<String, Object> parse(String text, int maxBytes) {
    Json parser = new Json(text, maxBytes);
    Object value = parser.parseValue();
    parser.skipWhitespace();
    // Whitespace after the value is allowed but nothing else is, so "{} x" fails.
    if (parser.position != text.length()) throw new IllegalArgumentException("JSON trailing data");
    if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException("object required");
    @SuppressWarnings("unchecked")
    Map<String, Object> map = (Map<String, Object>) value;
    return map;
  }

  public static String getString(Map<String, Object> map, String key) {
    Object value = map.get(key);
    if (!(value instanceof String)) throw new IllegalArgumentException("missing string " + key);
    return (String) value;
  }

  public static String optString(Map<String, Object> map, String key, String fallback) {
    Object value = map.get(key);
    return value instanceof String ? (String) value : fallback;
  }

  public static long getLong(Map<String, Object> map, String key) {
    Object value = map.get(key);
    // Only integers written without a fraction or exponent are stored as Long, so 5.0 or 1e2 here
    // throws.
    if (!(value instanceof Long)) throw new IllegalArgumentException("integer required " + key);
    return (Long) value;
  }

  public static long optLong(Map<String, Object> map, String key, long fallback) {
    Object value = map.get(key);
    // A missing key, a JSON null or a non-integer number all yield the fallback.
    return value instanceof Long ? (Long) value : fallback;
  }

  @SuppressWarnings("unchecked")
  public static List<Object> asList(Object value) {
    if (!(value instanceof List<?>)) throw new IllegalArgumentException("array required");
    return (List<Object>) value;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> asMap(Object value) {
    if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException("object required");
    return (Map<String, Object>) value;
  }

  public static java.util.LinkedHashMap<String, Object> mapOf(Object... entries) {
    java.util.LinkedHashMap<String, Object> map = new java.util.LinkedHashMap<>();
    // Entries alternate key and value, and keys must be Strings. An odd count throws on the
    // missing value. A repeated key overwrites the earlier value but keeps its first insertion
    // position.
    for (int i = 0; i < entries.length; i += 2) map.put((String) entries[i], entries[i + 1]);
    return map;
  }

  @SuppressWarnings("unchecked")
  public Serializable parseValue() {
    skipWhitespace();
    // depth rises for every value, not only containers, and the finally block lowers it again on
    // return or throw. A scalar nested in 40 arrays therefore reaches depth 41 and is rejected.
    if (++depth > 40) throw new IllegalArgumentException("JSON depth");
    try {
      char value = readChar();
      if (value == '"') return readString();
      else if (value == '{') {
        LinkedHashMap<String, Object> object = new LinkedHashMap<>();
        skipWhitespace();
        // The empty object is handled first, so the loop below can always expect a key.
        if (position < text.length() && text.charAt(position) == '}') {
          position++;
          return object;
        }
        while (true) {
          skipWhitespace();
          if (readChar() != '"') throw new IllegalArgumentException("key");
          String key = readString();
          skipWhitespace();
          // A repeated key in the same object is rejected rather than overwritten.
          if (readChar() != ':' || object.containsKey(key)) throw new IllegalArgumentException("key");
          object.put(key, parseValue());
          skipWhitespace();
          char delimiter = readChar();
          if (delimiter == '}') return object;
          if (delimiter != ',') throw new IllegalArgumentException("object");
        }
      } else if (value == '[') {
        ArrayList<Object> array = new ArrayList<>();
        skipWhitespace();
        if (position < text.length() && text.charAt(position) == ']') {
          position++;
          return array;
        }
        while (true) {
          array.add(parseValue());
          skipWhitespace();
          char delimiter = readChar();
          if (delimiter == ']') return array;
          if (delimiter != ',') throw new IllegalArgumentException("array");
        }
      }
      else if (value == 't' && consume("rue")) return Boolean.TRUE;
      else if (value == 'f' && consume("alse")) return Boolean.FALSE;
      else if (value == 'n' && consume("ull")) return null;
      else if (value == '-' || (value >= '0' && value <= '9')) {
        // The first character was already consumed, so the number starts one position back.
        int start = position - 1;
        while (position < text.length() && "0123456789.eE+-".indexOf(text.charAt(position)) >= 0) position++;
        String number = text.substring(start, position);
        // The scan above is loose; this pattern enforces JSON number syntax, so "01", "1." and a
        // lone "-" fail.
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
          throw new IllegalArgumentException("number");
        }
        // Any '.', 'e' or 'E' yields a Double, otherwise a Long, so "-12" becomes Long -12 and
        // "1e3" becomes Double 1000.0. An out-of-range Long throws NumberFormatException, which is
        // itself an IllegalArgumentException.
        return number.contains(".") || number.contains("e") || number.contains("E")
            ? (Serializable) Double.valueOf(number) : Long.valueOf(number);
      }
      // A literal such as "tru" also ends here, because consume returns false and no other branch
      // matches.
      throw new IllegalArgumentException("JSON value");
    } finally {
      depth--;
    }
  }

  public boolean consume(String value) {
    if (!text.startsWith(value, position)) return false;
    position += value.length();
    return true;
  }

  public void skipWhitespace() {
    while (position < text.length() && " \r\n\t".indexOf(text.charAt(position)) >= 0) position++;
  }

  public char readChar() {
    if (position >= text.length()) throw new IllegalArgumentException("truncated JSON");
    return text.charAt(position++);
  }

  public String readString() {
    StringBuilder builder = new StringBuilder();
    while (true) {
      char value = readChar();
      if (value == '"') return builder.toString();
      // Raw control characters below U+0020 must be escaped inside strings.
      if (value < 0x20) throw new IllegalArgumentException("control");
      if (value == '\\') {
        value = readChar();
        switch (value) {
          case '"': value = '"'; break;
          case '\\': value = '\\'; break;
          case '/': value = '/'; break;
          case 'b': value = '\b'; break;
          case 'f': value = '\f'; break;
          case 'n': value = '\n'; break;
          case 'r': value = '\r'; break;
          case 't': value = '\t'; break;
          case 'u':
            if (position + 4 > text.length()) throw new IllegalArgumentException("unicode");
            String hex = text.substring(position, position + 4);
            // Four hex digits give one UTF-16 unit, so a surrogate pair arrives as two consecutive
            // escapes and is appended as two chars. Non-hex digits make parseInt throw
            // NumberFormatException.
            builder.append((char) Integer.parseInt(hex, 16));
            position += 4;
            // continue skips the append below, because this char was already appended.
            continue;
          default: throw new IllegalArgumentException("escape");
        }
      }
      builder.append(value);
    }
  }

  public static String quote(String value) {
    StringBuilder builder = new StringBuilder("\"");
    for (char c : value.toCharArray()) {
      switch (c) {
        case '"': builder.append("\\\""); break;
        case '\\': builder.append("\\\\"); break;
        case '\n': builder.append("\\n"); break;
        case '\r': builder.append("\\r"); break;
        case '\t': builder.append("\\t"); break;
        default:
          if (c < 0x20) builder.append(String.format(Locale.US, "\\u%04x", (int) c));
          else builder.append(c);
      }
    }
    return builder.append('"').toString();
  }

  public static String toJson(Object value) {
    if (value == null) return "null";
    if (value instanceof Boolean || value instanceof Number) return value.toString();
    if (value instanceof Map<?, ?>) {
      StringBuilder builder = new StringBuilder("{");
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        // A length above 1 means an entry has already been written, so a comma is needed.
        if (builder.length() > 1) builder.append(',');
        // Keys are cast to String, so a map with any other key type throws ClassCastException.
        builder.append(quote((String) entry.getKey())).append(':').append(toJson(entry.getValue()));
      }
      return builder.append('}').toString();
    }
    if (value instanceof Iterable<?>) {
      StringBuilder builder = new StringBuilder("[");
      for (Object item : (Iterable<?>) value) {
        if (builder.length() > 1) builder.append(',');
        builder.append(toJson(item));
      }
      return builder.append(']').toString();
    }
    // Any value not handled above is cast to String, so an unsupported type throws
    // ClassCastException.
    return quote((String) value);
  }
}
