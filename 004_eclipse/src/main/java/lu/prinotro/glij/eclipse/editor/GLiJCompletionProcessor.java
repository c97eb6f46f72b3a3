/*
 * Routes content assist in the GLiJ editor between a GPU-code processor and Java completion.
 * Offsets that GpuHighlightRegions reports as GPU code go to the GPU processor. Everywhere else,
 * the editor's Java working copy is asked first, then the wrapped Java processor. Auto-activation
 * characters and the context validator come from the Java processor when one is present.
 */
package lu.prinotro.glij.eclipse.editor;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

final class GLiJCompletionProcessor implements IContentAssistProcessor {

    private static final ICompletionProposal[] NO_PROPOSALS = new ICompletionProposal[0];

    /**
     * javaProcessor may be null, and each use of it checks for that; gpuProcessor is expected to
     * be present.
     */
    private final IContentAssistProcessor javaProcessor;
    private final IContentAssistProcessor gpuProcessor;
    private final GLiJEditor editor;

    GLiJCompletionProcessor(IContentAssistProcessor javaProcessor, IContentAssistProcessor gpuProcessor, GLiJEditor editor) {
        this.editor = editor;
        this.javaProcessor = javaProcessor;
        this.gpuProcessor = gpuProcessor;
    }

    private boolean isGpu(ITextViewer viewer, int offset) {
        if (viewer == null || viewer.getDocument() == null) return false;
        String source = viewer.getDocument().get();
        // Tests the character before the caret, so typing right at the end of a GPU region still
        // counts as inside it; offset 0 tests character 0, and offsets outside 0..length are never
        // GPU.
        return offset >= 0 && offset <= source.length() && GpuHighlightRegions.contains(source, Math.max(0, offset - 1));
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        if (isGpu(viewer, offset)) {
            ICompletionProposal[] gpu = gpuProcessor.computeCompletionProposals(viewer, offset);
            return gpu == null ? NO_PROPOSALS : gpu;
        }
        // The bridge is null before the editor has created its controls and after it is disposed.
        JavaWorkingCopyBridge bridge = editor.workingCopy();
        if (bridge != null) {
            ICompletionProposal[] result = bridge.complete(offset);
            // An empty result from the working copy falls through to the wrapped Java processor.
            if (result.length != 0) return result;
        }
        if (javaProcessor == null) return NO_PROPOSALS;
        ICompletionProposal[] result = javaProcessor.computeCompletionProposals(viewer, offset);
        return result == null ? NO_PROPOSALS : result;
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        IContentAssistProcessor processor = isGpu(viewer, offset) ? gpuProcessor : javaProcessor;
        return processor == null ? null : processor.computeContextInformation(viewer, offset);
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        return javaProcessor == null ? null : javaProcessor.getCompletionProposalAutoActivationCharacters();
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return javaProcessor == null ? null : javaProcessor.getContextInformationAutoActivationCharacters();
    }

    @Override
    public String getErrorMessage() {
        // A GPU error message takes precedence over the Java one.
        String gpuError = gpuProcessor.getErrorMessage();
        if (gpuError != null) return gpuError;
        return javaProcessor == null ? null : javaProcessor.getErrorMessage();
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        // The GPU validator is used only when there is no Java processor.
        return javaProcessor == null ? gpuProcessor.getContextInformationValidator()
                : javaProcessor.getContextInformationValidator();
    }
}
