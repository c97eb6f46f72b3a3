/*
 * Copies Java problem markers from generated Java files onto the GLiJ source files they were
 * produced from, in a background workspace job. schedule() keeps at most one job waiting. The job
 * walks every accessible project with the GLiJ nature, reads its source layout and calls
 * mirrorProject. mirrorProject deletes the markers an earlier run mirrored and hands each accepted
 * file to mirrorFile. mirrorFile projects the current source to Java again. Only when that
 * projection equals the generated file on disk are character ranges translated; otherwise the new
 * marker covers the whole line the Java problem reported.
 */
package lu.prinotro.glij.eclipse.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lu.prinotro.glij.compiler.GLiJCompiler;
import lu.prinotro.glij.compiler.JavaSourceProjection;
import lu.prinotro.glij.compiler.SourceDirectory;
import lu.prinotro.glij.compiler.SourceLayout;
import lu.prinotro.glij.eclipse.EclipseSourceLayouts;
import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** Mirrors JDT problems reported on generated Java back onto the GLiJ sources they were generated from. */
public final class DiagnosticMirror {

    /**
     * Coalesces requests. While a mirror job is queued, further schedule() calls return without
     * queuing another job.
     */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    /**
     * Marker attribute that tags the markers created here, so the next run can find and delete
     * only those and leave markers from other origins alone.
     */
    private static final String ORIGIN = "glij.origin";
    private static final String JDT_ORIGIN = "jdt";
    /**
     * Marker type read from generated Java files; DEPTH_ZERO below limits the search to the file
     * itself.
     */
    private static final String JDT_MARKER = "org.eclipse.jdt.core.problem";

    private DiagnosticMirror() {}

