/*
 * Holds the ordered source-to-output directory mappings and a resource output root. The compact
 * constructor validates them: the list must be non-empty, no two mappings may share an output
 * folder, and no source folder may sit inside another. forSource asks each mapping in list order
 * whether it accepts a file and returns the first that does. Because source roots cannot nest, at
 * most one mapping can contain a given file.
 */
package lu.prinotro.glij.compiler;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Ordered mapping between GLiJ source folders and generated Java folders.
 *
 * @param directories ordered, non-overlapping GLiJ source folders
 * @param resourcesOutput generated resource root for non-Java files
 */
public record SourceLayout(
        List<SourceDirectory> directories,
        Path resourcesOutput
) {

    /**
     * The caller's list is copied before the checks, so later changes to that list cannot slip
     * past them; List.copyOf also rejects null elements.
     */
    public SourceLayout {
        directories = List.copyOf(directories);
        if (directories.isEmpty())
            throw new IllegalArgumentException("At least one directory must be configured");
        resourcesOutput = resourcesOutput.toAbsolutePath().normalize();
        // A duplicate shows up when add returns false, for example when two mappings both write to
        // src/gen/java.
        final Set<Path> outputs = new HashSet<>();
        for (SourceDirectory directory : directories)
            if (!outputs.add(directory.output()))
                throw new IllegalArgumentException("Generated Java output reused by multiple directories: " + directory.output());
        // Each unordered pair is compared once. Path.startsWith compares whole name elements, so
        // /p/src and /p/src2 do not count as overlapping.
        for (int i = 0; i < directories.size(); i++)
            for (int j = i + 1; j < directories.size(); j++) {
                final Path a = directories.get(i).source(), b = directories.get(j).source();
                if (a.startsWith(b) || b.startsWith(a))
                    throw new IllegalArgumentException("Overlapping GLiJ source directories: " + a + " / " + b);
            }
    }

    /**
     * Creates the default layout:
     * {@code src/main/java -> src/gen/java}.
     */
    public static SourceLayout defaults(final Path projectRoot) {
        final Path root = projectRoot.toAbsolutePath().normalize();
        return new SourceLayout(List.of(new SourceDirectory(root.resolve(GLiJCompiler.DEFAULT_SOURCE_DIRECTORY),
                root.resolve(GLiJCompiler.DEFAULT_JAVA_OUTPUT_DIRECTORY), GLiJCompiler.normalizeExtensions(GLiJCompiler.DEFAULT_EXTENSION))),
                root.resolve(GLiJCompiler.DEFAULT_RESOURCE_OUTPUT_DIRECTORY));
    }

    /**
     * Returns the configured mapping containing a GLiJ source file.
     */
    public Optional<SourceDirectory> forSource(final Path sourceFile) {
        return directories.stream().filter(directory -> directory.accepts(sourceFile)).findFirst();
    }

}
