/*
 * Parses Java source whose shader bodies have been masked, using the JDK compiler tree API, and
 * returns one MethodInfo for each shader-body region it matches. A method is tied to a region when
 * the start offset of its body block equals the region's openBrace. A scanner keeps a stack of
 * enclosing class names so it can reject nested shader classes and report the enclosing class. The
 * strict entry point turns javac error diagnostics into exceptions and the lenient one ignores
 * them. Both fail when the number of matched methods differs from the number of regions.
 * readAnnotations flattens annotation trees into nested string maps for MethodInfo.
 */
package lu.prinotro.glij.compiler.ast;

import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.AssignmentTree;
import com.sun.source.tree.ClassTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.ExpressionTree;
import com.sun.source.tree.LiteralTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.VariableTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePathScanner;
import com.sun.source.util.Trees;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.compiler.source.MethodRegion;

/**
 * Extracts shader candidates and Java annotations using the JDK compiler AST.
 *
 * @see #analyze(String, String, List)
 * @see #analyzeLenient(String, String, List)
 */
public final class JavaAstAnalyzer {

    private JavaAstAnalyzer() {
        // No instances
    }

    /** Returns Java metadata while ignoring ordinary compiler diagnostics. */
    public static List<MethodInfo> analyzeLenient(final String filename, final String masked, final List<MethodRegion> regions) {
        // Lenient mode only skips the diagnostic check; the region count check still runs and can
        // still throw.
        return analyze(filename, masked, regions, false);
    }

    /**
     * Analyses Java source and associates methods with shader-body regions.
     *
     * @param filename diagnostic filename
     * @param masked shader-body-masked source
     * @param regions shader-body regions, matched by opening brace offset
     * @return source-order method metadata
     * @throws IllegalArgumentException if Java syntax or method association is invalid
     */
    public static List<MethodInfo> analyze(final String filename, final String masked, final List<MethodRegion> regions) {
        return analyze(filename, masked, regions, true);
    }

    private static List<MethodInfo> analyze(final String filename, final String masked, final List<MethodRegion> regions, final boolean strict) {
        // This returns null when the runtime has no compiler, as on a plain JRE.
        final JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null)
            throw new IllegalStateException("JDK 21 compiler required (not a JRE)");
        final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // The source is served from memory; the string: URI only names the file in diagnostics.
        final JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///" + filename), JavaFileObject.Kind.SOURCE) {

