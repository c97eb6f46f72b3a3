/*
 * Splits a text range into categorised tokens without parsing. It recognises comments, strings,
 * preprocessor lines, numbers and words. Words are classed by fixed lists, by a caller-supplied
 * uniform set, and by whether '(' follows. uniforms collects parameter names annotated @Uniform or
 * @GroupSize before an offset, a set scan can take. Categories are plain strings, so whatever maps
 * them to colours must use the same spellings.
 */
package lu.prinotro.glij.eclipse.editor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Local lexical scanner for changed text inside verified GPU regions. */
public final class GpuLexicalHighlighter {
	/**
	 * Half-open [start, end) offsets into the scanned text.
	 */
	public record TokenSpan(int start, int end, String category) {}

	private static final Set<String> KEYWORDS = Set.of(
			"void", "return", "if", "else", "for", "while", "do", "switch", "case", "break", "continue",
			"in", "out", "inout", "uniform", "layout", "readonly", "writeonly", "buffer", "shared", "const",
			"flat", "smooth", "noperspective", "highp", "mediump", "lowp", "precision", "discard", "struct",
			"true", "false");
	private static final Set<String> TYPES = Set.of(
			"int", "uint", "float", "double", "bool", "vec2", "vec3", "vec4", "ivec2", "ivec3", "ivec4",
			"uvec2", "uvec3", "uvec4", "bvec2", "bvec3", "bvec4", "dvec2", "dvec3", "dvec4",
			"mat2", "mat3", "mat4", "mat2x3", "mat2x4", "mat3x2", "mat3x4", "mat4x2", "mat4x3",
			"sampler2D", "sampler3D", "samplerCube", "image2D", "image3D", "atomic_uint");
	/**
	 * Each gl_ entry here is also in SYSTEM_CONSTANTS, which scan checks first, so those words
	 * never become "builtin".
	 */
	private static final Set<String> BUILTINS = Set.of(
			"gl_GlobalInvocationID", "gl_LocalInvocationID", "gl_WorkGroupID", "gl_NumWorkGroups", "gl_WorkGroupSize",
			"gl_Position", "gl_FragCoord", "gl_VertexID", "gl_InstanceID", "gl_LocalInvocationIndex",
			"gl_FrontFacing", "gl_FragDepth", "sin", "cos", "tan", "asin", "acos", "atan", "pow", "exp", "log",
			"sqrt", "inversesqrt", "abs", "floor", "ceil", "fract", "length", "distance", "normalize", "dot", "cross",
			"texture", "textureLod", "mix", "clamp", "min", "max", "step", "smoothstep", "mod", "determinant",
			"inverse", "transpose", "barrier", "memoryBarrier", "memoryBarrierShared",
			"atomicAdd", "atomicMin", "atomicMax", "atomicExchange");
	private static final Set<String> SYSTEM_CONSTANTS = Set.of(
			"gl_GlobalInvocationID", "gl_LocalInvocationID", "gl_WorkGroupID", "gl_NumWorkGroups", "gl_WorkGroupSize",
			"gl_Position", "gl_FragCoord", "gl_VertexID", "gl_InstanceID",
			"gl_LocalInvocationIndex", "gl_FrontFacing", "gl_FragDepth");
	private static final Pattern UNIFORM = Pattern.compile(
			"@(?:[\\w$]+\\.)*(?:Uniform|GroupSize)\\b(?:\\s*\\([^)]*\\))?\\s+(?:(?:final|volatile)\\s+)?[\\w$.<>?, \\t]+?\\s+([A-Za-z_$][\\w$]*)\\s*(?=[,)])");

	private GpuLexicalHighlighter() {}

