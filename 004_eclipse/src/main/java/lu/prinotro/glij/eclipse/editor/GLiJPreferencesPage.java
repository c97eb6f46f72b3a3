/*
 * Preference page on the plugin's store that edits the editor file extensions, a colour style and
 * one colour per GLSL category. The extension text is checked by the compiler's own normaliser on
 * every edit, and EditorAssociations.schedule() runs only after a successful save.
 */
package lu.prinotro.glij.eclipse.editor;

import lu.prinotro.glij.compiler.GLiJCompiler;
import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** Workbench preferences for GLiJ editor contributions and GLSL colours. */
public final class GLiJPreferencesPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	public GLiJPreferencesPage() {
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench) {
		// The workbench calls init before createFieldEditors, so setting the store here makes
		// every field editor load from and save to the plugin's store.
		setPreferenceStore(GLiJPlugin.getDefault().getPreferenceStore());
		setDescription("GLiJ file associations and GLSL colors. Reopen editors after changing a palette.");
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(GLiJPlugin.EDITOR_EXTENSIONS, "Editor extensions (comma-separated; no .java)", getFieldEditorParent()) {
			@Override
			protected boolean doCheckState() {
				try {
					// The whole comma-separated text is passed as one array element.
					// normalizeExtensions signals a rejected value with IllegalArgumentException,
					// whose message becomes the page error and marks the field invalid.
					GLiJCompiler.normalizeExtensions(new String[] { getStringValue() });
					return true;
				} catch (IllegalArgumentException e) {
					setErrorMessage(e.getMessage());
					return false;
				}
			}
		});

		// The second column of each row is the value stored under GLiJColors.STYLE. Labels can change
		// freely, but changing a value breaks whatever reads that key.
		addField(new ComboFieldEditor(GLiJColors.STYLE, "Color style", new String[][] {
				{ "Follow Java editor", GLiJColors.FOLLOW_JAVA },
				{ "Dark GLSL", GLiJColors.DARK },
				{ "Light GLSL", GLiJColors.LIGHT },
				{ "Custom", GLiJColors.CUSTOM }
		}, getFieldEditorParent()));

		// One colour editor per entry of GLiJColors.CATEGORIES, stored under the key that colorKey
		// derives from the category name.
		for (String category : GLiJColors.CATEGORIES) {
			addField(new ColorFieldEditor(GLiJColors.colorKey(category), "Custom: " + category, getFieldEditorParent()));
		}
	}

	@Override
	public boolean performOk() {
		boolean saved = super.performOk();
		// Scheduling depends on the superclass result, so a page that did not save schedules
		// nothing.
		if (saved)
			EditorAssociations.schedule();
		return saved;
	}
}
