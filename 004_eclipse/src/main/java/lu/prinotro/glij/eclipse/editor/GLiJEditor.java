/*
 * Extends the JDT compilation unit editor for GLiJ files. It installs the GLiJ viewer
 * configuration, attaches a Java working-copy bridge used for completion and Organize Imports, and
 * layers GPU-code coloring on top of the text presentation. createPartControl wires up the working
 * copy, the Organize Imports handler, the presentation listener and the preference listener.
 * dispose undoes each of these, calls super.dispose, and only then disposes the colors.
 */
package lu.prinotro.glij.eclipse.editor;

import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.actions.GenerateActionGroup;
import org.eclipse.jdt.ui.actions.IJavaEditorActionDefinitionIds;
import org.eclipse.jdt.ui.text.IJavaPartitions;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewerExtension4;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Java compilation unit editor with GPU-code highlighting overlay and organize imports through a Java working copy.
 */
@SuppressWarnings("restriction")
public final class GLiJEditor extends CompilationUnitEditor {

    /**
     * Disposed only after super.dispose, so the viewer is no longer using these colors when they
     * are released.
     */
    private final GLiJColors gpuColors = new GLiJColors();
    /**
     * Set only in createPartControl and cleared in dispose; every user checks it for null.
     */
    private JavaWorkingCopyBridge workingCopy;
    private IHandlerActivation organizeImportsHandler;
    /**
     * The overlay reads the document lazily through a supplier, and its repaint request posts
     * invalidateTextPresentation asynchronously, checking the viewer again because it may be gone
     * by the time the request runs.
     */
    private final GpuPresentationOverlay gpuOverlay = new GpuPresentationOverlay(
            gpuColors, () -> getSourceViewer() == null ? null : getSourceViewer().getDocument(),
            () -> Display.getCurrent().asyncExec(() -> {
                if (getSourceViewer() != null) getSourceViewer().invalidateTextPresentation();
            }));
    private final IPropertyChangeListener gpuPreferencesChanged = event -> {
        // Only the palette choice and the per-category "color." keys trigger a refresh; the cache
        // is cleared first so the new presentation reads fresh colors.
        if (GLiJColors.STYLE.equals(event.getProperty()) || event.getProperty().startsWith("color.")) {
            gpuColors.reset();
            ISourceViewer active = getSourceViewer();
            if (active != null) active.invalidateTextPresentation();
        }
    };

    /** Installs the GLiJ viewer configuration whenever a preference store is set. */
    @Override
    protected void setPreferenceStore(IPreferenceStore store) {
        // Each call builds a new configuration bound to the given store; a null store leaves the
        // previous configuration in place.
        super.setPreferenceStore(store);
        if (store != null)
            setSourceViewerConfiguration(new GLiJJavaViewerConfiguration(
                    JavaUI.getColorManager(), store, this, IJavaPartitions.JAVA_PARTITIONING));
    }

    IDocument activeDocument() {
        return getSourceViewer() == null ? null : getSourceViewer().getDocument();
    }

    JavaWorkingCopyBridge workingCopy() {
        return workingCopy;
    }

    @Override
    protected void createActions() {
        super.createActions();
        // Registered under "OrganizeImports", the id editorContextMenuAboutToShow looks up;
        // running it does nothing while there is no working copy.
        Action organize = new Action("Organize Imports") {
            @Override
            public void run() {
                if (workingCopy != null) workingCopy.organizeImports();
            }
        };
        organize.setActionDefinitionId(IJavaEditorActionDefinitionIds.ORGANIZE_IMPORTS);
        setAction("OrganizeImports", organize);
    }

    @Override
    public void editorContextMenuAboutToShow(IMenuManager menu) {
        super.editorContextMenuAboutToShow(menu);
        // JDT's Source menu leaves out its own Organize Imports, which is disabled for a .glij input.
        IMenuManager source = menu.findMenuUsingPath(GenerateActionGroup.MENU_ID);
        // Nothing is added when the Source menu is absent.
        if (source != null) source.appendToGroup(GenerateActionGroup.GROUP_IMPORT, getAction("OrganizeImports"));
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // workingCopy is assigned only here, so completion and Organize Imports see null until the
        // part control exists.
        workingCopy = JavaWorkingCopyBridge.attach(this);
        IHandlerService handlers = getSite().getService(IHandlerService.class);
        if (handlers != null)
            organizeImportsHandler = handlers.activateHandler(IJavaEditorActionDefinitionIds.ORGANIZE_IMPORTS,
                    new AbstractHandler() {
                @Override
                public Object execute(ExecutionEvent event) throws ExecutionException {
                    if (workingCopy != null) workingCopy.organizeImports();
                    return null;
                }
            });
        ISourceViewer sourceViewer = getSourceViewer();
        // Presentation listeners need ITextViewerExtension4; the invalidation forces a first
        // presentation, so GPU colors appear without an edit.
        if (sourceViewer instanceof ITextViewerExtension4 textViewer) {
            textViewer.addTextPresentationListener(gpuOverlay);
            getSourceViewer().invalidateTextPresentation();
        }
        // Added here and removed in dispose; the listener refers to this editor's viewer and color
        // cache.
        GLiJPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(gpuPreferencesChanged);
    }

    @Override
    public void dispose() {
        // Fields are set to null after release, so a second dispose call skips these steps.
        if (organizeImportsHandler != null) {
            IHandlerService handlers = getSite().getService(IHandlerService.class);
            if (handlers != null) handlers.deactivateHandler(organizeImportsHandler);
            organizeImportsHandler = null;
        }
        if (workingCopy != null) {
            workingCopy.close();
            workingCopy = null;
        }
        GLiJPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(gpuPreferencesChanged);
        ISourceViewer sourceViewer = getSourceViewer();
        if (sourceViewer instanceof ITextViewerExtension4 textViewer)
            textViewer.removeTextPresentationListener(gpuOverlay);
        super.dispose();
        // Colors are released last, after the viewer and its presentation listener are gone.
        gpuColors.dispose();
    }
}
