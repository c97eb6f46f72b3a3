package lu.prinotro.glij.eclipse.editor;

import org.eclipse.jdt.internal.ui.javaeditor.CompilationUnitEditorActionContributor;
import org.eclipse.jdt.ui.actions.JdtActionConstants;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/** JDT's Java editor contributions, with Organize Imports handled by the GLiJ editor's own action. */
@SuppressWarnings("restriction")
public final class GLiJEditorActionContributor extends CompilationUnitEditorActionContributor {

    @Override
    public void setActiveEditor(IEditorPart part) {
        super.setActiveEditor(part);
        // JDT's action, installed by super, is disabled for a .glij input and would take the command.
        if (part instanceof ITextEditor editor)
            getActionBars().setGlobalActionHandler(JdtActionConstants.ORGANIZE_IMPORTS, editor.getAction("OrganizeImports"));
    }
}
