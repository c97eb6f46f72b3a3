/*
 * Mirrors a GLiJ editor document into a JDT working copy of its generated Java file and maps Java
 * feedback back onto the GLiJ text. Each document change schedules a delayed background job. The
 * job takes the lock and runs updateWorkingCopy, which projects the text to Java, loads it into
 * the working copy buffer and reconciles it. Problems gathered by the collector are then turned
 * into annotations on the UI thread. Completion and organize imports take the same lock and
 * refresh the copy before they use the projection, and close must be called to stop jobs, discard
 * the copy and detach the annotations.
 */
package lu.prinotro.glij.eclipse.editor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import lu.prinotro.glij.compiler.GLiJCompiler;
import lu.prinotro.glij.compiler.JavaSourceProjection;
import lu.prinotro.glij.compiler.SourceDirectory;
import lu.prinotro.glij.eclipse.EclipseSourceLayouts;
import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.CompletionRequestor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IProblemRequestor;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.WorkingCopyOwner;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.manipulation.OrganizeImportsOperation;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelExtension;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;

/**
 * Keeps a real JDT working copy reconciled against the projected Java source derived from the GLiJ document.
 */
final class JavaWorkingCopyBridge implements AutoCloseable {

    /**
     * Annotation type ids that the text editor draws as error and warning markers; showProblems
     * picks one of them for each visible problem.
     */
    private static final String ERROR_ANNOTATION = "org.eclipse.ui.workbench.texteditor.error";
    private static final String WARNING_ANNOTATION = "org.eclipse.ui.workbench.texteditor.warning";
    /**
     * Once this many proposals are collected, any further candidates from codeComplete are
     * dropped.
     */
    private static final int MAX_COMPLETIONS = 120;
    /**
     * Each edit cancels the pending job and starts a new delay, so a burst of keystrokes less than
     * 350 ms apart ends in a single reconcile after the last one.
     */
    private static final long RECONCILE_DELAY_MS = 350L;

    private final GLiJEditor editor;
    private final IDocument document;
    private final IFile sourceFile;
    /**
     * Serializes updateWorkingCopy, complete, organizeImports and the discard in close, so the
     * working copy buffer and projection never change while another of them is reading them.
     */
    private final Object lock = new Object();
    private final ProblemCollector problems = new ProblemCollector();

    /**
     * The same owner is passed to getWorkingCopy and reconcile, so reconcile problems for this
     * copy reach the collector.
     */
    private final WorkingCopyOwner owner = new WorkingCopyOwner() {
        @Override
        public IProblemRequestor getProblemRequestor(ICompilationUnit workingCopy) {
            return problems;
        }
    };

    private final IDocumentListener listener = new IDocumentListener() {
        @Override
        public void documentAboutToBeChanged(DocumentEvent event) {
        }

        @Override
        public void documentChanged(DocumentEvent event) {
            schedule();
        }
    };

    /**
     * These fields are volatile because they are read outside the lock, for example disposed
     * inside the UI runnable.
     */
    private volatile Job pendingJob;
    private volatile boolean disposed;
    /**
     * Together with projection and copy, this lets updateWorkingCopy skip the work when the text
     * has not changed since the last successful reconcile.
     */
    private volatile String latestSource;
    private volatile JavaSourceProjection projection;
    private volatile List<IProblem> latestProblems = List.of();
    private volatile ICompilationUnit copy;

    /**
     * Key under which the private annotation model is nested inside the editor's model, and later
     * removed in close.
     */
    private final Object annotationKey = new Object();
    private final AnnotationModel annotations = new AnnotationModel();
    private final IAnnotationModel baseAnnotations;
    private final IAnnotationModel liveAnnotations;
    /**
     * Annotations added by the last pass, so the next pass can replace exactly these and leave
     * other annotations alone.
     */
    private Annotation[] shown = new Annotation[0];

