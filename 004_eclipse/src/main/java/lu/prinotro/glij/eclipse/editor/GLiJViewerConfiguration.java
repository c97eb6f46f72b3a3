/*
 * Viewer configuration that colours all default-content-type text with a GpuRuleScanner built from
 * the given colours. Its content assist offers only GpuCompletionProcessor proposals, without the
 * Java processor.
 */
package lu.prinotro.glij.eclipse.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

public final class GLiJViewerConfiguration extends SourceViewerConfiguration {
	private final GLiJColors colors;
	private final GLiJEditor editor;

	public GLiJViewerConfiguration(GLiJColors colors, GLiJEditor editor) {
		this.colors = colors;
		this.editor = editor;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		// One DefaultDamagerRepairer instance serves as both damager and repairer. No other
		// content type is registered, so only default-type text is coloured.
		DefaultDamagerRepairer damager = new DefaultDamagerRepairer(new GpuRuleScanner(colors));
		reconciler.setDamager(damager, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(damager, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
		ContentAssistant assistant = new ContentAssistant();
		assistant.setContentAssistProcessor(new GpuCompletionProcessor(), IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		// Proposals appear 200 ms after an auto-activation trigger.
		assistant.setAutoActivationDelay(200);
		return assistant;
	}
}
