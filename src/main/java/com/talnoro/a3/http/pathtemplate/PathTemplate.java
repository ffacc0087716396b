package com.talnoro.a3.http.pathtemplate;

import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A template for matching a URI path.
 */
public final class PathTemplate {
    /** A pattern that matches substrings of the form <code>{...}</code> */
    public static final Pattern VAR_PATTERN = Pattern.compile("\\{([^}]*)\\}");

    /**
     * A pattern that matches characters that are not permitted in a variable
     * name.
     */
    public static final Pattern INVALID_NAME_PATTERN = Pattern.compile("[^a-zA-Z0-9%_]");

    private static final IntPredicate VALID_NAME_CODEPOINTS = i -> 0x30 <= i && i <= 0x39 // 0-9
        || 0x41 <= i && i <= 0x5A // A-Z
        || 0x61 <= i && i <= 0x7A // a-z
        || i == 0x25 // %
        || i == 0x5F; // _

    private final String template;
    private final Pattern pattern;
    private final boolean isMatchingQuery;

    /**
     * @param template
     *            URI template
     */
    public PathTemplate(final String template) {
        super();

        this.template = template;
        this.pattern = toPattern(template);
        this.isMatchingQuery = containsQuery(template);
    }

    private enum VariableMode {
        /**
         * A path variable may match empty unless the next template char is '?' or the variable
         * ends the template, where at least one char is required.
         */
        PATH((cs, i) -> i < cs.length - 1 && cs[i + 1] != '?' ? "[^/?#]*" : "[^/?#]+"),
        /**
         * Query variables stop at '&' so each one covers a single parameter value.
         */
        QUERY((cs, i) -> "[^#&]*");

        private final BiFunction<char[], Integer, String> patternFactory;

        private VariableMode(BiFunction<char[], Integer, String> patternFactory) {
            this.patternFactory = patternFactory;
        }

        public String getMatchingPattern(char[] chars, int index) {
            return patternFactory.apply(chars, index);
        }
    }

    private static final class RegexBuilder {
        private static final String REGEX_OPERATOR_CHARS = "*+?[]$()";

        public final StringBuilder literal = new StringBuilder();
        public final StringBuilder regex = new StringBuilder();

        public void clear() {
            this.literal.setLength(0);
            this.regex.setLength(0);
        }

        public void appendLiteral(char c) {
            this.literal.append(c);
        }

        public void appendLiteral(String s) {
            this.literal.append(s);
        }

        public void appendPattern(String pattern) {
            flushLiteral();
            this.regex.append(pattern);
        }

        /**
         * Either the raw text or its percent-encoded form matches; operator chars are
         * backslash-escaped instead of quoted because they sit inside a group.
         */
        public void appendOrPattern(String match1, String match2) {
            flushLiteral();
            this.regex.append("(?:");
            this.regex.append(escapeRegexOperators(match1));
            this.regex.append("|(?:");
            this.regex.append(escapeRegexOperators(match2));
            this.regex.append("))");
        }

        /**
         * Pending literal text is quoted as one block, so it must be flushed before any raw
         * pattern is appended or the order would be lost.
         */
        public void flushLiteral() {
            if (this.literal.length() == 0) {
                return;
            }
            this.regex.append(Pattern.quote(this.literal.toString()));
            this.literal.setLength(0);
        }

        private String escapeRegexOperators(String s) {
            StringBuilder sb = new StringBuilder();
            s.codePoints().forEach(i -> {
                if (REGEX_OPERATOR_CHARS.indexOf(i) != -1) {
                    sb.append('\\');
                }
                sb.appendCodePoint(i);
            });
            return sb.toString();
        }

        public String getRegex() {
            flushLiteral();
            return this.regex.toString();
        }
    }

    /** Checks if the given {@code template} contains a "?" outside of variables */
    private boolean containsQuery(final String template) {
        // Variable bodies are removed first so a '?' inside braces does not switch on query
        // matching.
        return VAR_PATTERN.matcher(template).replaceAll("").contains("?");
    }