    public static void schedule() {
        // compareAndSet checks and sets in one atomic step, so two concurrent callers cannot both
        // queue a job.
        if (!QUEUED.compareAndSet(false, true)) return;
        new WorkspaceJob("Mirror GLiJ diagnostics") {
            @Override
            public IStatus runInWorkspace(IProgressMonitor monitor) {
                // Cleared before any marker is read, so a request made while this job runs queues
                // another.
                QUEUED.set(false);
                try {
                    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                        // Accessibility is checked first because hasNature fails on a project that
                        // is closed or missing.
                        if (!project.isAccessible() || !project.hasNature(GLiJPlugin.NATURE)) continue;
                        mirrorProject(project, EclipseSourceLayouts.read(project));
                    }
                    return Status.OK_STATUS;
                } catch (CoreException | IOException failure) {
                    return new Status(IStatus.ERROR, GLiJPlugin.ID, "Cannot mirror GLiJ diagnostics", failure);
                }
            }
        }.schedule();
    }

    private static void mirrorProject(IProject project, SourceLayout layout) throws CoreException {
        // Deleting every previously mirrored marker before creating new ones keeps markers from
        // piling up across runs and drops problems that have since gone away.
        for (IMarker marker : project.findMarkers(GLiJPlugin.PROBLEM, true, IResource.DEPTH_INFINITE))
            if (JDT_ORIGIN.equals(marker.getAttribute(ORIGIN, ""))) marker.delete();
        for (SourceDirectory mapping : layout.directories()) {
            IFolder folder = EclipseSourceLayouts.workspaceFolder(project, mapping.source());
            // A layout entry whose source folder is not in the workspace, or does not exist, is
            // skipped.
            if (folder == null || !folder.exists()) continue;
            folder.accept(resource -> {
                // Files are filtered by their file-system path, not their workspace path.
                if (resource instanceof IFile file && mapping.accepts(file.getLocation().toFile().toPath()))
                    mirrorFile(project, file, mapping);
                // Returning true keeps the visitor descending into subfolders.
                return true;
            });
        }
    }

    /**
     * Reads the source text, finds the generated Java file the mapping names for it, and creates
     * one GLiJ problem marker for each JDT problem on that file. It returns without creating
     * markers when the generated file is not in the workspace.
     */
    private static void mirrorFile(IProject project, IFile source, SourceDirectory mapping) throws CoreException {
        try {
            Path originalPath = source.getLocation().toFile().toPath();
            String originalText = Files.readString(originalPath);
            Path generatedPath = mapping.generatedJavaFor(originalPath, originalText);
            IFile generated = EclipseSourceLayouts.workspaceFile(project, generatedPath);
            if (generated == null || !generated.exists()) return;

            JavaSourceProjection projection;
            boolean exact;
            try {
                // The projection is rebuilt from the current source text and compared with the
                // file on disk; if they differ, Java offsets would not line up with the source, so
                // exact stays false.
                projection = GLiJCompiler.projectJava(generatedPath.getFileName().toString(), originalText);
                exact = projection.javaSource().equals(Files.readString(generatedPath));
            } catch (IllegalArgumentException ignored) {
                projection = null;
                exact = false;
            }

            for (IMarker fromJava : generated.findMarkers(JDT_MARKER, true, IResource.DEPTH_ZERO)) {
                int javaStart = fromJava.getAttribute(IMarker.CHAR_START, -1);
                int javaEnd = fromJava.getAttribute(IMarker.CHAR_END, -1);
                JavaSourceProjection.Range mapped = null;
                // Offsets default to -1 when absent; a problem with no valid range, or with its
                // end before its start, takes the line fallback.
                if (exact && javaStart >= 0 && javaEnd >= javaStart) {
                    Optional<JavaSourceProjection.Range> mappedRange = projection.toOriginalRange(javaStart, javaEnd);
                    // A Java range with no counterpart in the source is dropped, and no marker is
                    // created for it.
                    if (mappedRange.isEmpty()) continue;
                    mapped = mappedRange.get();
                }
                IMarker marker = source.createMarker(GLiJPlugin.PROBLEM);
                marker.setAttribute(IMarker.MESSAGE, fromJava.getAttribute(IMarker.MESSAGE, ""));
                marker.setAttribute(IMarker.SEVERITY, fromJava.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
                marker.setAttribute(IMarker.LOCATION, fromJava.getAttribute(IMarker.LOCATION, ""));
                if (mapped != null) {
                    marker.setAttribute(IMarker.CHAR_START, mapped.start());
                    // The end is kept at least start + 1 so that an empty mapped range still shows
                    // one character; for example, 40..40 becomes 40..41.
                    marker.setAttribute(IMarker.CHAR_END, Math.max(mapped.start() + 1, mapped.end()));
                    // The line number is computed from the mapped source offset, not copied from
                    // the Java marker.
                    marker.setAttribute(IMarker.LINE_NUMBER, lineAt(originalText, mapped.start()));
                } else {
                    // No exact mapping: mark the whole line the Java problem reported.
                    int line = fromJava.getAttribute(IMarker.LINE_NUMBER, 1);
                    marker.setAttribute(IMarker.LINE_NUMBER, line);
                    int from = 0;
                    int n = 1;
                    while (n < line && from < originalText.length()) {
                        int next = originalText.indexOf('\n', from);
                        from = next < 0 ? originalText.length() : next + 1;
                        n++;
                    }
                    // When the reported line lies past the end of the source, only LINE_NUMBER is
                    // set and the marker has no character range.
                    if (from < originalText.length()) {
                        int end = originalText.indexOf('\n', from);
                        if (end < 0) end = originalText.length();
                        marker.setAttribute(IMarker.CHAR_START, from);
                        marker.setAttribute(IMarker.CHAR_END, Math.max(from + 1, end));
                    }
                }
                // This tag is what mirrorProject matches when it deletes markers on the next run.
                marker.setAttribute(ORIGIN, JDT_ORIGIN);
            }
        } catch (IOException failure) {
            // IO failures are wrapped so the job reports them; the exception leaves the folder
            // visitor, so the remaining files of this project are not processed.
            throw new CoreException(new Status(IStatus.ERROR, GLiJPlugin.ID, "Cannot map generated Java for " + source.getFullPath(), failure));
        }
    }

    private static int lineAt(String text, int offset) {
        int line = 1;
        for (int i = 0; i < Math.min(offset, text.length()); i++)
            if (text.charAt(i) == '\n') line++;
        return line;
    }
}
