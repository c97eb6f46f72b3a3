/*
 * Checks the GLiJ preference page inside a running workbench, from page creation through to its
 * effect on open editors and on editor associations. page() builds the page from its
 * extension-registry entry, find walks its widget tree, and type enters text by setting the first
 * Text field and firing KeyUp. Widget work runs inside Workbench.ui, and effects that show up
 * later, such as editor recolouring and new editor associations, are polled with
 * Workbench.waitFor. Each test puts the preferences it changes back to their defaults in a finally
 * block, so later tests start from the same state.
 */
package lu.prinotro.glij.eclipse.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import lu.prinotro.glij.eclipse.GLiJPlugin;
import lu.prinotro.glij.eclipse.Workbench;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

public class PreferencesWorkbenchTest {

	/** The GLiJ page as the preference dialog creates it from plugin.xml. */
	private static PreferencePage page() throws Exception {
		// Goes through every contributed preference page and builds the first one whose id
		// matches. Creation, init and createControl all run inside one Workbench.ui call.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages"))
			if ("lu.prinotro.glij.eclipse.preferences".equals(element.getAttribute("id")))
				return Workbench.ui(() -> {
					IWorkbenchPreferencePage page = (IWorkbenchPreferencePage) element.createExecutableExtension("class");
					page.init(PlatformUI.getWorkbench());
					// createControl needs a parent, and a new Shell serves, so that getControl()
					// has a widget tree for find to search afterwards.
					page.createControl(new Shell());
					return (PreferencePage) page;
				});
		throw new AssertionError("No GLiJ preference page");
	}

	/**
	 * Walks the tree depth first and adds each control of the type in visiting order to found,
	 * which it also returns. For that reason getFirst() in type picks the first Text in that
	 * order.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren())
				find(child, type, found);
		return found;
	}

	/** Enters the extensions as a user would, the field checking them on each key stroke. */
	private static void type(PreferencePage page, String value) {
		Text field = find(page.getControl(), Text.class, new ArrayList<>()).getFirst();
		field.setText(value);
		// Following the javadoc, the field validates on a key stroke, so without this KeyUp event
		// isValid and getErrorMessage would not reflect the new value.
		field.notifyListeners(SWT.KeyUp, new Event());
	}

	private static void setExtensions(PreferencePage page, String value) throws Exception {
		Workbench.ui(() -> {
			type(page, value);
			// The lambda returns performOk's result only to give Workbench.ui a value, and
			// setExtensions discards it.
			return page.performOk();
		});
	}

	/**
	 * A null default editor means the IDE associates no editor with the file, which counts as not
	 * opening in GLiJ.
	 */
	private static boolean opensInGLiJ(IFile file) {
		IEditorDescriptor editor = IDE.getDefaultEditor(file);
		return editor != null && GLiJPlugin.EDITOR.equals(editor.getId());
	}

	@Test
	void preferencePageHasItsFieldsRefusesBadExtensionsAndRepaintsEditors() throws Exception {
		PreferencePage page = page();
		List<String> labels = Workbench.ui(() -> find(page.getControl(), Label.class, new ArrayList<>()).stream().map(Label::getText).toList());
		assertTrue(labels.containsAll(List.of("Editor extensions (comma-separated; no .java)", "Color style", "Custom: systemConstant")), labels.toString());
		assertEquals(List.of("Follow Java editor", "Dark GLSL", "Light GLSL", "Custom"),
				Workbench.ui(() -> List.of(find(page.getControl(), Combo.class, new ArrayList<>()).getFirst().getItems())));
		Workbench.ui(() -> {
			// The entry includes "java", which the label tells users not to enter. The page is
			// never OK'd here, so the store keeps its old value.
			type(page, "shader, java");
			return null;
		});
		assertFalse(Workbench.ui(page::isValid));
		assertTrue(Workbench.ui(page::getErrorMessage).contains("would be compiled twice"));

		GLiJEditor editor = EditorWorkbenchTest.open("colors");
		// The editor's colour is read at this offset, where the built-in variable appears in the
		// example.
		int offset = editor.activeDocument().get().indexOf("gl_GlobalInvocationID");
		IPreferenceStore store = GLiJPlugin.getDefault().getPreferenceStore();
		Workbench.ui(() -> {
			// The custom colour is stored before STYLE switches to CUSTOM, so it is already there
			// when the style changes.
			store.setValue(GLiJColors.colorKey("systemConstant"), "1,2,3");
			store.setValue(GLiJColors.STYLE, GLiJColors.CUSTOM);
			return null;
		});
		try {
			Workbench.waitFor("the custom colour", () -> new RGB(1, 2, 3).equals(EditorWorkbenchTest.colorAt(editor, offset)));
		} finally {
			// Both keys are reset even if the wait fails, so other tests see the default colours.
			Workbench.ui(() -> {
				store.setToDefault(GLiJColors.STYLE);
				store.setToDefault(GLiJColors.colorKey("systemConstant"));
				return null;
			});
		}
	}

	@Test
	void editorAssociationsFollowTheConfiguredExtensions() throws Exception {
		IProject project = Workbench.importExample("associations");
		IFile existing = project.getFile("src/main/java/demo/kernel.gsl");
		// The empty file is created before any preference change, so the first assertion checks
		// the default extension list.
		existing.create(new byte[0], IResource.FORCE, null);
		assertFalse(opensInGLiJ(existing));
		PreferencePage page = page();
		try {
			// Mixed case and a space after the comma. The test expects both the earlier and a
			// newly created .gsl file to map to GLiJ, while .glij files still do.
			setExtensions(page, "glij, GSL");
			Workbench.waitFor("kernel.gsl to open in GLiJ", () -> opensInGLiJ(existing));
			IFile added = project.getFile("src/main/java/demo/added.gsl");
			added.create(new byte[0], IResource.FORCE, null);
			Workbench.waitFor("an added .gsl file to open in GLiJ", () -> opensInGLiJ(added));
			assertTrue(opensInGLiJ(project.getFile("src/main/java/demo/Particles.glij")));
		} finally {
			setExtensions(page, "glij");
		}
		// After "glij" is restored, the association for .gsl files has to go away again.
		Workbench.waitFor("kernel.gsl to leave GLiJ", () -> !opensInGLiJ(existing));
	}
}
