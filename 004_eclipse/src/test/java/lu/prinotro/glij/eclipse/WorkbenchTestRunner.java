/*
 * Runs the workbench test classes from the IDE's startup hook. It prepares the workspace, then
 * calls each @Test method by reflection on a new instance, in name order, and closes editors
 * between methods. Results go into a text report, which is printed, written to the file named by
 * glij.tests.results, and followed by closing the workbench.
 */
package lu.prinotro.glij.eclipse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lu.prinotro.glij.eclipse.build.BuildWorkbenchTest;
import lu.prinotro.glij.eclipse.editor.EditorWorkbenchTest;
import lu.prinotro.glij.eclipse.editor.PreferencesWorkbenchTest;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * Runs the JUnit {@code @Test} methods of the workbench tests inside the started IDE, one fresh instance a
 * method, then writes "N passed, N failed" to the file named by the glij.tests.results property and closes
 * the workbench.
 */
public final class WorkbenchTestRunner implements IStartup {

	/**
	 * Only the classes listed here run.
	 */
	private static final List<Class<?>> TESTS = List.of(BuildWorkbenchTest.class, EditorWorkbenchTest.class, PreferencesWorkbenchTest.class);

	@Override
	public void earlyStartup() {
		int passed = 0, failed = 0;
		StringBuilder report = new StringBuilder();
		// A failed prepare counts as one failure, but the tests still run.
		try {
			Workbench.prepare();
		} catch (Exception failure) {
			failed++;
			report.append("setup FAILED\n").append(trace(failure));
		}
		for (Class<?> type : TESTS) {
			// getDeclaredMethods returns methods in no set order, so sorting by name makes runs
			// repeatable. Inherited methods are not picked up.
			for (Method method : Arrays.stream(type.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(Test.class))
					.sorted(Comparator.comparing(Method::getName)).toList()) {
				String name = type.getSimpleName() + "." + method.getName();
				try {
					// The test methods are package-private.
					method.setAccessible(true);
					method.invoke(type.getDeclaredConstructor().newInstance());
					passed++;
					report.append(name).append(" passed\n");
				} catch (Throwable failure) {
					failed++;
					// invoke wraps a test's own failure in InvocationTargetException, so the cause
					// is traced to show the real assertion.
					report.append(name).append(" FAILED\n").append(trace(failure instanceof InvocationTargetException e ? e.getCause() : failure));
				} finally {
					Workbench.closeEditors();
				}
			}
		}
		report.append("workbench: ").append(passed).append(" passed, ").append(failed).append(" failed\n");
		System.out.print(report);
		try {
			// If the property is unset or the write fails, the trace is printed; the report still
			// reached standard output above.
			Files.writeString(Path.of(System.getProperty("glij.tests.results")), report);
		} catch (Exception failure) {
			failure.printStackTrace();
		}
		// The close is queued on the display thread, so the workbench shuts down after this method
		// returns.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}

	private static String trace(Throwable failure) {
		StringWriter text = new StringWriter();
		failure.printStackTrace(new PrintWriter(text));
		return text.toString();
	}
}
