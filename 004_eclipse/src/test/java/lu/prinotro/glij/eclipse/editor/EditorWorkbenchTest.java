/*
 * Drives the GLiJ editor inside the running workbench on the built example's Particles.glij. It
 * checks colouring of shader regions, content assist, live error annotations and Organize Imports.
 * Anything that touches the editor, document or widgets runs through Workbench.ui. Results that
 * wait on reconciling or painting are polled with waitFor. Each test builds its own copy of the
 * example under a separate project name.
 */
package lu.prinotro.glij.eclipse.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lu.prinotro.glij.eclipse.GLiJPlugin;
import lu.prinotro.glij.eclipse.Workbench;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewerExtension5;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.junit.jupiter.api.Test;

public class EditorWorkbenchTest {

	/** Builds the example under this name and opens its .glij file the way the workbench chooses the editor. */
	static GLiJEditor open(String name) throws Exception {
		IFile file = Workbench.builtExample(name).getFile("src/main/java/demo/Particles.glij");
		// The workbench picks the editor from the file's registration; the cast fails if it picks
		// any other editor.
		return Workbench.ui(() -> (GLiJEditor) IDE.openEditor(Workbench.page(), file));
	}

	static ISourceViewer viewer(GLiJEditor editor) {
		return (ISourceViewer) editor.getAdapter(ITextOperationTarget.class);
	}

	/** The foreground the editor shows at a document offset, once painted. */
	static RGB colorAt(GLiJEditor editor, int offset) {
		ISourceViewer viewer = viewer(editor);
		// A viewer that maps model to widget offsets, for instance when folding, is asked to
		// convert; otherwise the two offsets are equal.
		int widget = viewer instanceof ITextViewerExtension5 mapping ? mapping.modelOffset2WidgetOffset(offset) : offset;
		StyleRange range = viewer.getTextWidget().getStyleRangeAtOffset(widget);
		// null means no style range or no set foreground there, that is, the widget's default
		// colour.
		return range == null || range.foreground == null ? null : range.foreground.getRGB();
	}

	@Test
	void glijFilesOpenInTheGLiJEditorWithShaderRegionsInGlslColors() throws Exception {
		GLiJEditor editor = open("editor");
		// The site id shows that the GLiJ editor was chosen, not JDT's Java editor.
		assertEquals(GLiJPlugin.EDITOR, editor.getSite().getId());
		String text = editor.activeDocument().get();
		GLiJColors palette = new GLiJColors();
		// Each pair is a sample text and the palette category whose colour it should be painted
		// in; painting can lag, so each is polled.
		for (String[] token : new String[][] { { "gl_GlobalInvocationID", "systemConstant" }, { "uint", "type" }, { "texture(", "builtin" } }) {
			// Palette colours are SWT resources, so they are read on the UI thread.
			RGB expected = Workbench.ui(() -> palette.text(token[1]).getForeground().getRGB());
			Workbench.waitFor(token[0] + " in " + token[1] + " colors", () -> expected.equals(colorAt(editor, text.indexOf(token[0]))));
		}
		// The default style takes JDT's colours: a GLSL variable is drawn as a Java local variable.
		RGB local = StringConverter.asRGB(Platform.getPreferencesService().getString("org.eclipse.jdt.ui", "semanticHighlighting.localVariable.color", "", null));
		// Adding the length of "uint " moves the offset onto the variable i.
		assertEquals(local, Workbench.ui(() -> colorAt(editor, text.indexOf("uint i") + "uint ".length())));

		// Breaking a stage header and typing it again repaints the shader body after it at once.
		IDocument document = editor.activeDocument();
		String header = "vertex(@AttributeLocation(0) in vec3 position, out vec2 uv) {";
		// Both offsets are taken from the unedited text; texture( lies after the header.
		int at = text.indexOf(header), texture = text.indexOf("texture(");
		RGB builtin = Workbench.ui(() -> palette.text("builtin").getForeground().getRGB());
		Workbench.ui(() -> {
			document.replace(at, header.length(), "");
			return null;
		});
		// With the header deleted, everything after it has moved left by its length.
		Workbench.waitFor("the fragment body out of GLSL colours", () -> !builtin.equals(colorAt(editor, texture - header.length())));
		// Once the header is back, the original offsets hold again; the colour is checked at once,
		// not polled.
		assertEquals(builtin, Workbench.ui(() -> {
			document.replace(at, 0, header);
			// What the edit queued runs now, before any reconcile that might repaint the body anyway.
			while (Display.getCurrent().readAndDispatch()) {
			}
			return colorAt(editor, texture);
		}));
		// Java outside the shader bodies is not recoloured.
		RGB constant = Workbench.ui(() -> palette.text("systemConstant").getForeground().getRGB());
		// SHADERS is Java outside any shader body, so it must not take the GLSL system-constant
		// colour.
		assertFalse(constant.equals(Workbench.ui(() -> colorAt(editor, text.indexOf("SHADERS")))));
		// A keyword before a parenthesis keeps the Java keyword colour.
		Workbench.ui(() -> {
			// The method goes in before the last closing brace of the document, inside the class.
			document.replace(document.get().lastIndexOf('}'), 0, "    static int sign(int v) { if (v < 0) return -1; else if (v > 0) return 1; return 0; }\n");
			return null;
		});
		RGB keyword = StringConverter.asRGB(Platform.getPreferencesService().getString("org.eclipse.jdt.ui", "java_keyword", "", null));
		Workbench.waitFor("else if in the keyword colour", () -> keyword.equals(colorAt(editor, document.get().indexOf("if (v > 0"))));
		Workbench.ui(() -> {
			// Releases the colours the palette created.
			palette.dispose();
			return null;
		});
	}

