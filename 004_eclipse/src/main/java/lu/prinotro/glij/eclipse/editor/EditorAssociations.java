/*
 * Runs a workspace job that visits every file in each accessible project and brings its per-file
 * default editor in line with the configured extension set. Each file extension is lowercased with
 * Locale.ROOT before the lookup. Matching files get the GLiJ editor as their default. A file that
 * no longer matches loses its setting only if that setting names the GLiJ editor, so defaults
 * pointing at other editors stay as they are.
 */
package lu.prinotro.glij.eclipse.editor;

import java.util.Locale;
import java.util.Set;

import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.ide.IDE;

/** Sets or clears the GLiJ editor as default editor of workspace files according to the configured extensions. */
public final class EditorAssociations {

    private EditorAssociations() {}

    public static void schedule() {
        new WorkspaceJob("Associate configured GLiJ file extensions") {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) {
                // The extension set is read once per job, so a change made after this point needs
                // another schedule() call.
                Set<String> extensions = GLiJPlugin.configuredExtensions();
                try {
                    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                        if (!project.isAccessible()) continue;
                        project.accept(resource -> {
                            if (resource instanceof IFile file) {
                                var suffix = file.getFileExtension();
                                boolean matched = suffix != null && extensions.contains(suffix.toLowerCase(Locale.ROOT));
                                var current = file.getPersistentProperty(IDE.EDITOR_KEY);
                                // The property is written only when it differs, which leaves files
                                // that already have the desired state untouched.
                                if (matched && !GLiJPlugin.EDITOR.equals(current)) {
                                    IDE.setDefaultEditor(file, GLiJPlugin.EDITOR);
                                } else if (!matched && GLiJPlugin.EDITOR.equals(current)) {
                                    // Setting the persistent property to null removes it, and the
                                    // file falls back to the workspace's usual editor choice.
                                    file.setPersistentProperty(IDE.EDITOR_KEY, null);
                                }
                            }
                            // Returning true continues the walk into subfolders.
                            return true;
                        });
                    }
                    return Status.OK_STATUS;
                } catch (CoreException e) {
                    return new Status(IStatus.ERROR, GLiJPlugin.ID, "Cannot update GLiJ editor associations", e);
                }
            }
        }.schedule();
    }
}
