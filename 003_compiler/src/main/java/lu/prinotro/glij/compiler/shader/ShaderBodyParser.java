/*
 * Splits a render method's body into its vertex and fragment stages. Stage keywords and brackets
 * are searched in the copy returned by MethodRegionFinder.maskNonCode, while parameter text and
 * bodies are cut from the original body at the same offsets. Each stage's parentheses are paired
 * to get its parameter list, and the braced block after them becomes its body. The result must be
 * exactly a vertex stage followed by a fragment stage.
 */
package lu.prinotro.glij.compiler.shader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.prinotro.glij.compiler.source.MethodRegionFinder;

public final class ShaderBodyParser {

    private static final Pattern STAGE = Pattern.compile("\\b(vertex|fragment)\\s*\\(");
    /**
     * Group 1 is the optional location (null when absent), 2 is in or out, 3 the type and 4 the
     * name.
     */
    private static final Pattern ARG = Pattern.compile("(?:@AttributeLocation\\((\\d+)\\)\\s*)?(in|out)\\s+(\\w+)\\s+(\\w+)");

    private ShaderBodyParser() {
    }

    public record Stage(String name, List<StageArgument> parameters, String body) {
    }

    public record StageArgument(String qualifier, String type, String name, String location) {
        public String declaration() {
            // For location "0", out, vec3, color this yields "layout(location = 0) out vec3
            // color;\n"; without a location the layout prefix is omitted.
            return (this.location == null ? "" : "layout(location = " + this.location + ") ") + this.qualifier + " " + this.type + " " + this.name + ";\n";
        }
    }

    public static List<Stage> renderingStages(final String body) {
        var lexical = MethodRegionFinder.maskNonCode(body);
        var m = STAGE.matcher(lexical);
        var stages = new ArrayList<Stage>();
        int end;
        // The next search starts one past the closing brace, so stage keywords inside a body never
        // start a new stage; end is always set before the update runs.
        for (int from = 0; m.find(from); from = end + 1) {
            // The pattern ends just after the '(', so this is the opening parenthesis offset.
            var open = m.end() - 1;
            var close = MethodRegionFinder.matching(lexical, open, '(', ')');
            if (close < 0) throw new IllegalArgumentException("Unclosed stage arguments for " + m.group(1));
            var b = close + 1;
            while (b < lexical.length() && Character.isWhitespace(lexical.charAt(b))) b++;
            // An optional colon may sit between the argument list and the body, with whitespace on
            // either side, as in "vertex(in vec3 p) : {".
            if (b < lexical.length() && lexical.charAt(b) == ':') b++;
            while (b < lexical.length() && Character.isWhitespace(lexical.charAt(b))) b++;
            if (b >= lexical.length() || lexical.charAt(b) != '{') throw new IllegalArgumentException("Expected stage body for " + m.group(1));
            end = MethodRegionFinder.matching(lexical, b, '{', '}');
            if (end < 0) throw new IllegalArgumentException("Unclosed stage body for " + m.group(1));
            var args = new ArrayList<StageArgument>();
            var normalizedArgs = body.substring(open + 1, close).trim();
            // Empty parentheses give no arguments; otherwise every comma-separated piece must
            // match ARG in full or parsing fails.
            if (!normalizedArgs.isEmpty()) for (var p : normalizedArgs.split(",")) {
                var a = ARG.matcher(p.trim());
                if (!a.matches()) throw new IllegalArgumentException("Invalid stage parameter: " + p);
                args.add(new StageArgument(a.group(2), a.group(3), a.group(4), a.group(1)));
            }
            // The stored body excludes the outer braces.
            stages.add(new Stage(m.group(1), List.copyOf(args), body.substring(b + 1, end)));
        }
        if (stages.size() != 2 || !"vertex".equals(stages.get(0).name()) || !"fragment".equals(stages.get(1).name()))
            throw new IllegalArgumentException("@GlRender requires vertex(...) and fragment(...) stages in this order");
        return stages;
    }
}
