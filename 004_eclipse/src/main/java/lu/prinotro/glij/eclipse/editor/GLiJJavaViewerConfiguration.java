/*
 * Routes content assist for the default content type through GLiJCompletionProcessor, which
 * receives the Java processor, a GpuCompletionProcessor and the editor. Everything else,
 * highlighting included, comes unchanged from JavaSourceViewerConfiguration.
 */
package lu.prinotro.glij.eclipse.editor;

import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.source.ISourceViewer;

/** Delegates to the full Java source viewer and adds GLSL completions inside GPU regions. */
final class GLiJJavaViewerConfiguration extends JavaSourceViewerConfiguration {
	/**
	 * Kept because the wrapping completion processor built in getContentAssistant needs the editor
	 * as well.
	 */
	private final GLiJEditor editor;

	GLiJJavaViewerConfiguration(IColorManager colorManager, IPreferenceStore store, GLiJEditor editor, String documentPartitioning) {
		super(colorManager, store, editor, documentPartitioning);
		this.editor = editor;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		IContentAssistant assistant = super.getContentAssistant(sourceViewer);
		// Only a ContentAssistant exposes per-content-type processors, so any other assistant is
		// returned as built, without GPU completions.
		if (assistant instanceof ContentAssistant javaAssistant) {
			// The Java processor is read before it is replaced so that it is handed to the wrapper
			// rather than dropped.
			IContentAssistProcessor javaProcessor = javaAssistant.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE);
			javaAssistant.setContentAssistProcessor(new GLiJCompletionProcessor(javaProcessor, new GpuCompletionProcessor(), editor), IDocument.DEFAULT_CONTENT_TYPE);
		}
		return assistant;
	}
}
