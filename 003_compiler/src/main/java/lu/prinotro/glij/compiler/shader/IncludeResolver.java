/*
 * Expands #include lines in shader text by splicing in file contents recursively, keeping every
 * included path inside a normalized root directory. resolve starts from text whose includes are
 * relative to the root. resolveFile reads a root-relative file and resolves its includes relative
 * to that file's own directory. Both feed the private recursive resolve, which tracks the chain of
 * files being expanded so that cycles are rejected.
 */
package lu.prinotro.glij.compiler.shader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IncludeResolver {

    /**
     * Multiline mode, so the directive must fill a whole line apart from surrounding whitespace;
     * group 1 is the name between the quote or angle delimiters.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^\\s*#include\\s+[\"<]([^\">]+)[\">]\\s*$");
    private final Path root;

    public IncludeResolver(final Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public String resolve(final String source) throws IOException {
        return this.resolve(source, this.root, new HashSet<>());
    }

    public String resolveFile(final String path) throws IOException {
        var file = this.checked(this.root.resolve(path));
        var active = new HashSet<Path>();
        // Seeding the chain with the top file makes a file that includes itself fail as a cycle.
        active.add(file);
        return this.resolve(Files.readString(file), file.getParent(), active);
    }

    private String resolve(final String source, final Path directory, final Set<Path> active) throws IOException {
        var m = INCLUDE.matcher(source);
        var sb = new StringBuilder();
        while (m.find()) {
            var included = this.checked(directory.resolve(m.group(1)));
            if (!Files.isRegularFile(included)) throw new IOException("Missing shader include: " + included);
            // active holds only the current chain, and the finally removes each entry, so a
            // diamond (A includes B and C, both include D) expands D twice instead of reporting a
            // cycle.
            if (!active.add(included)) throw new IOException("Cyclic shader include: " + included);
            try {
                // quoteReplacement stops any $ or \ in the included text from being read as group
                // references.
                m.appendReplacement(sb, Matcher.quoteReplacement(this.resolve(Files.readString(included), included.getParent(), active)));
            } finally {
                active.remove(included);
            }
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private Path checked(final Path path) throws IOException {
        var normalized = path.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements after normalize, so "../x" taken from the
        // root fails.
        if (!normalized.startsWith(this.root)) throw new IOException("Include escapes shader source root: " + normalized);
        return normalized;
    }
}
