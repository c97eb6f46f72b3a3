package lu.prinotro.glij.compiler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Mapping between an original source document and a Java document in which executable GLiJ method
 * bodies have been replaced by Java code. Offsets in unchanged segments map between both documents;
 * offsets inside a replaced region have no counterpart.
 */
public final class JavaSourceProjection {
	private final String javaSource;
	private final List<Segment> unchanged;
	private final int originalLength;

	public record Segment(int originalStart, int originalEnd, int javaStart, int javaEnd) {}

	public record Range(int start, int end) {}

	/** {@code start==end} is an insertion at a boundary point. */
	public record Edit(int start, int end, String replacement) {}

	private JavaSourceProjection(String javaSource, List<Segment> unchanged, int originalLength) {
		this.javaSource = javaSource;
		this.unchanged = List.copyOf(unchanged);
		this.originalLength = originalLength;
	}

	public String javaSource() {
		return javaSource;
	}

	public List<Segment> unchanged() {
		return unchanged;
	}

	public static JavaSourceProjection identity(String source) {
		return create(source, List.of());
	}

	/**
	 * Builds the rewritten text and records each non-empty run of untouched original text with its
	 * position in both documents.
	 */
	public static JavaSourceProjection create(String original, List<Replacement> replacements) {
		ArrayList<Replacement> sorted = new ArrayList<>(replacements);
		sorted.sort(Comparator.comparingInt(Replacement::start));
		StringBuilder java = new StringBuilder();
		ArrayList<Segment> mapped = new ArrayList<>();
		int cursor = 0;
		for (Replacement replacement : sorted) {
			// Adjacent replacements (start == previous end) are allowed; overlaps are not.
			if (replacement.start() < cursor || replacement.end() > original.length()) {
				throw new IllegalArgumentException("Overlapping or out-of-range shader replacement");
			}
			appendUnchanged(original, java, mapped, cursor, replacement.start());
			java.append(replacement.javaText());
			cursor = replacement.end();
		}
		appendUnchanged(original, java, mapped, cursor, original.length());
		return new JavaSourceProjection(java.toString(), mapped, original.length());
	}

	private static void appendUnchanged(String original, StringBuilder java, List<Segment> mapped, int from, int to) {
		int javaStart = java.length();
		java.append(original, from, to);
		if (to > from) {
			mapped.add(new Segment(from, to, javaStart, java.length()));
		}
	}

	public OptionalInt toJavaOffset(int originalOffset) {
		if (originalOffset < 0 || originalOffset > originalLength) {
			return OptionalInt.empty();
		}
		// Segments are half-open, so an offset at the start of a replaced region maps to nothing.
		// Example: "ab{xy}cd" with [2,6) → "{z}" gives "ab{z}cd", and original offset 7 maps to 6.
		for (Segment span : unchanged) {
			if (originalOffset >= span.originalStart() && originalOffset < span.originalEnd()) {
				return OptionalInt.of(span.javaStart() + originalOffset - span.originalStart());
			}
		}
		// End-of-file maps to end-of-file; an offset swallowed by a replaced body
		// intentionally has no projection.
		return originalOffset == originalLength ? OptionalInt.of(javaSource.length()) : OptionalInt.empty();
	}

	public OptionalInt toOriginalOffset(int javaOffset) {
		if (javaOffset < 0 || javaOffset > javaSource.length()) {
			return OptionalInt.empty();
		}
		for (Segment span : unchanged) {
			if (javaOffset >= span.javaStart() && javaOffset < span.javaEnd()) {
				return OptionalInt.of(span.originalStart() + javaOffset - span.javaStart());
			}
		}
		return javaOffset == javaSource.length() ? OptionalInt.of(originalLength) : OptionalInt.empty();
	}

	public Optional<Range> toOriginalRange(int javaStart, int javaEnd) {
		if (javaStart < 0 || javaEnd < javaStart || javaEnd > javaSource.length()) {
			return Optional.empty();
		}
		for (Segment span : unchanged) {
			// The whole range must fit inside one segment. Its end may touch the segment end, so
			// an edit that stops right before a replaced body still maps.
			if (javaStart >= span.javaStart() && javaEnd <= span.javaEnd()) {
				int start = span.originalStart() + javaStart - span.javaStart();
				return Optional.of(new Range(start, start + javaEnd - javaStart));
			}
		}
		return javaStart == javaEnd && javaStart == javaSource.length()
				? Optional.of(new Range(originalLength, originalLength))
				: Optional.empty();
	}

	/**
	 * Reduces a potentially broad IDE-buffer replacement to its smallest common prefix/suffix and
	 * maps it back to original GLiJ text. A change inside or crossing a replaced body has no
	 * original location and returns empty.
	 */
	public Optional<Edit> translateJavaChange(String editedJava) {
		if (javaSource.equals(editedJava)) {
			return Optional.empty();
		}
		int prefix = 0;
		while (prefix < javaSource.length() && prefix < editedJava.length()
				&& javaSource.charAt(prefix) == editedJava.charAt(prefix)) {
			prefix++;
		}
		int suffix = 0;
		// The suffix is capped so it never overlaps the prefix. Example: "abcd" → "abXcd" gives
		// prefix 2, suffix 2, an insertion of "X" at [2,2).
		while (suffix < javaSource.length() - prefix && suffix < editedJava.length() - prefix
				&& javaSource.charAt(javaSource.length() - suffix - 1) == editedJava.charAt(editedJava.length() - suffix - 1)) {
			suffix++;
		}
		int javaEnd = javaSource.length() - suffix;
		int insertStart = prefix;
		int insertEnd = editedJava.length() - suffix;
		// Empty means either no change or a change touching replaced text; callers cannot tell
		// which.
		return toOriginalRange(prefix, javaEnd)
				.map(range -> new Edit(range.start(), range.end(), editedJava.substring(insertStart, insertEnd)));
	}

	/** Replaces the original text in {@code [start, end)} with {@code javaText}. */
	public record Replacement(int start, int end, String javaText) {
		/**
		 * Offsets are checked only for sign and order here. create() checks them against the
		 * source length.
		 */
		public Replacement {
			if (start < 0 || end < start || javaText == null) {
				throw new IllegalArgumentException("Invalid source replacement");
			}
		}
	}
}
