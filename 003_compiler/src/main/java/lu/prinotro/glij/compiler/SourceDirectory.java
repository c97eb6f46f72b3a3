package lu.prinotro.glij.compiler;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One GLiJ source root and its matching generated Java output root.
 *
 * <p>The generated file is placed below the output root according to the
 * source's package declaration, so {@code src/main/java/a/B.glij} declaring
 * {@code package a;} maps to {@code src/gen/java/a/B.java}.</p>
 *
 * @param source Java source root scanned for GLiJ files
 * @param output generated Java root, normally inside {@code src/gen/java}
 * @param fileExtensions accepted file extensions without dots
 */
public record SourceDirectory(Path source, Path output, Set<String> fileExtensions) {

    public SourceDirectory(Path source, Path output, Set<String> fileExtensions) {
        if (source == null || output == null)
            throw new IllegalArgumentException("Source and output paths are required");
        source = source.toAbsolutePath().normalize();
        output = output.toAbsolutePath().normalize();
        // A null set is treated as empty before normalisation, so callers may omit the extensions.
        fileExtensions = GLiJCompiler.normalizeExtensions((fileExtensions == null ? Set.<String>of() : fileExtensions).toArray(String[]::new));
        // Checked after normalisation so that forms like "a/../b" compare correctly. Nested roots
        // would let generated output be scanned as source, or let sources be overwritten by
        // generated files.
        if (source.equals(output) || source.startsWith(output) || output.startsWith(source))
            throw new IllegalArgumentException("Source and output folders must not overlap: " + source + " / " + output);

        this.source = source;
        this.output = output;
        this.fileExtensions = fileExtensions;
    }

    /**
     * Checks whether a file is below {@link #source source} and has an accepted
     * GLiJ extension.
     */
    public boolean accepts(final Path file) {
        if (file == null)
            return false;
        final Path normalized = file.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "src/mainX" is not inside "src/main".
        if (!normalized.startsWith(source))
            return false;
        // Lower-cased with Locale.ROOT, so "Shader.GLIJ" matches the same way under any default
        // locale.
        final String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        return fileExtensions.stream().anyMatch(extension -> name.endsWith("." + extension));
    }

    /**
     * Returns the path below {@link #source source}, for example
     * {@code pkg/Shader.glij}.
     */
    public Path relativePath(final Path file) {
        final Path normalized = file.toAbsolutePath().normalize();
        if (!normalized.startsWith(source))
            throw new IllegalArgumentException("Outside source directory: " + file);
        return source.relativize(normalized);
    }

    /**
     * Returns the generated Java file equivalent to a GLiJ source file.
     *
     * <p>The package path and file name are preserved; the last extension is
     * replaced by {@code .java}.</p>
     */
    public Path generatedJavaFor(final Path sourceFile, final CharSequence sourceText) {
        if (!accepts(sourceFile))
            throw new IllegalArgumentException("Not a GLiJ source: " + sourceFile);
        // Only the first line-leading package declaration counts. "package a.b;" gives "a/b", and
        // a file with no declaration maps straight into the output root.
        final Matcher matcher = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;").matcher(sourceText);
        final String packagePath = matcher.find() ? matcher.group(1).replace('.', '/') : "";
        final String name = sourceFile.getFileName().toString();
        // accepts() guarantees a ".ext" suffix, so a dot is always found. "B.x.glij" becomes
        // "B.x.java".
        return output.resolve(packagePath).resolve(name.substring(0, name.lastIndexOf('.')) + ".java");
    }

}
