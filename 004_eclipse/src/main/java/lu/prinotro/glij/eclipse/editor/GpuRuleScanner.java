/*
 * Tokenizes GPU source for coloring, with one token per category and its color read from
 * GLiJColors once in the constructor. Rules are tried in the order they are added, so comment,
 * string and preprocessor rules claim text before the number and word rules can. Words from the
 * keyword, type and builtin lists get their category token. Any other text gets the default token.
 */
package lu.prinotro.glij.eclipse.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;

public final class GpuRuleScanner extends RuleBasedScanner {

	// @formatter:off
	private static final String[] KEYWORDS = {
			"void", "return", "if", "else", "for", "while", "do", "switch", "case", "break", "continue",
			"in", "out", "inout", "uniform", "layout", "readonly", "writeonly", "buffer", "shared", "const",
			"flat", "smooth", "noperspective", "highp", "mediump", "lowp", "precision", "discard",
			"struct", "public", "private", "protected", "static", "final", "new", "class", "interface", "extends", "implements", "import", "package", "this", "super"
	};
	/**
	 * Only these exact spellings are colored as types; other sizes, such as mat2x3, fall to the
	 * default color.
	 */
	private static final String[] TYPES = {
			"int", "uint", "float", "double", "bool", "vec2", "vec3", "vec4", "ivec2", "ivec3", "ivec4",
			"uvec2", "uvec3", "uvec4", "bvec2", "bvec3", "bvec4", "mat2", "mat3", "mat4",
			"mat3x2", "mat4x3", "sampler2D", "sampler3D", "samplerCube", "image2D", "image3D"
	};
	private static final String[] BUILTINS = {
			"gl_GlobalInvocationID", "gl_LocalInvocationID", "gl_WorkGroupID", "gl_NumWorkGroups", "gl_WorkGroupSize",
			"gl_Position", "gl_FragCoord", "gl_VertexID", "gl_InstanceID", "sin", "cos", "pow", "sqrt", "length",
			"normalize", "dot", "cross", "texture", "mix", "clamp", "min", "max", "determinant", "inverse", "barrier",
			"memoryBarrier"
	};
	// @formatter:on

	public GpuRuleScanner(GLiJColors colors) {
		Token keyword = new Token(colors.text("keyword"));
		Token types = new Token(colors.text("type"));
		Token builtins = new Token(colors.text("builtin"));
		Token comments = new Token(colors.text("comment"));
		Token strings = new Token(colors.text("string"));
		Token numbers = new Token(colors.text("number"));
		Token preprocessing = new Token(colors.text("preprocessor"));
		List<IRule> rules = new ArrayList<>();
		// Comment rules come before the word rule so that keywords inside comments keep the
		// comment color.
		rules.add(new EndOfLineRule("//", comments));
		rules.add(new MultiLineRule("/*", "*/", comments));
		// A backslash escapes the next character, so an escaped quote does not end the string.
		rules.add(new SingleLineRule("\"", "\"", strings, '\\'));
		rules.add(new SingleLineRule("'", "'", strings, '\\'));
		// A "#" starts a preprocessor run up to the end of the line.
		rules.add(new EndOfLineRule("#", preprocessing));
		rules.add(new NumberRule(numbers));
		// Java identifier characters are used, so underscores in names such as gl_Position stay
		// part of one word.
		WordRule words = new WordRule(new IWordDetector() {
			@Override
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			@Override
			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		});
		// The three lists feed a single WordRule, each word mapped to its category token.
		for (String word : KEYWORDS) {
			words.addWord(word, keyword);
		}
		for (String word : TYPES) {
			words.addWord(word, types);
		}
		for (String word : BUILTINS) {
			words.addWord(word, builtins);
		}
		rules.add(words);
		setRules(rules.toArray(size -> new IRule[size]));
		// Text that no rule matches, including identifiers in none of the lists, gets this token.
		setDefaultReturnToken(new Token(colors.text("default")));
	}

}