	public static List<TokenSpan> scan(String source, int start, int end, Set<String> uniforms) {
		// Every token ends at or before end, so a comment, string or line cut off by end is closed
		// there.
		if (start < 0 || end < start || end > source.length())
			throw new IllegalArgumentException("Invalid scan range");
		List<TokenSpan> result = new ArrayList<>();
		int index = start;
		// Each branch advances index by at least one, so the loop ends.
		while (index < end) {
			int tokenStart = index;
			char character = source.charAt(index);
			if (Character.isWhitespace(character)) {
				index++;
			} else if (character == '/' && index + 1 < end && source.charAt(index + 1) == '/') {
				index += 2;
				while (index < end && source.charAt(index) != '\n' && source.charAt(index) != '\r')
					index++;
				result.add(new TokenSpan(tokenStart, index, "comment"));
			} else if (character == '/' && index + 1 < end && source.charAt(index + 1) == '*') {
				index += 2;
				while (index + 1 < end && (source.charAt(index) != '*' || source.charAt(index + 1) != '/'))
					index++;
				index = Math.min(end, index + 2);
				result.add(new TokenSpan(tokenStart, index, "comment"));
			} else if (character == '"' || character == '\'') {
				index++;
				while (index < end) {
					// A backslash skips the next character, so \" does not close the string. The
					// closing quote belongs to the token.
					if (source.charAt(index) == '\\' && index + 1 < end)
						index += 2;
					else if (source.charAt(index++) == character)
						break;
				}
				result.add(new TokenSpan(tokenStart, index, "string"));
			} else if (character == '#' && lineStart(source, start, index)) {
				while (index < end && source.charAt(index) != '\n' && source.charAt(index) != '\r')
					index++;
				result.add(new TokenSpan(tokenStart, index, "preprocessor"));
			} else if (Character.isDigit(character) || character == '.' && index + 1 < end && Character.isDigit(source.charAt(index + 1))) {
				index++;
				// Digits, '.', '_', x/X, hex letters and u/U are absorbed, so "0x1Fu" and "1.5f"
				// are single tokens. "1e-3" stops at '-'.
				while (index < end && (Character.isDigit(source.charAt(index)) || source.charAt(index) == '.' || source.charAt(index) == '_'
						|| source.charAt(index) == 'x' || source.charAt(index) == 'X' || source.charAt(index) >= 'a' && source.charAt(index) <= 'f'
						|| source.charAt(index) >= 'A' && source.charAt(index) <= 'F' || source.charAt(index) == 'u' || source.charAt(index) == 'U'))
					index++;
				result.add(new TokenSpan(tokenStart, index, "number"));
			} else if (Character.isJavaIdentifierStart(character)) {
				index++;
				while (index < end && Character.isJavaIdentifierPart(source.charAt(index)))
					index++;
				String word = source.substring(tokenStart, index);
				int after = index;
				// Skipping whitespace makes "foo (" classify as a function.
				while (after < end && Character.isWhitespace(source.charAt(after)))
					after++;
				String category;
				// Check order sets precedence: type, keyword, uniform, system constant, builtin,
				// function, then variable. A uniform named "mix" becomes "uniform", but one named
				// "float" stays "type".
				if (TYPES.contains(word))
					category = "type";
				else if (KEYWORDS.contains(word))
					category = "keyword";
				else if (uniforms.contains(word))
					category = "uniform";
				else if (SYSTEM_CONSTANTS.contains(word))
					category = "systemConstant";
				else if (BUILTINS.contains(word))
					category = "builtin";
				else if (after < end && source.charAt(after) == '(')
					category = "function";
				else
					category = "variable";
				result.add(new TokenSpan(tokenStart, index, category));
			} else {
				// Operators and punctuation produce no token.
				index++;
			}
		}
		return List.copyOf(result);
	}

	public static Set<String> uniforms(String source, int before) {
		// Only text before the given offset is searched, with the offset capped at the source
		// length.
		Matcher matcher = UNIFORM.matcher(source.substring(0, Math.min(before, source.length())));
		Set<String> names = new HashSet<>();
		while (matcher.find())
			names.add(matcher.group(1));
		return Set.copyOf(names);
	}

	private static boolean lineStart(String source, int start, int index) {
		// Walks back from the character before '#'. A line break gives true and any other
		// non-whitespace gives false. Reaching start also gives true, so a '#' that is first in
		// the range counts as starting a line.
		for (int offset = index - 1; offset >= start; offset--) {
			if (source.charAt(offset) == '\n' || source.charAt(offset) == '\r')
				return true;
			if (!Character.isWhitespace(source.charAt(offset)))
				return false;
		}
		return true;
	}
}
