/*
 * Gives code completion for a GLiJ source file by running JDT completion on its generated Java
 * file. The project's source layout maps the file to its generated Java file. The caret is moved
 * to the same line and column there. Each single-line, non-blank completion becomes a proposal
 * that replaces the typed prefix in the original document. Every failure path returns an empty
 * list.
 */
package lu.prinotro.glij.eclipse.editor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lu.prinotro.glij.compiler.SourceDirectory;
import lu.prinotro.glij.compiler.SourceLayout;
import lu.prinotro.glij.eclipse.EclipseSourceLayouts;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.CompletionRequestor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

final class JavaCompletionBridge {

	private JavaCompletionBridge() {
	}

	/**
	 * The proposal replaces the range from wordStart to offset, so wordStart must not be greater
	 * than offset.
	 */
	static List<ICompletionProposal> proposals(GLiJEditor editor, IDocument original, int offset, int wordStart) {
		IEditorInput editorInput = editor.getEditorInput();
		if (!(editorInput instanceof IFileEditorInput fileInput)) {
			return List.of();
		}
		IFile input = fileInput.getFile();
		IFile javaFile;
		try {
			SourceLayout layout = EclipseSourceLayouts.read(input.getProject());
			Optional<SourceDirectory> mapping = layout.forSource(input.getLocation().toFile().toPath());
			if (mapping.isEmpty()) {
				return List.of();
			}
			javaFile = EclipseSourceLayouts.workspaceFile(input.getProject(),
					mapping.get().generatedJavaFor(input.getLocation().toFile().toPath(), original.get()));
			if (javaFile == null) {
				return List.of();
			}
		} catch (IOException | IllegalArgumentException e) {
			return List.of();
		}
		if (!javaFile.exists()) {
			return List.of();
		}
		ICompilationUnit unit = JavaCore.createCompilationUnitFrom(javaFile);
		if (unit == null) {
			return List.of();
		}
		List<ICompletionProposal> suggestions = new ArrayList<>();
		try {
			Document generated = new Document(unit.getSource());
			// Map the caret to the same line and column in the generated Java source
			int line = original.getLineOfOffset(offset);
			// Line-for-line mapping assumes the generated file has at least as many lines as the
			// original.
			if (line >= generated.getNumberOfLines()) {
				return List.of();
			}
			int column = offset - original.getLineOffset(line);
			// The column is clamped into the generated line: a line length of 10 with column 15
			// gives 9, and an empty line gives 0.
			int generatedPosition = generated.getLineOffset(line) + Math.min(column, Math.max(0, generated.getLineLength(line) - 1));
			unit.codeComplete(generatedPosition, new CompletionRequestor() {
				@Override
				public void accept(CompletionProposal candidate) {
					String value = new String(candidate.getCompletion());
					// Multi-line completions are dropped because they cannot be placed as a single
					// in-line replacement.
					if (value.isBlank() || value.contains("\n") || value.contains("\r")) {
						return;
					}
					// The cursor is placed after the inserted text, and the completion text is
					// also the display string.
					suggestions.add(new org.eclipse.jface.text.contentassist.CompletionProposal(value, wordStart, offset - wordStart,
							value.length(), null, value, null, null));
				}
			});
			// The requestor fills this list while codeComplete runs.
			return suggestions;
		} catch (JavaModelException | BadLocationException e) {
			return List.of();
		}
	}

}