	@Test
	void contentAssistOffersGlslInShadersAndJavaOutside() throws Exception {
		GLiJEditor editor = open("assist");
		String text = editor.activeDocument().get();
		// The offset is just after the typed prefix gl_Glo inside a shader body.
		List<String> glsl = proposals(editor, text.indexOf("gl_GlobalInvocationID") + "gl_Glo".length());
		assertTrue(glsl.contains("gl_GlobalInvocationID"), glsl.toString());
		// The offset falls inside ShaderManager in Java code.
		List<String> java = proposals(editor, text.indexOf("ShaderManager();") + "ShaderMan".length());
		assertTrue(java.stream().anyMatch(p -> p.startsWith("ShaderManager")), java.toString());
		// GLSL names must not be offered in Java code.
		assertFalse(java.contains("gl_GlobalInvocationID"));
	}

	/** Asks the content assistant that the editor's own viewer configuration installs. */
	static List<String> proposals(GLiJEditor editor, int offset) throws Exception {
		// getSourceViewerConfiguration is not public on AbstractTextEditor, so it is reached by
		// reflection.
		Method configuration = AbstractTextEditor.class.getDeclaredMethod("getSourceViewerConfiguration");
		configuration.setAccessible(true);
		return Workbench.ui(() -> {
			ISourceViewer viewer = viewer(editor);
			ContentAssistant assistant = (ContentAssistant) ((SourceViewerConfiguration) configuration.invoke(editor)).getContentAssistant(viewer);
			// Both offsets are asked through the default content type's processor, so the
			// processor itself must tell shader code from Java by offset.
			ICompletionProposal[] found = assistant.getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE).computeCompletionProposals(viewer, offset);
			return Arrays.stream(found).map(ICompletionProposal::getDisplayString).toList();
		});
	}

	@Test
	void typedJavaErrorsShowAsAnnotations() throws Exception {
		GLiJEditor editor = open("live");
		IDocument document = editor.activeDocument();
		int offset = document.get().indexOf("ShaderManager SHADERS");
		Workbench.ui(() -> {
			// The error is only typed into the open document; nothing is saved or built.
			document.replace(offset, "ShaderManager".length(), "ShaderManagr");
			return null;
		});
		IAnnotationModel model = editor.getDocumentProvider().getAnnotationModel(editor.getEditorInput());
		Workbench.waitFor("an error annotation on ShaderManagr", () -> {
			for (Iterator<Annotation> annotations = model.getAnnotationIterator(); annotations.hasNext();) {
				Annotation annotation = annotations.next();
				// The annotation must be an error, mention the misspelt name and cover exactly the
				// replaced text.
				if ("org.eclipse.ui.workbench.texteditor.error".equals(annotation.getType()) && annotation.getText().contains("ShaderManagr")
						&& model.getPosition(annotation).getOffset() == offset && model.getPosition(annotation).getLength() == "ShaderManagr".length())
					return true;
			}
			return false;
		});
	}

	@Test
	void organizeImportsAddsMissingAndRemovesUnused() throws Exception {
		GLiJEditor editor = open("imports");
		IDocument document = editor.activeDocument();
		Workbench.ui(() -> {
			String text = document.get();
			// An import that nothing uses goes in before the Matrix4f import, so Organize Imports
			// must remove it.
			document.replace(text.indexOf("import org.joml.Matrix4f;"), 0, "import java.util.BitSet;\n");
			text = document.get();
			// The start of the line after the one holding "SHADERS = ".
			int field = text.indexOf("\n", text.indexOf("SHADERS = ")) + 1;
			// ConcurrentLinkedDeque is used without an import, so Organize Imports must add one.
			document.replace(field, 0, "    static final Object QUEUE = new ConcurrentLinkedDeque<String>();\n");
			// As the key binding does: the command runs whatever handler the active GLiJ editor brings.
			Workbench.page().activate(editor);
			// JDT's Organize Imports command; GLiJEditorActionContributor makes the GLiJ editor's
			// own action its handler.
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.jdt.ui.edit.text.java.organize.imports", null);
			return null;
		});
		// The command ran within the synchronous ui call, so the document already holds its
		// result.
		String organized = document.get();
		assertTrue(organized.contains("import java.util.concurrent.ConcurrentLinkedDeque;"), organized);
		assertFalse(organized.contains("import java.util.BitSet;"), organized);
		// Organizing must leave the GLSL inside shader bodies in place.
		assertTrue(organized.contains("gl_GlobalInvocationID"), "shader bodies stay");
	}
}
