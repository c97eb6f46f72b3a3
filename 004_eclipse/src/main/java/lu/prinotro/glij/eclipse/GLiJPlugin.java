/*
 * Plugin activator that holds the running instance in a static, sets preference defaults on start,
 * and registers two workspace listeners that it removes again on stop. One listener walks each
 * post-change delta looking for newly added files whose lowercase extension is among the
 * configured editor extensions, and schedules an editor association pass when it finds one. The
 * other schedules a diagnostic mirror pass after builds. configuredExtensions falls back to the
 * compiler default when no plugin instance is running.
 */
package lu.prinotro.glij.eclipse;

import java.util.Locale;
import java.util.Set;

import lu.prinotro.glij.compiler.GLiJCompiler;
import lu.prinotro.glij.eclipse.editor.DiagnosticMirror;
import lu.prinotro.glij.eclipse.editor.EditorAssociations;
import lu.prinotro.glij.eclipse.editor.GLiJColors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public final class GLiJPlugin extends AbstractUIPlugin {

	public static final String ID = "lu.prinotro.glij.eclipse";

	public static final String NATURE = ID + ".nature";

	public static final String BUILDER = ID + ".builder";

	public static final String PROBLEM = ID + ".problem";

	public static final String EDITOR = ID + ".editor";

	public static final String EDITOR_EXTENSIONS = "editorExtensions";

	/**
	 * Set in start and cleared in stop; getDefault returns null outside that window, and callers
	 * such as configuredExtensions must allow for it.
	 */
	private static GLiJPlugin instance;

	private final IResourceChangeListener newSources = event -> {
		if(event.getDelta() == null) {
			return;
		}
		try {
			// A single-element array lets the visitor lambda record a hit, since a lambda cannot
			// assign a captured local variable.
			final boolean[] found = new boolean[1];
			event.getDelta().accept(delta -> {
				if(delta.getKind() == IResourceDelta.ADDED && delta.getResource() instanceof final IFile file) {
					final String extension = file.getFileExtension();
					if(extension != null && configuredExtensions().contains(extension.toLowerCase(Locale.ROOT))) {
						found[0] = true;
					}
				}
				// Once a match is found, every visit returns false, so no further children are
				// entered; any remaining visits cannot change the result.
				return !found[0];
			});
			if(found[0]) {
				EditorAssociations.schedule();
			}
		}catch(final CoreException error) {
			getDefault().getLog().log(new Status(IStatus.ERROR, ID, "GLiJ editor association failed", error));
		}
	};

	public static Set<String> configuredExtensions() {
		var instance = getDefault();
		// Before start or after stop, the default extension is used in place of the stored
		// preference.
		return GLiJCompiler.normalizeExtensions(new String[] { instance == null ? GLiJCompiler.DEFAULT_EXTENSION : instance.getPreferenceStore().getString(EDITOR_EXTENSIONS) });
	}

	private final IResourceChangeListener mirror = event -> {
		if(event.getType() == IResourceChangeEvent.POST_BUILD) {
			DiagnosticMirror.schedule();
		}
	};

	public static GLiJPlugin getDefault() {
		return instance;
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// The instance is assigned before the listeners are registered, so a listener that fires
		// at once can already reach the preference store through getDefault.
		instance = this;
		final IPreferenceStore prefs = getPreferenceStore();
		prefs.setDefault(GLiJColors.STYLE, GLiJColors.FOLLOW_JAVA);
		prefs.setDefault(EDITOR_EXTENSIONS, GLiJCompiler.DEFAULT_EXTENSION);
		for(final String key : GLiJColors.CATEGORIES) {
			prefs.setDefault(GLiJColors.colorKey(key), GLiJColors.defaultRgb(key));
		}
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mirror, IResourceChangeEvent.POST_BUILD);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(newSources, IResourceChangeEvent.POST_CHANGE);
		// One association pass at startup covers files that existed before launch, because the
		// listener reacts only to additions.
		EditorAssociations.schedule();
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(mirror);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(newSources);
		// The instance is cleared only after both listeners are removed, so a late event does not
		// see a null instance from a still-registered listener.
		instance = null;
		super.stop(context);
	}

}