    private JavaWorkingCopyBridge(
            GLiJEditor editor,
            IDocument document,
            IFile sourceFile
    ) {
        this.editor = editor;
        this.document = document;
        this.sourceFile = sourceFile;
        this.baseAnnotations = editor.getDocumentProvider()
                .getAnnotationModel(editor.getEditorInput());

        // If the editor's model supports nested models, problems go into a private child model;
        // otherwise they are added straight into the base model.
        if (baseAnnotations instanceof IAnnotationModelExtension root) {
            root.addAnnotationModel(annotationKey, annotations);
            liveAnnotations = annotations;
        } else {
            liveAnnotations = baseAnnotations;
        }

        document.addDocumentListener(listener);
        // The first reconcile is scheduled here, so problems show up before the user types
        // anything.
        schedule();
    }

    /**
     * Returns null when the input is not file-backed or there is no active document, so callers
     * must handle a null bridge.
     */
    static JavaWorkingCopyBridge attach(GLiJEditor editor) {
        if (!(editor.getEditorInput() instanceof IFileEditorInput fileInput)
                || editor.activeDocument() == null)
            return null;
        return new JavaWorkingCopyBridge(
                editor,
                editor.activeDocument(),
                fileInput.getFile()
        );
    }

    private void schedule() {
        if (disposed)
            return;
        Job previous = pendingJob;
        if (previous != null)
            previous.cancel();
        Job next = new Job("Reconcile GLiJ working copy") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Checked both before and after taking the lock, because close or a newer edit may
                // happen while this job waits for the lock.
                if (disposed || monitor.isCanceled())
                    return Status.CANCEL_STATUS;
                try {
                    synchronized (lock) {
                        if (disposed || monitor.isCanceled())
                            return Status.CANCEL_STATUS;
                        updateWorkingCopy(monitor);
                    }
                } catch (JavaModelException | IOException | IllegalArgumentException ignored) {
                }
                return Status.OK_STATUS;
            }
        };
        // System jobs are not shown in the progress UI.
        next.setSystem(true);
        pendingJob = next;
        next.schedule(RECONCILE_DELAY_MS);
    }

    /**
     * Callers must hold the lock; the monitor may be null when the call comes from complete or
     * organizeImports.
     */
    private void updateWorkingCopy(IProgressMonitor monitor)
            throws IOException, JavaModelException {
        if (disposed)
            return;
        String original = document.get();
        if (original.equals(latestSource) && projection != null && copy != null)
            return;

        Path path = sourceFile.getLocation().toFile().toPath();
        Optional<SourceDirectory> mapping = EclipseSourceLayouts.read(sourceFile.getProject())
                .forSource(path);
        if (mapping.isEmpty())
            return;
        // The generated Java path is derived from both the file path and the text, so an edit can
        // point to a different Java file; the check below then discards the old copy and opens a
        // new one.
        Path javaPath = mapping.get().generatedJavaFor(path, original);
        IFile file = EclipseSourceLayouts.workspaceFile(sourceFile.getProject(), javaPath);
        // The generated file must already exist in the workspace; otherwise no working copy is
        // made and the earlier state stays in place.
        if (file == null || !file.exists())
            return;
        ICompilationUnit primary = JavaCore.createCompilationUnitFrom(file);
        if (primary == null)
            return;

        String javaName = javaPath.getFileName().toString();
        JavaSourceProjection next = GLiJCompiler.projectJava(javaName, original);
        if (copy == null || !copy.getPath().equals(primary.getPath())) {
            if (copy != null)
                copy.discardWorkingCopy();
            copy = primary.getWorkingCopy(owner, monitor);
        }
        problems.clear();
        // The buffer gets the projected source, not the file on disk, and the reconcile checks
        // that text with forced problem detection and no AST.
        copy.getBuffer().setContents(next.javaSource());
        copy.reconcile(ICompilationUnit.NO_AST, true, owner, monitor);
        // These fields are set only after a reconcile succeeds, so after an exception the stale
        // latestSource makes the next call try again.
        latestSource = original;
        projection = next;
        latestProblems = problems.snapshot();
        showProblems(original, next, latestProblems);
    }

    private record PositionedProblem(String message, boolean error, int start, int length) {

    }

    private void showProblems(String original, JavaSourceProjection map, List<IProblem> found) {
        List<PositionedProblem> visible = new ArrayList<>();
        for (IProblem problem : found) {
            if (!problem.isError() && !problem.isWarning())
                continue;
            // getSourceEnd is inclusive, so one is added to get an exclusive end; a problem at
            // Java offsets 40 to 44 is mapped as the range 40 to 45.
            Optional<JavaSourceProjection.Range> range = map
                    .toOriginalRange(problem.getSourceStart(), problem.getSourceEnd() + 1);
            if (range.isEmpty())
                continue;
            JavaSourceProjection.Range value = range.get();
            // Ranges that map outside the current GLiJ text are dropped instead of being clamped.
            if (value.start() < 0 || value.end() > original.length())
                continue;
            visible.add(new PositionedProblem(
                    problem.getMessage(),
                    problem.isError(),
                    value.start(),
                    Math.max(1, value.end() - value.start())
            ));
        }

        Display display = Display.getDefault();
        if (display.isDisposed())
            return;
        display.asyncExec(() -> {
            // If the document changed after this snapshot, the positions would point at the wrong
            // text, so the update is skipped and the next reconcile redraws.
            if (disposed || !document.get().equals(original))
                return;
            IAnnotationModel model = liveAnnotations;
            if (model == null)
                return;
            Map<Annotation, Position> additions = new LinkedHashMap<>();
            for (PositionedProblem issue : visible) {
                Annotation annotation = new Annotation(
                        issue.error ? ERROR_ANNOTATION : WARNING_ANNOTATION,
                        false,
                        issue.message
                );
                additions.put(annotation, new Position(issue.start, issue.length));
            }
            // Without batch replacement the old markers are removed one by one and then the new
            // ones are added.
            if (!(model instanceof IAnnotationModelExtension extension)) {
                for (Annotation marker : shown)
                    model.removeAnnotation(marker);
                additions.forEach(model::addAnnotation);
            } else {
                extension.replaceAnnotations(shown, additions);
            }
            shown = additions.keySet().toArray(Annotation[]::new);
        });
    }

    /**
     * Returns an empty array when there is no mapping, the text no longer matches the reconciled
     * source, or the offset has no Java counterpart.
     */
    ICompletionProposal[] complete(int originalOffset) {
        synchronized (lock) {
            try {
                updateWorkingCopy(null);
                if (copy == null || projection == null || !document.get().equals(latestSource))
                    return new ICompletionProposal[0];
                OptionalInt offset = projection.toJavaOffset(originalOffset);
                if (offset.isEmpty())
                    return new ICompletionProposal[0];
                ArrayList<ICompletionProposal> result = new ArrayList<>();
                Set<String> unique = new HashSet<>();
                copy.codeComplete(offset.getAsInt(), new CompletionRequestor() {
                    @Override
                    public void accept(CompletionProposal candidate) {
                        if (result.size() >= MAX_COMPLETIONS)
                            return;
                        String completion = new String(candidate.getCompletion());
                        // Blank and multi-line completions are skipped; only single-line
                        // insertions are offered.
                        if (completion.isBlank() || completion.indexOf('\n') >= 0
                                || completion.indexOf('\r') >= 0)
                            return;
                        Optional<JavaSourceProjection.Range> range = projection.toOriginalRange(
                                candidate.getReplaceStart(),
                                candidate.getReplaceEnd()
                        );
                        if (range.isEmpty())
                            return;
                        JavaSourceProjection.Range edit = range.get();
                        // Candidates with the same text and the same mapped start count as
                        // duplicates; for example, two overloads that both insert "size()" at
                        // offset 12 give a single proposal.
                        if (!unique.add(completion + ':' + edit.start()))
                            return;
                        // The proposal replaces the mapped range and places the cursor at the end
                        // of the inserted text.
                        result.add(new org.eclipse.jface.text.contentassist.CompletionProposal(
                                completion,
                                edit.start(),
                                edit.end() - edit.start(),
                                completion.length(),
                                null,
                                completion,
                                null,
                                null
                        ));
                    }
                });
                return result.toArray(ICompletionProposal[]::new);
            } catch (IOException | JavaModelException | IllegalArgumentException e) {
                return new ICompletionProposal[0];
            }
        }
    }

    void organizeImports() {
        try {
            synchronized (lock) {
                updateWorkingCopy(null);
                if (copy == null || projection == null || !document.get().equals(latestSource))
                    return;
                OrganizeImportsOperation operation = new OrganizeImportsOperation(copy, null, false,
                        false, true, null);
                TextEdit edits = operation.createTextEdit(null);
                if (edits == null)
                    return;
                // The edits are applied to a detached copy of the projected Java, and the result
                // is translated back into one edit on the GLiJ text.
                Document afterDocument = new Document(projection.javaSource());
                edits.apply(afterDocument);
                Optional<JavaSourceProjection.Edit> sourceEdit = projection
                        .translateJavaChange(afterDocument.get());
                if (sourceEdit.isEmpty())
                    return;
                JavaSourceProjection.Edit edit = sourceEdit.get();
                // This replace fires the document listener, which only schedules a job, so holding
                // the lock here does not block the reconcile.
                document
                        .replace(edit.start(), edit.end() - edit.start(), edit.replacement());
            }
        } catch (CoreException | BadLocationException | IOException | IllegalArgumentException failure) {
            // Unlike reconcile failures, failures here are logged.
            GLiJPlugin.getDefault().getLog()
                    .log(new Status(
                            IStatus.ERROR,
                            GLiJPlugin.ID,
                            "Cannot organize imports in GLiJ source",
                            failure
                    ));
        }
    }

    @Override
    public void close() {
        // disposed is set first, so an in-flight job or a queued UI runnable returns early;
        // removing the listener then stops new jobs from being scheduled.
        disposed = true;
        document.removeDocumentListener(listener);
        Job pending = pendingJob;
        if (pending != null)
            pending.cancel();
        // Discarding under the lock means a reconcile that is already running finishes before the
        // copy goes away.
        synchronized (lock) {
            if (copy != null) {
                try {
                    copy.discardWorkingCopy();
                } catch (JavaModelException ignored) {
                }
                copy = null;
            }
        }
        if (liveAnnotations != null) {
            for (Annotation marker : shown)
                liveAnnotations.removeAnnotation(marker);
        }
        shown = new Annotation[0];
        if (baseAnnotations instanceof IAnnotationModelExtension root)
            root.removeAnnotationModel(annotationKey);
    }

    /**
     * Collects the problems that JDT reports during reconcile; its methods are synchronized
     * because reports arrive on the reconciling thread while snapshot and clear are called by the
     * bridge.
     */
    private static final class ProblemCollector implements IProblemRequestor {

        private final List<IProblem> collected = new ArrayList<>();

        @Override
        public synchronized void beginReporting() {
            collected.clear();
        }

        @Override
        public synchronized void acceptProblem(IProblem problem) {
            collected.add(problem);
        }

        @Override
        public void endReporting() {
        }

        @Override
        public boolean isActive() {
            // It always returns true, so JDT reports problems for every reconcile.
            return true;
        }

        synchronized void clear() {
            collected.clear();
        }

        synchronized List<IProblem> snapshot() {
            // The immutable copy keeps latestProblems unchanged when later reconciles clear and
            // refill the list.
            return List.copyOf(collected);
        }
    }
}