            @Override
            public CharSequence getCharContent(final boolean ignoreEncodingErrors) {
                return masked;
            }

        };
        if (Runtime.version().feature() < 21)
            throw new IllegalStateException("GLiJ requires JDK 21 or newer");
        // The running JDK's feature number is passed as --release, so javac parses at the current
        // language level. -proc:none turns off annotation processing, and only parse() is called,
        // so no attribution or class output happens.
        final JavacTask task = (JavacTask) compiler.getTask(null, null, diagnostics,
                List.of("--release", Integer.toString(Runtime.version().feature()), "-proc:none"), null, List.of(file));
        final List<MethodInfo> methods = new ArrayList<>();
        try {
            final Iterable<? extends CompilationUnitTree> units = task.parse();
            final Trees trees = Trees.instance(task);
            final SourcePositions positions = trees.getSourcePositions();
            for (final CompilationUnitTree unit : units) {
                // A file without a package declaration gives an empty package name.
                final String packageName = unit.getPackageName() == null ? "" : unit.getPackageName().toString();
                final List<String> imports = unit.getImports().stream().map(Object::toString).toList();
                new TreePathScanner<Void, Void>() {

                    // Enclosing class names, outermost first. visitClass pushes before descending
                    // and pops in finally, so the stack stays balanced even when a nested visit
                    // throws.
                    private final List<String> classes = new ArrayList<>();

                    @Override
                    public Void visitClass(final ClassTree classTree, final Void p) {
                        classes.add(classTree.getSimpleName().toString());
                        try {
                            return super.visitClass(classTree, p);
                        } finally {
                            classes.removeLast();
                        }
                    }

                    @Override
                    public Void visitMethod(final MethodTree method, final Void p) {
                        // Abstract and interface methods have no body and cannot hold a region,
                        // but their children are still scanned.
                        if (method.getBody() == null)
                            return super.visitMethod(method, p);
                        final long offset = positions.getStartPosition(unit, method.getBody());
                        // Every region whose openBrace equals this body offset adds an entry, so
                        // the results follow the source order of the methods.
                        for (MethodRegion region : regions) {
                            if (offset != region.openBrace())
                                continue;
                            // A method directly in a top-level class sees size 1. A method in a
                            // nested class, or in an anonymous class inside a method, sees size 2
                            // and is rejected.
                            if (classes.size() != 1)
                                throw new IllegalArgumentException("Nested shader classes are not supported yet: " + classes);
                            final List<ParameterSpec> params = new ArrayList<>();
                            for (VariableTree parameter : method.getParameters())
                                params.add(new ParameterSpec(parameter.getName().toString(), parameter.getType().toString(),
                                        readAnnotations(parameter.getModifiers().getAnnotations())));
                            // The class name is the outermost class, which the check above
                            // guarantees is the only one.
                            methods.add(new MethodInfo(packageName, classes.getFirst(), method.getName().toString(),
                                    method.getReturnType().toString(), imports, List.copyOf(params),
                                    readAnnotations(method.getModifiers().getAnnotations()), region));
                        }
                        // Scanning continues into the body so that methods of local and anonymous
                        // classes are also examined.
                        return super.visitMethod(method, p);
                    }

                }.scan(unit, null);
            }
        } catch (IOException exception) {
            // parse() declares IOException; it is rethrown as a state error rather than a source
            // error.
            throw new IllegalStateException("Java parsing failed", exception);
        }
        // Diagnostics are examined only after scanning. In strict mode the first ERROR is thrown
        // with the line number javac reports.
        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics())
            if (strict && diagnostic.getKind() == Diagnostic.Kind.ERROR)
                throw new IllegalArgumentException(filename + ":" + diagnostic.getLineNumber() + ": " + diagnostic.getMessage(null));
        // This runs in both modes. For example, with 3 regions and one body brace that does not
        // line up with its region's offset, only 2 methods match and the call fails.
        if (methods.size() != regions.size())
            throw new IllegalArgumentException("Found " + regions.size() + " shader bodies but only " + methods.size() + " Java methods");
        return methods;
    }

    /**
     * Converts annotations into a generator-friendly map.
     *
     * <p>The outer key is the simple annotation name. The inner keys are
     * attribute names; a single unnamed argument is stored under
     * {@code "value"}. Duplicate annotation names receive {@code #2}, {@code #3}, ...</p>
     */
    public static Map<String, Map<String, String>> readAnnotations(final List<? extends AnnotationTree> annotations) {
        // LinkedHashMap keeps the declaration order of the annotations, and the returned view
        // cannot be modified.
        final Map<String, Map<String, String>> result = new LinkedHashMap<>();
        for (AnnotationTree annotation : annotations) {
            // A qualified name such as a.b.Uniform is cut to Uniform, so lookups by simple name
            // work however the annotation was written.
            String name = annotation.getAnnotationType().toString();
            if (name.contains("."))
                name = name.substring(name.lastIndexOf('.') + 1);
            final Map<String, String> attributes = new HashMap<>();
            // A string literal gives its value, escapes decoded. Arrays or constants stay as
            // written, e.g. "{1, 2}".
            for (ExpressionTree argument : annotation.getArguments())
                if (argument instanceof AssignmentTree assignment)
                    attributes.put(assignment.getVariable().toString(), unquote(assignment.getExpression()));
                else
                    attributes.put("value", unquote(argument));
            // A second @Uniform on the same element is stored as Uniform#2 and a third as
            // Uniform#3, while the first keeps the plain name.
            String key = name;
            int index = 2;
            while (result.containsKey(key))
                key = name + "#" + index++;
            // Map.copyOf makes each attribute map immutable and does not keep insertion order.
            result.put(key, Map.copyOf(attributes));
        }
        return Collections.unmodifiableMap(result);
    }

    private static String unquote(final ExpressionTree value) {
        // A string literal gives its value as Java decodes it; char literals and any other
        // expression are unchanged.
        if (value instanceof LiteralTree literal && literal.getValue() instanceof String text) {
            return text;
        }
        // For example, @Size(4) stores "4" and @Size(N) stores "N", exactly as the tree prints
        // them.
        return value.toString();
    }

}
