/*
 * Recolors a text presentation that has already been styled for Java. Annotation names, declared
 * type names and method names get semantic colors unless they start inside a GPU span. Each GPU
 * span that overlaps the painted extent is first reset to the default color and then styled token
 * by token. GPU spans are cached per document text. When the text changes, span boundaries outside
 * the painted extent are compared before and after, and any difference calls repaintAll so that
 * other regions get restyled. Names are matched in the text returned by
 * MethodRegionFinder.maskNonCode, not in the raw source.
 */
package lu.prinotro.glij.eclipse.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lu.prinotro.glij.compiler.source.MethodRegionFinder;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextPresentationListener;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.custom.StyleRange;

final class GpuPresentationOverlay implements ITextPresentationListener {

	private static final Pattern ANNOTATIONS = Pattern.compile("@(?:[A-Za-z_$][\\w$]*\\.)*([A-Za-z_$][\\w$]*)");
	private static final Pattern CLASSES = Pattern.compile("\\b(?:class|interface|enum|record)\\s+([A-Za-z_$][\\w$]*)");
	/**
	 * The lookahead keeps words such as return or new from being read as a return type, so "return
	 * compute(x)" does not color compute as a method name.
	 */
	private static final Pattern METHODS = Pattern.compile("\\b(?!(?:else|return|new|throw|case|do|yield|assert)\\b)(?:void|[A-Za-z_$][\\w$<>\\[\\].?]*)\\s+([A-Za-z_$][\\w$]*)\\s*\\(");

	private final GLiJColors colors;
	private final Supplier<IDocument> documentSupplier;
	private final Runnable repaintAll;
	/**
	 * Null until the first presentation, so the first call always computes spans, with a shift of
	 * 0.
	 */
	private String cachedSource;
	private List<GpuHighlightRegions.Span> cachedScopes = List.of();

	GpuPresentationOverlay(GLiJColors colors, Supplier<IDocument> documentSupplier, Runnable repaintAll) {
		this.colors = colors;
		this.documentSupplier = documentSupplier;
		this.repaintAll = repaintAll;
	}

	@Override
	public void applyTextPresentation(TextPresentation presentation) {
		IDocument document = documentSupplier.get();
		if (document == null) {
			return;
		}
		IRegion extent = presentation.getExtent();
		if (extent == null || extent.getLength() == 0) {
			return;
		}

		String source = document.get();
		int displayStart = extent.getOffset();
		int displayEnd = displayStart + extent.getLength();
		// GPU spans are recomputed only when the document text changes. Repaints of unchanged text
		// reuse cachedScopes. Spans that changed outside this extent need the whole text repainted.
		if (!source.equals(cachedSource)) {
			// The shift is the net length change. Boundaries after the extent are compared in
			// old-text coordinates: with an old span [100,200), extent [50,60) and 3 inserted
			// characters, the old side keeps 100,200 (both >= 57) and a new span [103,203) maps to
			// 100,200. The lists are equal, so nothing extra is repainted. A change in span count
			// gives lists of different length and forces a repaint.
			int shift = cachedSource == null ? 0 : source.length() - cachedSource.length();
			List<Integer> before = ends(cachedScopes, displayStart, displayEnd - shift, 0);
			cachedSource = source;
			cachedScopes = GpuHighlightRegions.find(source);
			if (!before.equals(ends(cachedScopes, displayStart, displayEnd, shift)))
				repaintAll.run();
		}
		// Recomputed on every call, even when the spans come from the cache.
		String lexical = MethodRegionFinder.maskNonCode(source);

		applyJavaNames(presentation, lexical, displayStart, displayEnd, ANNOTATIONS, "annotation");
		applyJavaNames(presentation, lexical, displayStart, displayEnd, CLASSES, "class");
		applyJavaNames(presentation, lexical, displayStart, displayEnd, METHODS, "method");

		for (GpuHighlightRegions.Span shader : cachedScopes) {
			int from = Math.max(shader.start(), displayStart);
			int to = Math.min(shader.end(), displayEnd);
			if (from >= to) {
				continue;
			}
			// The default color overwrites Java styling under the whole clipped span, so text that
			// no token covers does not keep Java colors.
			presentation.replaceStyleRange(style(from, to, colors.text("default")));
			// Uniform names are collected from the span start and passed to the scan so that it
			// can tell uniforms apart from other identifiers.
			Set<String> uniforms = GpuLexicalHighlighter.uniforms(source, shader.start());
			for (GpuLexicalHighlighter.TokenSpan token : GpuLexicalHighlighter.scan(source, shader.start(), shader.end(), uniforms)) {
				// Tokens are clipped to the clipped span, so only the part inside the extent is
				// restyled.
				int left = Math.max(from, token.start());
				int right = Math.min(to, token.end());
				if (left < right) {
					presentation.replaceStyleRange(style(left, right, colors.text(token.category())));
				}
			}
		}
	}

	/**
	 * Names that are not wholly inside [start, end) are skipped. A name counts as GPU code when
	 * its start offset lies in any cached span; its end is not checked. Each match scans all
	 * spans.
	 */
	private void applyJavaNames(TextPresentation presentation, String lexical, int start, int end, Pattern pattern, String category) {
		Matcher matcher = pattern.matcher(lexical);
		while (matcher.find()) {
			int nameStart = matcher.start(1);
			int nameEnd = matcher.end(1);
			if (nameStart < start || nameEnd > end) {
				continue;
			}
			boolean inGpu = false;
			for (GpuHighlightRegions.Span span : cachedScopes) {
				if (nameStart >= span.start() && nameStart < span.end()) {
					inGpu = true;
					break;
				}
			}
			if (!inGpu) {
				presentation.replaceStyleRange(style(nameStart, nameEnd, colors.javaSemantic(category)));
			}
		}
	}

	/**
	 * The span ends outside [start, end), those after it moved back by shift; an end inside it is
	 * -1.
	 */
	private static List<Integer> ends(List<GpuHighlightRegions.Span> spans, int start, int end, int shift) {
		// Each span adds two entries, its start and its end, so two lists match only when the span
		// counts match.
		List<Integer> ends = new ArrayList<>();
		for (GpuHighlightRegions.Span span : spans)
			for (int offset : new int[] { span.start(), span.end() })
				ends.add(offset < start ? offset : offset >= end ? offset - shift : -1);
		return ends;
	}

	private static StyleRange style(int start, int end, TextAttribute attribute) {
		// StyleRange takes a length, so end is turned into end - start.
		return new StyleRange(start, end - start, attribute.getForeground(), attribute.getBackground(), attribute.getStyle());
	}
}
