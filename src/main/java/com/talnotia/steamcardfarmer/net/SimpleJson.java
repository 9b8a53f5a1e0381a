/*
 * Parses JSON text into plain Java values: objects become LinkedHashMap in key order, arrays
 * ArrayList, strings String, true and false Boolean, null null, and numbers Long or Double. One
 * Parser walks the text with a cursor index, recursing through value(), object() and array(), and
 * each public method then allows only whitespace after the top-level value. Errors are
 * IllegalArgumentException with the cursor position at the end of the message. objectStrict
 * differs from object only in rejecting a key repeated within one object.
 */
package com.talnotia.steamcardfarmer.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SimpleJson {
    private SimpleJson() {
    }

    public static Object parse(String json) {
        // Null input is parsed as empty text and fails with "Missing value at 0".
        Parser parser = new Parser(json == null ? "" : json);
        Object value = parser.value();
        parser.ws();
        // For example "1 2" reads 1 and then fails here with "Trailing JSON data".
        if (!parser.end()) throw new IllegalArgumentException("Trailing JSON data");
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String json) {
        Object value = parse(json);
        if (!(value instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> objectStrict(String json) {
        Parser parser = new Parser(json == null ? "" : json, true);
        Object value = parser.value();
        parser.ws();
        if (!parser.end() || !(value instanceof Map)) {
            throw new IllegalArgumentException("Strict JSON object expected");
        }
        return (Map<String, Object>) value;
    }

    private static final class Parser {
        private final String s;
        private final boolean rejectDuplicateKeys;
        /**
         * Index of the next unread character; each method moves it past what it consumes.
         */
        private int i;

        Parser(String s) {
            this(s, false);
        }

        Parser(String s, boolean rejectDuplicateKeys) {
            this.s = s;
            this.rejectDuplicateKeys = rejectDuplicateKeys;
        }

        boolean end() {
            return i >= s.length();
        }

        void ws() {
            while (!end()) {
                char c = s.charAt(i);
                // Only the four JSON whitespace characters are skipped; any other character is
                // left for the caller to accept or reject.
                if (c == ' ' || c == '\n' || c == '\r' || c == '\t') i++;
                else return;
            }
        }

        Object value() {
            ws();
            if (end()) throw error("Missing value");
            char c = s.charAt(i);
            // The first character picks the kind of value; literals must match the whole word, so
            // "tru" fails with "Invalid literal".
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (c == 't') {
                literal("true");
                return true;
            }
            if (c == 'f') {
                literal("false");
                return false;
            }
            if (c == 'n') {
                literal("null");
                return null;
            }
            if (c == '-' || Character.isDigit(c)) return number();
            throw error("Unexpected character");
        }

        Map<String, Object> object() {
            expect('{');
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            ws();
            if (peek('}')) {
                i++;
                return map;
            }
            while (true) {
                ws();
                String key = string();
                ws();
                expect(':');
                // Checked after the colon, so the error position points just past it. Outside
                // strict mode a repeated key's later value replaces the earlier one while the key
                // keeps its first position in the map.
                if (rejectDuplicateKeys && map.containsKey(key)) throw error("Duplicate JSON key");
                map.put(key, value());
                ws();
                if (peek('}')) {
                    i++;
                    return map;
                }
                // Anything but a comma or closing brace after a member fails here; a trailing
                // comma as in {"a":1,} fails instead in the next string() call with Expected ".
                expect(',');
            }
        }

        List<Object> array() {
            expect('[');
            ArrayList<Object> a = new ArrayList<>();
            ws();
            if (peek(']')) {
                i++;
                return a;
            }
            while (true) {
                a.add(value());
                ws();
                if (peek(']')) {
                    i++;
                    return a;
                }
                expect(',');
            }
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (!end()) {
                // The cursor moves past each character before it is examined, so errors report the
                // position after it.
                char c = s.charAt(i++);
                if (c == '"') return out.toString();
                if (c == '\\') {
                    if (end()) throw error("Truncated escape");
                    char e = s.charAt(i++);
                    switch (e) {
                        case '"', '\\', '/' -> out.append(e);
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'n' -> out.append('\n');
                        case 'r' -> out.append('\r');
                        case 't' -> out.append('\t');
                        case 'u' -> out.append(unicode());
                        default -> throw error("Invalid escape");
                    }
                } else {
                    // Raw characters below 0x20, such as a literal newline, must be escaped.
                    if (c < 0x20) throw error("Control character in string");
                    out.append(c);
                }
            }
            throw error("Unterminated string");
        }

        char unicode() {
            if (i + 4 > s.length()) throw error("Truncated unicode escape");
            int code = 0;
            for (int k = 0; k < 4; k++) {
                int d = Character.digit(s.charAt(i++), 16);
                if (d < 0) throw error("Invalid unicode escape");
                code = (code << 4) | d;
            }
            return (char) code;
        }

        Number number() {
            int start = i;
            boolean decimal = false;
            if (peek('-')) i++;
            // A bare "-" or a "1." with no digits after the point fails in digits() with "Digits
            // expected".
            digits();
            if (peek('.')) {
                decimal = true;
                i++;
                digits();
            }
            if (peek('e') || peek('E')) {
                decimal = true;
                i++;
                if (peek('+') || peek('-')) i++;
                digits();
            }
            String raw = s.substring(start, i);
            try {
                // A fraction or exponent gives a Double, otherwise a Long: "42" gives 42L, "4.2e1"
                // gives 42.0, and 9223372036854775808, past the long range, fails as "Invalid
                // number".
                return decimal ? Double.valueOf(raw) : Long.valueOf(raw);
            } catch (NumberFormatException e) {
                throw error("Invalid number");
            }
        }

        void digits() {
            int start = i;
            while (!end() && Character.isDigit(s.charAt(i))) i++;
            if (start == i) throw error("Digits expected");
        }

        void literal(String word) {
            if (!s.startsWith(word, i)) throw error("Invalid literal");
            i += word.length();
        }

        boolean peek(char c) {
            return !end() && s.charAt(i) == c;
        }

        void expect(char c) {
            // expect skips whitespace itself before matching.
            ws();
            if (end() || s.charAt(i) != c) throw error("Expected " + c);
            i++;
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + i);
        }
    }
}