    /**
     * Converts a {@code template} to a regular expression pattern.
     *
     * @param template
     *            URI template
     * @return {@link Pattern}
     */
    private Pattern toPattern(final String template) {
        // "final" regex parts (see flushLiteral)
        RegexBuilder regexBuilder = new RegexBuilder();
        // "temporary" part to build a potential pattern
        RegexBuilder tempBuilder = new RegexBuilder();
        // Every variable before the first literal '?' is a path variable; the mode never switches
        // back.
        VariableMode mode = VariableMode.PATH;
        RegexBuilder activeBuilder = regexBuilder;

        final char[] chars = template.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final char c = chars[index];
            // Inside braces everything collected so far is thrown away and replaced by the
            // variable pattern, so variable names never reach the regex.
            if (activeBuilder == tempBuilder && isVariableEnd(c)) {
                tempBuilder.clear();
                regexBuilder.appendPattern(mode.getMatchingPattern(chars, index));
                activeBuilder = regexBuilder;
            } else if (activeBuilder == regexBuilder && isVariableStart(c)) {
                // The '{' is kept in the temp builder so an unclosed brace can still be emitted as
                // literal text at the end.
                activeBuilder = tempBuilder;
                tempBuilder.appendLiteral(c);
            } else if (isSurrogatePair(chars, index)) {
                String s = new String(new char[] {c, chars[index + 1]});
                activeBuilder.appendOrPattern(s, encode(s));
                index++;
            } else if (Character.isISOControl(c)) {
                activeBuilder.appendLiteral(encode(new String(new char[] {c})));
            } else if (c == '?') {
                // A '?' inside braces is literal text and does not start query mode.
                if (activeBuilder == regexBuilder) {
                    mode = VariableMode.QUERY;
                }
                activeBuilder.appendLiteral(c);
            } else if (isReserved(c) || !isAscii(c)) {
                String s = new String(new char[] {c});
                activeBuilder.appendOrPattern(s, encode(s));
            } else {
                activeBuilder.appendLiteral(c);
            }
        }

        // An unclosed '{' leaves its text in the temp builder; it is appended as quoted literal so
        // it matches itself.
        if (activeBuilder == tempBuilder) {
            regexBuilder.regex.append(tempBuilder.getRegex());
        }

        return Pattern.compile(regexBuilder.getRegex());
    }

    private boolean isAscii(char c) {
        // Control characters below space are caught earlier, so only '~' and below reach here as
        // ASCII.
        return c <= '~';
    }

    private static boolean isSurrogatePair(final char[] chars, int index) {
        return Character.isHighSurrogate(chars[index])
            && (index + 1 < chars.length)
            && Character.isLowSurrogate(chars[index + 1]);
    }

    private static boolean isVariableStart(final char c) {
        return c == '{';
    }

    private static boolean isVariableEnd(final char c) {
        return c == '}';
    }

    private static boolean isReserved(final char c) {
        return ":/?#[]@!$&\"()*+,;=".indexOf(c) != -1;
    }

    /**
     * @param path
     *            the path of the matching URI
     * @param query
     *            the query of the matching URI
     * @return {@code true} if the template matches the parts
     */
    public boolean matches(String path, String query) {
        StringBuilder received = new StringBuilder();
        if (path != null) {
            received.append(path);
        }
        // The '?' is added even with a null query, so a template with a query part needs the
        // separator to match.
        if (isMatchingQuery) {
            received.append('?');
            if (query != null) {
                received.append(query);
            }
        }
        // The whole string must match, not just a prefix.
        return this.pattern.matcher(received).matches();
    }

    public String getTemplate() {
        return this.template;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.template == null) ? 0 : this.template.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PathTemplate other = (PathTemplate) obj;
        if (this.template == null) {
            if (other.template != null) {
                return false;
            }
        } else if (!this.template.equals(other.template)) {
            return false;
        }
        return true;
    }

    /**
     * Percent-encodes the characters in template variable names ("{...}")
     * that are not permitted in a variable name.
     *
     * @param template
     *            The "template variable" string
     * @return An escaped version of {@code template}
     */
    public static String escapeVars(String template) {
        final Matcher matcher = VAR_PATTERN.matcher(template);
        final StringBuffer sb = new StringBuffer();
        // Each variable body has disallowed chars percent-encoded, e.g. "{a b}" becomes "{a%20b}".
        while (matcher.find()) {
            matcher.appendReplacement(sb, "{" + encode(matcher.group(1), VALID_NAME_CODEPOINTS) + "}");
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Percent-encodes the unicode codepoints in {@code s}.
     *
     * @param s
     *            the {@link String} to be encoded
     * @return the encoded {@link String}
     */
    public static String encode(final String s) {
        return encode(s, i -> false);
    }

    /**
     * Percent-encodes the unicode codepoints in {@code s} not filtered by
     * {@code dontEncode}.
     *
     * @param s
     *            the {@link String} to be encoded
     * @param dontEncode
     *            codepoints for which it returns {@code true} are kept as
     *            they are, the others are encoded
     * @return the encoded {@link String}
     */
    public static String encode(final String s, final IntPredicate dontEncode) {
        StringBuilder out = new StringBuilder();
        s.codePoints().forEach(i -> {
            if (dontEncode.test(i)) {
                out.appendCodePoint(i);
                return;
            }

            // Encodes the UTF-8 bytes of one code point in uppercase hex, e.g. 'é' gives "%C3%A9".
            byte[] bytes = new String(Character.toChars(i)).getBytes(StandardCharsets.UTF_8);
            for (byte b : bytes) {
                out.append('%');
                out.append(String.format("%02x", Byte.valueOf(b)).toUpperCase());
            }
        });
        return out.toString();
    }
}
