/*
 * Locates method bodies carrying a GlCompute, GlRender or ShaderFunction annotation in Java source
 * text, and rewrites them. find first masks comments and literals, so braces, semicolons and
 * annotation names inside them are ignored. Masking keeps every character position, so offsets
 * found in the masked copy index the original source too. The resulting regions feed maskBodies,
 * which blanks the bodies, and preserveLines, which replaces a body with a generated block while
 * keeping its line count.
 */
package lu.prinotro.glij.compiler.source;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MethodRegionFinder {

    /**
     * Accepts an optional qualified prefix such as a.b.GlRender; the word boundary rejects longer
     * names like GlRenderer.
     */
    private static final Pattern SHADER = Pattern.compile("@(?:[\\w$]+\\.)*(GlCompute|GlRender|ShaderFunction)\\b");

    private MethodRegionFinder() {
    }

    public static List<MethodRegion> find(String source) {
        String lexical = maskNonCode(source);
        Matcher m = SHADER.matcher(lexical);
        List<MethodRegion> regions = new ArrayList<>();
        // Offset just past the last captured closing brace; -1 lets the first match through.
        int processedUntil = -1;
        while (m.find()) {
            // Annotations inside an already captured body belong to that body.
            if (m.start() < processedUntil) continue;
            int open = bodyOpen(lexical, m.end());
            if (open < 0) throw new IllegalArgumentException("No method body following @" + m.group(1));
            int close = matching(lexical, open, '{', '}');
            if (close < 0) throw new IllegalArgumentException("Unclosed shader method body at offset " + open);
            // Offsets come from the masked copy but the body text comes from the original source,
            // which works because masking never shifts positions.
            regions.add(new MethodRegion(open, close, source.substring(open + 1, close), m.group(1)));
            processedUntil = close + 1;
        }
        return List.copyOf(regions);
    }

    /**
     * Blanks every region body while keeping its line breaks, and wraps the blanked
     * span in a block comment when there is room for one.
     */
    public static String maskBodies(String source, List<MethodRegion> regions) {
        char[] chars = source.toCharArray();
        for (MethodRegion region : regions) {
            // Only characters strictly between the braces are blanked; line breaks stay, so later
            // line numbers still match the source.
            for (int i = region.openBrace() + 1; i < region.closeBrace(); i++) {
                if (chars[i] != '\n' && chars[i] != '\r') {
                    chars[i] = ' ';
                }
            }
            // first and last then move inward past line breaks, so each two-character comment
            // marker lies within one line.
            int first = region.openBrace() + 1;
            int last = region.closeBrace() - 1;
            while (first + 1 < last && (isLineBreak(chars[first]) || isLineBreak(chars[first + 1]))) first++;
            while (last - 1 > first && (isLineBreak(chars[last]) || isLineBreak(chars[last - 1]))) last--;
            // Four positions are needed for the markers not to overlap; for example, first=10 and
            // last=13 put the opener at 10-11 and the closer at 12-13.
            if (last - first >= 3) {
                chars[first] = '/';
                chars[first + 1] = '*';
                chars[last - 1] = '*';
                chars[last] = '/';
            }
        }
        return new String(chars);
    }

    private static boolean isLineBreak(char value) {
        return value == '\n' || value == '\r';
    }

    /**
     * Puts the generated statements on the first line of the region and pads the rest
     * with the original line breaks, so line numbers stay aligned with the source.
     */
    public static String preserveLines(String source, MethodRegion region, String javaBody) {
        String trimmed = javaBody.strip();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            throw new IllegalArgumentException("Expected a generated Java block");
        }
        // The outer braces are stripped and every run of line breaks becomes one space, so all
        // statements fit on a single line.
        String statements = trimmed.substring(1, trimmed.length() - 1).replaceAll("\\R+", " ").strip();
        String original = source.substring(region.openBrace(), region.closeBrace() + 1);
        // CRLF is tried before a lone CR or LF, so each original line ending is reproduced as
        // written.
        Matcher breaks = Pattern.compile("\\r\\n|\\n|\\r").matcher(original);
        List<String> endings = new ArrayList<>();
        while (breaks.find()) endings.add(breaks.group());
        if (endings.isEmpty()) return "{ " + statements + " }";
        // With four breaks, the output is the opening brace, the statements line, two placeholder
        // lines and the closing brace line: five lines, like the original.
        StringBuilder result = new StringBuilder("{").append(endings.getFirst()).append("    ").append(statements);
        for (int i = 1; i < endings.size(); i++) {
            result.append(endings.get(i));
            if (i < endings.size() - 1) result.append("    /* Original GLiJ shader line. */");
        }
        return result.append("}").toString();
    }

    /** Index of the body's opening brace, or -1 if the declaration ends without one. */
    private static int bodyOpen(String lexical, int from) {
        // p counts open parentheses and b open brackets. A brace inside annotation arguments such
        // as ({1, 2}) is skipped, and a declaration ending in a semicolon at depth zero yields -1.
        int p = 0;
        int b = 0;
        for (int i = from; i < lexical.length(); i++) {
            char c = lexical.charAt(i);
            if (c == '(') p++;
            else if (c == ')') p--;
            else if (c == '[') b++;
            else if (c == ']') b--;
            else if (c == '{' && p == 0 && b == 0) return i;
            else if (c == ';' && p == 0 && b == 0) return -1;
        }
        return -1;
    }

    /**
     * start must hold the opening character; the result is where depth returns to zero, or -1 if
     * the text ends first. Input must already be masked so braces in literals do not count.
     */
    public static int matching(String lexical, int start, char opening, char closing) {
        int depth = 0;
        for (int i = start; i < lexical.length(); i++) {
            char c = lexical.charAt(i);
            if (c == opening) depth++;
            else if (c == closing && --depth == 0) return i;
        }
        return -1;
    }

    /** Blanks comments and string, text block and character literals, keeping line breaks. */
    public static String maskNonCode(String text) {
        // Scanning reads the unmodified text while blanking a copy, so each decision sees the
        // original characters.
        char[] result = text.toCharArray();
        for (int i = 0; i < result.length; ) {
            char c = text.charAt(i);
            // A slash starts a comment only when followed by a slash or star; otherwise it is
            // division.
            if (c == '/' && i + 1 < result.length && (text.charAt(i + 1) == '/' || text.charAt(i + 1) == '*')) {
                boolean line = text.charAt(i + 1) == '/';
                int end = i + 2;
                // A line comment stops before its newline, which therefore survives; a block
                // comment without a closing marker is rejected.
                if (line) {
                    while (end < result.length && text.charAt(end) != '\n') end++;
                } else {
                    while (end + 1 < result.length && !(text.charAt(end) == '*' && text.charAt(end + 1) == '/')) end++;
                    if (end + 1 >= result.length) throw new IllegalArgumentException("Unterminated block comment");
                    end += 2;
                }
                hide(result, i, end);
                i = end;
            } else if (c == '"' || c == '\'') {
                // Three double quotes open a text block, which then needs three quotes to close.
                boolean triple = c == '"' && text.startsWith("\"\"\"", i);
                int end = i + (triple ? 3 : 1);
                boolean found = false;
                while (end < result.length) {
                    // A backslash skips the following character, so an escaped quote does not end
                    // the literal.
                    if (text.charAt(end) == '\\') {
                        end += 2;
                        continue;
                    }
                    if (triple ? text.startsWith("\"\"\"", end) : text.charAt(end) == c) {
                        end += triple ? 3 : 1;
                        found = true;
                        break;
                    }
                    end++;
                }
                if (!found) throw new IllegalArgumentException("Unterminated string or character literal");
                hide(result, i, end);
                i = end;
            } else {
                i++;
            }
        }
        return new String(result);
    }

    /**
     * Blanks the half-open range from start to end, leaving line breaks in place.
     */
    private static void hide(char[] target, int start, int end) {
        for (int j = start; j < end; j++) {
            if (target[j] != '\n' && target[j] != '\r') {
                target[j] = ' ';
            }
        }
    }

}
