/*
 * Proposes entries from a fixed GLSL list only when the character before the caret lies in a span
 * from GpuHighlightRegions. Identifier text before the caret is the prefix, and matching entries
 * replace it. Proposals are sorted by display string. All context-information hooks return null.
 */
package lu.prinotro.glij.eclipse.editor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

/** Local shader-stage and GLSL completions inside GPU regions. */
public final class GpuCompletionProcessor implements IContentAssistProcessor {
	/**
	 * Entries are inserted literally. The main() snippet is shown with its newlines turned into
	 * spaces.
	 */
	private static final List<String> GLSL = List.of(
			"void main() {\n    \n}",
			"gl_GlobalInvocationID", "gl_LocalInvocationID", "gl_WorkGroupID", "gl_NumWorkGroups",
			"gl_WorkGroupSize", "gl_Position", "gl_FragCoord", "gl_VertexID", "gl_InstanceID",
			"barrier()", "memoryBarrier()", "texture()", "normalize()", "dot()", "cross()", "determinant()", "inverse()",
			"clamp()", "mix()", "sqrt()", "vec2()", "vec3()", "vec4()", "mat3()", "mat4()",
			"sampler2D", "image2D", "layout(local_size_x = 64) in;", "layout(std430, binding = 0) buffer",
			"uint", "float", "int", "uniform", "readonly", "writeonly", "shared", "return", "discard");

	@Override
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
		IDocument document = viewer.getDocument();
		String source = document.get();
		// An offset outside the document returns an empty array instead of reaching substring.
		if (offset < 0 || offset > source.length())
			return new ICompletionProposal[0];
		// The character before the caret is tested because Span.contains excludes end. For span
		// [10, 40) and a caret at 40, just before the closing brace, the test uses 39 and counts
		// as inside. Math.max keeps a caret at 0 from testing -1.
		boolean inGpu = GpuHighlightRegions.contains(source, Math.max(0, offset - 1));
		if (!inGpu)
			return new ICompletionProposal[0];
		int start = offset;
		// For "ve" typed before the caret, start moves back two places, the prefix becomes "ve",
		// and the proposals are vec2(), vec3() and vec4().
		while (start > 0 && (Character.isJavaIdentifierPart(source.charAt(start - 1)) || source.charAt(start - 1) == '@'))
			start--;
		String prefix = source.substring(start, offset);
		List<ICompletionProposal> proposals = new ArrayList<>();
		for (String token : GLSL) {
			if (!token.startsWith(prefix))
				continue;
			// For "dot()", of length 5, the cursor is 4, between the parentheses. Other entries
			// leave the caret after their last character.
			int cursor = token.endsWith("()") ? token.length() - 1 : token.length();
			// The replacement length offset - start covers exactly the typed prefix. An empty
			// prefix matches every entry and inserts at the caret.
			proposals.add(new CompletionProposal(token, start, offset - start, cursor, null, token.replace('\n', ' '), null, null));
		}
		proposals.sort(Comparator.comparing(ICompletionProposal::getDisplayString));
		return proposals.toArray(ICompletionProposal[]::new);
	}

	@Override public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) { return null; }
	@Override public char[] getCompletionProposalAutoActivationCharacters() { return null; }
	@Override public char[] getContextInformationAutoActivationCharacters() { return null; }
	@Override public String getErrorMessage() { return null; }
	@Override public IContextInformationValidator getContextInformationValidator() { return null; }
}
