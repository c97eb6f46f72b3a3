/*
 * Computes the spans of source text treated as GPU code. Regions from MethodRegionFinder of kind
 * "ShaderFunction" contribute their whole body. Other regions are searched for render-stage blocks
 * and GLSL-style function definitions. If region finding throws, shader annotations are scanned
 * directly, and unclosed bodies give spans that run to the end of the text.
 */
package lu.prinotro.glij.eclipse.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.prinotro.glij.compiler.source.MethodRegion;
import lu.prinotro.glij.compiler.source.MethodRegionFinder;

/** Shader function bodies and render-stage blocks eligible for local highlighting. */
public final class GpuHighlightRegions {
	/**
	 * Half-open range: start is included and end excluded, so a body span runs from just after '{'
	 * up to, but not including, its closing '}'.
	 */
	public record Span(int start, int end) {
		public boolean contains(int offset) {
			return start <= offset && offset < end;
		}
	}

	/**
	 * Group 1 is the function name. The leading word may be a GLSL scalar, vector or matrix type
	 * or any identifier, so any "word name(" sequence matches.
	 */
	private static final Pattern GLSL_FUNCTION = Pattern.compile(
			"\\b(?:void|bool|int|uint|float|double|[biud]?vec[234]|d?mat[234](?:x[234])?|[A-Za-z_$][\\w$]*)\\s+([A-Za-z_$][\\w$]*)\\s*\\(");
	private static final Pattern RENDER_STAGE = Pattern.compile("\\b(?:vertex|fragment|geometry|tessControl|tessEvaluation)\\s*\\(");
	private static final Pattern SHADER_ANNOTATION = Pattern.compile("@(?:[\\w$]+\\.)*(?:GlCompute|GlRender|ShaderFunction)\\b");

	private GpuHighlightRegions() {}

	public static List<Span> find(String source) {
		String lexical;
		try {
			// Any IllegalArgumentException from masking means no spans at all.
			lexical = MethodRegionFinder.maskNonCode(source);
		} catch (IllegalArgumentException incompleteLiteral) {
			return List.of();
		}
		List<Span> result = new ArrayList<>();
		try {
			// Region offsets are applied directly to the masked text when collectFunctions
			// searches it.
			for (MethodRegion region : MethodRegionFinder.find(source)) {
				if ("ShaderFunction".equals(region.kind()))
					result.add(new Span(region.openBrace() + 1, region.closeBrace()));
				else
					collectFunctions(lexical, region.openBrace() + 1, region.closeBrace(), result);
			}
		} catch (IllegalArgumentException incompleteMethod) {
			// Spans added before the exception stay in result, and the fallback appends its own.
			collectCompletedMethods(source, lexical, result);
		}
		return List.copyOf(result);
	}

	/**
	 * For each annotation, this finds the method's opening brace and its match. Shader functions
	 * give their body, and other methods are searched with collectFunctions. An unmatched brace
	 * extends to the end of the source and stops the loop.
	 */
	private static void collectCompletedMethods(String source, String lexical, List<Span> result) {
		Matcher annotation = SHADER_ANNOTATION.matcher(lexical);
		while (annotation.find()) {
			int brace = findMethodBrace(lexical, annotation.end());
			if (brace < 0)
				continue;
			int close = MethodRegionFinder.matching(lexical, brace, '{', '}');
			if (close < 0) {
				// The kind is read from the raw annotation text, so a qualified
				// "@x.ShaderFunction" also counts.
				if (source.substring(annotation.start(), annotation.end()).endsWith("ShaderFunction"))
					result.add(new Span(brace + 1, source.length()));
				else
					collectFunctions(lexical, brace + 1, source.length(), result);
				break;
			}
			if (source.substring(annotation.start(), annotation.end()).endsWith("ShaderFunction"))
				result.add(new Span(brace + 1, close));
			else
				collectFunctions(lexical, brace + 1, close, result);
		}
	}

	/**
	 * Parenthesis depth skips annotation arguments and parameter lists. For "(int a) {", the brace
	 * offset is returned. A top-level ';' before any '{' gives -1, as does reaching the end.
	 */
	private static int findMethodBrace(String source, int start) {
		int depth = 0;
		for (int offset = start; offset < source.length(); offset++) {
			char character = source.charAt(offset);
			if (character == '(')
				depth++;
			else if (character == ')')
				depth--;
			else if (character == '{' && depth == 0)
				return offset;
			else if (character == ';' && depth == 0)
				return -1;
		}
		return -1;
	}

	/**
	 * Two passes over [start, limit) add to result. First come stage calls followed by an optional
	 * ':' and a '{' block. Then come helper definitions whose parameter list is followed by a
	 * block. An unterminated block adds a span to limit and returns, skipping the rest.
	 */
	private static void collectFunctions(String source, int start, int limit, List<Span> result) {
		Matcher stages = RENDER_STAGE.matcher(source);
		stages.region(start, limit);
		while (stages.find()) {
			int openParenthesis = source.indexOf('(', stages.start());
			int closeParenthesis = MethodRegionFinder.matching(source, openParenthesis, '(', ')');
			if (closeParenthesis < 0 || closeParenthesis >= limit)
				continue;
			int body = closeParenthesis + 1;
			while (body < limit && Character.isWhitespace(source.charAt(body)))
				body++;
			if (body < limit && source.charAt(body) == ':')
				body++;
			while (body < limit && Character.isWhitespace(source.charAt(body)))
				body++;
			if (body >= limit || source.charAt(body) != '{')
				continue;
			int close = MethodRegionFinder.matching(source, body, '{', '}');
			if (close < 0 || close >= limit) {
				result.add(new Span(stages.start(), limit));
				return;
			}
			result.add(new Span(stages.start(), close + 1));
			// Narrowing the region past the block keeps later matches from starting inside this
			// stage's body.
			stages.region(close + 1, limit);
		}

		Matcher helpers = GLSL_FUNCTION.matcher(source);
		helpers.region(start, limit);
		while (helpers.find()) {
			int openParenthesis = source.indexOf('(', helpers.start());
			int closeParenthesis = MethodRegionFinder.matching(source, openParenthesis, '(', ')');
			if (closeParenthesis < 0 || closeParenthesis >= limit)
				continue;
			int body = closeParenthesis + 1;
			while (body < limit && Character.isWhitespace(source.charAt(body)))
				body++;
			if (body >= limit || source.charAt(body) != '{')
				continue;
			int close = MethodRegionFinder.matching(source, body, '{', '}');
			if (close < 0 || close >= limit) {
				result.add(new Span(helpers.start(), limit));
				return;
			}
			// A helper lying inside an existing span, such as one nested in a stage block, is not
			// added again. Its body is still skipped below.
			if (result.stream().noneMatch(span -> span.start() <= helpers.start() && span.end() >= close + 1))
				result.add(new Span(helpers.start(), close + 1));
			helpers.region(close + 1, limit);
		}
	}

	/**
	 * Every call recomputes all spans for the whole text.
	 */
	public static boolean contains(String source, int offset) {
		return find(source).stream().anyMatch(span -> span.contains(offset));
	}
}
